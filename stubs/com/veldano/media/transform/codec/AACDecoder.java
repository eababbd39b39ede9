/*
 * Stand-in for the native AAC decoder, which cannot be had: it hands on to jcodec's AAC decoder.
 * Handles stand for open decoders, as the native ones did.
 */
package com.veldano.media.transform.codec;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.jcodec.common.model.AudioBuffer;

public class AACDecoder {

    private static final AtomicLong HANDLES = new AtomicLong();

    private static final Map<Long, org.jcodec.codecs.aac.AACDecoder> DECODERS = new ConcurrentHashMap<>();

    /**
     * @param audioSpecificConfig the decoder configuration
     * @return the handle of the new decoder, or -1 if the configuration is not valid
     */
    public long open(byte[] audioSpecificConfig) {
        try {
            long handle = HANDLES.incrementAndGet();
            DECODERS.put(handle, new org.jcodec.codecs.aac.AACDecoder(ByteBuffer.wrap(audioSpecificConfig)));
            return handle;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Decodes one raw AAC frame into 16-bit little-endian PCM.
     *
     * @param finfo set to 1 in [0] when a frame is decoded, with the samples per channel in [1..4]
     * @return the PCM byte count, 0 if nothing was decoded, or minus the needed size when pcmOut is
     *         too small
     */
    public int decode(byte[] in, byte[] finfo, byte[] pcmOut, long handle) {
        org.jcodec.codecs.aac.AACDecoder decoder = DECODERS.get(handle);
        if (decoder == null) {
            return 0;
        }
        AudioBuffer decoded;
        try {
            decoded = decoder.decodeFrame(ByteBuffer.wrap(in), ByteBuffer.allocate(16384));
        } catch (Exception e) {
            return 0;
        }
        return PcmOutput.write(decoded, decoded.getFormat().getChannels(), finfo, pcmOut);
    }

    public void close(long handle) {
        DECODERS.remove(handle);
    }

}
