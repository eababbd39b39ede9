package com.veldano.jmfext.codec.video.vp8;

import javax.media.ResourceUnavailableException;

import org.jitsi.impl.neomedia.NeomediaServiceUtils;

/**
 * libjitsi's VP8 encoder with a target bitrate of its own. libjitsi reads the bitrate from its
 * device configuration when the encoder opens, so it is set there just before.
 */
public class VPXEncoder extends org.jitsi.impl.neomedia.codec.video.vp8.VPXEncoder {

    /**
     * Target bitrate in kilobits per second; 0 keeps the configured one.
     */
    private int bitrateKbps;

    /**
     * @param bitrate the target bitrate in bits per second
     */
    public void setBitrate(int bitrate) {
        bitrateKbps = bitrate / 1000;
    }

    @Override
    protected void doOpen() throws ResourceUnavailableException {
        synchronized (VPXEncoder.class) {
            if (bitrateKbps > 0) {
                NeomediaServiceUtils.getMediaServiceImpl().getDeviceConfiguration().setVideoBitrate(bitrateKbps);
            }
            super.doOpen();
        }
    }

}
