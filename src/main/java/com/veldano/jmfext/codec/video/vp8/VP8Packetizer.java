package com.veldano.jmfext.codec.video.vp8;

import javax.media.Buffer;

import org.jitsi.impl.neomedia.codec.video.vp8.Packetizer;

/**
 * VP8 RTP packetizer (RFC 7741): libjitsi's packetizer, whose doProcess the VP8 stream calls.
 */
public class VP8Packetizer extends Packetizer {

    @Override
    public int doProcess(Buffer encodedFrame, Buffer rtpPayload) {
        return super.doProcess(encodedFrame, rtpPayload);
    }

}
