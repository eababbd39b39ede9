package com.veldano.jmfext.renderer.rtmp;

/**
 * Settings of the RTMP renderers, set by the plug-in from its properties.
 */
public class RTMPAudioSystem {

    /**
     * Milliseconds a publisher's media type may stay silent before the muxer marks it absent.
     */
    public static long JITTER_TOL_IN = 500;

    /**
     * Outgoing audio tolerance in 20 ms packets ("rtc.audio.maxpkt" / 20).
     */
    public static long JITTER_TOL_OUT = 25;

}
