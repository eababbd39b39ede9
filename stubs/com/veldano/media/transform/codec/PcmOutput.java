/*
 * Part of the native codec stand-ins: copies a decoded jcodec audio buffer into a caller's array
 * as 16-bit little-endian PCM and reports it the way the native decoders did.
 */
package com.veldano.media.transform.codec;

import java.nio.ByteBuffer;

import org.jcodec.common.model.AudioBuffer;

final class PcmOutput {

    private PcmOutput() {
    }

    /**
     * @param decoded 16-bit little-endian PCM, as jcodec's audio decoders give it out
     */
    static int write(AudioBuffer decoded, int channels, byte[] finfo, byte[] pcmOut) {
        ByteBuffer data = decoded.getData();
        int length = data.remaining();
        if (length > pcmOut.length) {
            return -length;
        }
        data.get(pcmOut, 0, length);
        int samples = length / 2 / channels;
        finfo[0] = 1;
        finfo[1] = (byte) (samples >> 24);
        finfo[2] = (byte) (samples >> 16);
        finfo[3] = (byte) (samples >> 8);
        finfo[4] = (byte) samples;
        return length;
    }

}
