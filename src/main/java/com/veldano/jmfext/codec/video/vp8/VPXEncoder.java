package com.veldano.jmfext.codec.video.vp8;

import com.veldano.jmfext.util.BufferUtil;

import javax.media.Buffer;
import javax.media.ResourceUnavailableException;

import org.jitsi.impl.neomedia.NeomediaServiceUtils;

/**
 * libjitsi's VP8 encoder with a target bitrate of its own. libjitsi reads the bitrate from its
 * device configuration when the encoder opens, so it is set there just before. A picture decoded
 * from a key frame of the source (flagged so by the decoder) is encoded as a key frame, so that a
 * subscriber who joins the stream gets one within a group of pictures: libjitsi's encoder starts
 * one only when it opens, and then every few seconds.
 */
public class VPXEncoder extends org.jitsi.impl.neomedia.codec.video.vp8.VPXEncoder {

    /**
     * Target bitrate in kilobits per second; 0 keeps the configured one.
     */
    private int bitrateKbps;

    /**
     * True while the last frame has packets left, which the next call hands out.
     */
    private boolean packetsLeft;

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

    @Override
    protected int doProcess(Buffer inputBuffer, Buffer outputBuffer) {
        if (BufferUtil.isCriticalFrame(inputBuffer) && !packetsLeft) {
            // an encoder begins with a key frame
            doClose();
            try {
                doOpen();
            } catch (ResourceUnavailableException e) {
                return BUFFER_PROCESSED_FAILED;
            }
        }
        int result = super.doProcess(inputBuffer, outputBuffer);
        packetsLeft = (result & INPUT_BUFFER_NOT_CONSUMED) != 0;
        return result;
    }

}
