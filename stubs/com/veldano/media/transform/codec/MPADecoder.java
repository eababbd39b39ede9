/*
 * Stand-in for the native MP3 decoder, which cannot be had: it hands on to jcodec's MP3 decoder.
 * Handles stand for open decoders, as the native ones did.
 */
package com.veldano.media.transform.codec;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.jcodec.codecs.mpa.Mp3Decoder;
import org.jcodec.common.model.AudioBuffer;

public class MPADecoder {

    private static final AtomicLong HANDLES = new AtomicLong();

    private static final Map<Long, Mp3Decoder> DECODERS = new ConcurrentHashMap<>();

    /**
     * The last main data bytes of each decoder's frames: the bit reservoir that a frame may start
     * its own main data in.
     */
    private static final Map<Long, byte[]> RESERVOIRS = new ConcurrentHashMap<>();

    private static final Set<Long> PRIMED = ConcurrentHashMap.newKeySet();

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
        boolean mpeg1 = (packet[1] & 0x08) != 0;
        boolean mono = (packet[3] & 0xC0) == 0xC0;
        // header, CRC when the protection bit is 0, side info
        int mainStart = 4 + ((packet[1] & 1) == 0 ? 2 : 0) + (mpeg1 ? (mono ? 17 : 32) : (mono ? 9 : 17));
        AudioBuffer decoded;
        try {
            // a decoder that starts inside a stream is first given the reservoir of the frames
            // before, which jcodec can only take in as a frame's main data
            if (PRIMED.add(handle)) {
                decoder.decodeFrame(ByteBuffer.wrap(reservoirFrame(packet, mpeg1, mainStart, RESERVOIRS.getOrDefault(handle, new byte[0]))), ByteBuffer.allocate(16384));
            }
            decoded = decoder.decodeFrame(ByteBuffer.wrap(packet), ByteBuffer.allocate(16384));
        } catch (Exception e) {
            // jcodec's decoder is unusable after a failure: the next frame gets a new one
            DECODERS.put(handle, new Mp3Decoder());
            PRIMED.remove(handle);
            return 0;
        } finally {
            byte[] reservoir = RESERVOIRS.getOrDefault(handle, new byte[0]);
            ByteBuffer kept = ByteBuffer.allocate(reservoir.length + packet.length - mainStart).put(reservoir).put(packet, mainStart, packet.length - mainStart);
            RESERVOIRS.put(handle, Arrays.copyOfRange(kept.array(), Math.max(0, kept.capacity() - 511), kept.capacity()));
        }
        // channel mode 3 in the frame header is mono
        return PcmOutput.write(decoded, (packet[3] & 0xC0) == 0xC0 ? 1 : 2, info, pcmOut);
    }

    public void close(long handle) {
        DECODERS.remove(handle);
        RESERVOIRS.remove(handle);
        PRIMED.remove(handle);
    }

    /**
     * @return a frame of the packet's kind at the largest bit rate (index 14), without padding,
     *         whose side info is all zero, so that no granule reads its main data: the reservoir
     */
    private static byte[] reservoirFrame(byte[] packet, boolean mpeg1, int mainStart, byte[] reservoir) {
        int rate = new int[] { 44100, 48000, 32000 }[(packet[2] >> 2) & 3] >> (mpeg1 ? 0 : (packet[1] & 0x10) != 0 ? 1 : 2);
        byte[] frame = new byte[(mpeg1 ? 144000 * 320 : 72000 * 160) / rate];
        System.arraycopy(packet, 0, frame, 0, 4);
        frame[2] = (byte) (0xE0 | (packet[2] & 0x0D));
        int length = Math.min(reservoir.length, frame.length - mainStart);
        System.arraycopy(reservoir, reservoir.length - length, frame, frame.length - length, length);
        return frame;
    }

}
