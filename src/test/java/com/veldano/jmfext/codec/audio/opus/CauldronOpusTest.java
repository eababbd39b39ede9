/*
 * Encodes 100 ms of a 1 kHz stereo tone through CauldronOpusEncoder, collecting the 20 ms frames
 * it hands its buffer handler, then decodes every frame and counts zero crossings in the last one.
 */
package com.veldano.jmfext.codec.audio.opus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldano.jmfext.util.BufferUtil;
import com.veldano.webrtc.stream.IBufferHandler;

import java.util.ArrayList;
import java.util.List;

import javax.media.Buffer;
import javax.media.PlugIn;
import javax.media.format.AudioFormat;

import org.junit.jupiter.api.Test;

/**
 * A 1 kHz tone goes through the Opus encoder, which hands 20 ms frames to its buffer handler,
 * and back through the Opus decoder.
 */
public class CauldronOpusTest {

    @Test
    public void toneSurvivesEncodeAndDecode() throws Exception {
        List<Buffer> frames = new ArrayList<>();
        CauldronOpusEncoder encoder = new CauldronOpusEncoder();
        encoder.setBufferHandler(new IBufferHandler() {
            @Override
            public void audioBufferReceived(Buffer audioBuffer) {
                frames.add(audioBuffer);
            }

            @Override
            public void videoBufferReceived(Buffer videoBuffer) {
            }
        });
        encoder.open();
        // 100 ms of 48 kHz stereo, offered in pieces of 30 ms, so frames span two pieces
        byte[] pcm = new byte[4800 * 4];
        // Samples are 16-bit little-endian, low byte first, with the same value on both channels:
        // 4 bytes per sample instant.
        for (int i = 0; i < 4800; i++) {
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 1000 * i / 48000.0));
            for (int c = 0; c < 2; c++) {
                pcm[i * 4 + c * 2] = (byte) sample;
                pcm[i * 4 + c * 2 + 1] = (byte) (sample >> 8);
            }
        }
        // 5760 bytes is 1440 stereo samples, 30 ms; pieces start at 0, 5760, 11520 and 17280, the
        // last only 1920 bytes long.
        for (int offset = 0; offset < pcm.length; offset += 5760) {
            Buffer in = new Buffer();
            in.setData(pcm);
            in.setOffset(offset);
            in.setLength(Math.min(5760, pcm.length - offset));
            // 192 bytes make a millisecond, so the pieces are stamped 1000, 1030, 1060 and 1090.
            BufferUtil.setMilliseconds(in, 1000 + offset / 192);
            encoder.doProcess(in, new Buffer());
        }
        encoder.close();
        // 100 ms in 20 ms frames gives five; frame 3 starts at byte 3 × 3840 = 11520, the start of
        // the third piece, so it carries 1060 ms, and numbering from 0 makes its sequence 3.
        assertEquals(5, frames.size());
        assertEquals(1060, BufferUtil.getMilliseconds(frames.get(3)));
        assertEquals(3, frames.get(3).getSequenceNumber());

        CauldronOpusDecoder decoder = new CauldronOpusDecoder();
        decoder.setInputFormat(new AudioFormat("opus/rtp", 48000, 16, 2));
        decoder.open();
        Buffer out = new Buffer();
        for (Buffer frame : frames) {
            out = new Buffer();
            assertEquals(PlugIn.BUFFER_PROCESSED_OK, decoder.doProcess(frame, out));
        }
        decoder.close();
        // One 20 ms frame decodes to 960 samples × 2 channels × 2 bytes = 3840 bytes.
        assertEquals(3840, out.getLength());
        // the last frame carries the tone: about two zero crossings a millisecond
        byte[] decoded = (byte[]) out.getData();
        int crossings = 0;
        // Step 4 reads only the left channel; masking the low byte and shifting the high one
        // rebuilds the signed sample. A 1 kHz tone crosses zero twice a millisecond, 40 times in
        // 20 ms.
        for (int i = 4; i < out.getLength(); i += 4) {
            short previous = (short) ((decoded[i - 4] & 0xFF) | decoded[i - 3] << 8);
            short sample = (short) ((decoded[i] & 0xFF) | decoded[i + 1] << 8);
            if ((previous < 0) != (sample < 0)) {
                crossings++;
            }
        }
        assertTrue(Math.abs(crossings - 40) <= 3, crossings + " zero crossings");
    }

}
