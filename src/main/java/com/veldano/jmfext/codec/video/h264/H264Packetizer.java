package com.veldano.jmfext.codec.video.h264;

import org.jitsi.impl.neomedia.codec.video.h264.Packetizer;

/**
 * H.264 RTP packetizer (RFC 6184, single NAL unit packets and FU-A): libjitsi's packetizer.
 */
public class H264Packetizer extends Packetizer {
}
