package com.veldano.webrtc.codec;

import com.veldano.webrtc.model.MediaSample;

/**
 * Receives audio media samples and decodes them.
 */
public interface AudioDecoder {

    /**
     * Empty byte array
     */
    static byte[] EMPTY_BYTE_ARRAY = new byte[0];

    public int decode(MediaSample audio);

    /**
     * Removes any resources
     */
    public void close();

    int getChannels();

    int getSampleRate();

}
