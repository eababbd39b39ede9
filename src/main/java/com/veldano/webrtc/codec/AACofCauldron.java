/*
 * Wraps a native AACEncoder: open creates the handle, encode turns one PCM block into an encoded
 * frame, and close releases the handle. encode and close share the synchronized lock and the
 * output array.
 */
package com.veldano.webrtc.codec;

import com.veldano.media.transform.codec.AACEncoder;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AACofCauldron {

    private Logger log = LoggerFactory.getLogger(AACofCauldron.class);

    /**
     * Zero until open succeeds; encode returns null while it is zero.
     */
    private long encoderHandle = 0;

    private AACEncoder encoder;

    public byte[] data;

    public AACofCauldron() {
        data = new byte[4096];
    }

    public void open(int channels, int sampleRate) {
        encoder = new AACEncoder();
        encoderHandle = encoder.open(channels, sampleRate);
        log.debug("open acc id: {} channels:{} sampleRate:{}", encoderHandle, channels, sampleRate);
    }

    public synchronized byte[] encode(byte[] pcm) {
        if (encoderHandle != 0) {
            byte[] finfo =  new byte[7];
            int len = encoder.encode(pcm, finfo, data, encoderHandle);
            if (len > 0) {
                // Frame length comes big-endian from finfo bytes 1 to 4; only that prefix of data
                // is copied, so the returned array survives later encodes.
                int frameLength = ((finfo[1] & 0xFF) << 24 | (finfo[2] & 0xFF) << 16 | (finfo[3] & 0xFF) << 8 | (finfo[4] & 0xFF));
                return Arrays.copyOfRange(data, 0, frameLength);
            }
        }
        return null;
    }

    public synchronized void close() {
        if (encoderHandle != 0) {
            encoder.close(encoderHandle);
        }
    }
}
