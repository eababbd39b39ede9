/*
 * Stand-in for the native MP3 decoder, which cannot be had: it hands on to jcodec's MP3 decoder.
 * Handles stand for open decoders, as the native ones did.
 */
package com.veldano.media.transform.codec;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.jcodec.codecs.mpa.Mp3Decoder;
import org.jcodec.common.model.AudioBuffer;

public class MPADecoder {

    private static final AtomicLong HANDLES = new AtomicLong();

    private static final Map<Long, Mp3Decoder> DECODERS = new ConcurrentHashMap<>();

    /**
     * @return the handle of a new decoder, never 0
     */
    public long open() {
        long handle = HANDLES.incrementAndGet();
        DECODERS.put(handle, new Mp3Decoder());
        return handle;
    }

    /**
     * Decodes one MP3 frame into 16-bit little-endian PCM.
     *
     * @param info set to 1 in [0] when a frame is decoded, with the samples per channel in [1..4]
     * @return the PCM byte count, 0 if nothing was decoded, or minus the needed size when pcmOut is
     *         too small
     */
    public int decode(byte[] packet, byte[] info, byte[] pcmOut, long handle) {
        Mp3Decoder decoder = DECODERS.get(handle);
        if (decoder == null) {
            return 0;
        }
        AudioBuffer decoded;
        try {
            decoded = decoder.decodeFrame(ByteBuffer.wrap(packet), ByteBuffer.allocate(16384));
        } catch (Exception e) {
            return 0;
        }
        // channel mode 3 in the frame header is mono
        return PcmOutput.write(decoded, (packet[3] & 0xC0) == 0xC0 ? 1 : 2, info, pcmOut);
    }

    public void close(long handle) {
        DECODERS.remove(handle);
    }

}
