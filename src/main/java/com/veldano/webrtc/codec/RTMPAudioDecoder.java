package com.veldano.webrtc.codec;

import org.slf4j.Logger;

/**
 * Base class of the decoders of RTMP (FLV) audio: holds the source rate and channel count.
 */
public abstract class RTMPAudioDecoder implements AudioDecoder {

    protected Logger log;

    protected Integer sampleRate;

    protected Integer channels;

    public RTMPAudioDecoder() {
        this(48000, 2);
    }

    public RTMPAudioDecoder(int sampleRate, int channels) {
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    @Override
    public int getChannels() {
        return channels;
    }

    @Override
    public int getSampleRate() {
        return sampleRate;
    }

}
