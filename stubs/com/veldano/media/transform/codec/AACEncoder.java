/*
 * Plain stand-in for the native AAC encoder. No served package encodes AAC and a real encoder
 * would outgrow its callers, so this one encodes nothing: every encode reports that no frame was
 * produced, and the callers send no audio.
 */
package com.veldano.media.transform.codec;

public class AACEncoder {

    /**
     * @return a non-zero handle
     */
    public long open(int channels, int sampleRate) {
        return 1;
    }

    /**
     * @return 0: no frame was produced
     */
    public int encode(byte[] pcm, byte[] finfo, byte[] out, long handle) {
        return 0;
    }

    public void close(long handle) {
    }

}
