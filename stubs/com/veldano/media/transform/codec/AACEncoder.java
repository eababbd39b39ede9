/*
 * Plain stand-in for the native AAC encoder. No served package encodes AAC and a real encoder
 * would outgrow its callers, so this one does not encode the sound: for every PCM frame it hands
 * back a valid AAC-LC frame of silence (one long window with no spectral data, for one channel or a
 * channel pair), so that RTMP players see an AAC track whose timing follows the input.
 */
package com.veldano.media.transform.codec;

public class AACEncoder {

    /**
     * @return the handle: the channel count
     */
    public long open(int channels, int sampleRate) {
        return channels;
    }

    /**
     * Writes one silent raw AAC frame to out and its length, big-endian, to finfo[1..4].
     *
     * @return the frame's length
     */
    public int encode(byte[] pcm, byte[] finfo, byte[] out, long handle) {
        long bits = 0;
        int count = 0;
        // element id: single channel (0) or channel pair (1), element instance tag 0
        bits = (bits << 7) | (handle > 1 ? 0x10 : 0);
        count += 7;
        if (handle > 1) {
            // no common window
            bits <<= 1;
            count++;
        }
        for (int ch = 0; ch < (handle > 1 ? 2 : 1); ch++) {
            // global gain, then ics_info: reserved bit, only long window, window shape, max_sfb 0,
            // no predictor; no pulse, tns or gain control data
            bits = (bits << 22) | (100L << 14);
            count += 22;
        }
        // end element
        bits = (bits << 3) | 7;
        count += 3;
        int length = (count + 7) / 8;
        bits <<= length * 8 - count;
        for (int i = 0; i < length; i++) {
            out[i] = (byte) (bits >>> ((length - 1 - i) * 8));
        }
        finfo[1] = (byte) (length >>> 24);
        finfo[2] = (byte) (length >>> 16);
        finfo[3] = (byte) (length >>> 8);
        finfo[4] = (byte) length;
        return length;
    }

    public void close(long handle) {
    }

}
