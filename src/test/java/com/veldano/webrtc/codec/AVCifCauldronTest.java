/*
 * Feeds FLV video tag bodies to the AVC decoder, once as read and once rewritten to 3-byte NAL
 * lengths, and checks the pictures it fills in.
 */
package com.veldano.webrtc.codec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldano.webrtc.model.MediaSample;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.jitsi.utils.MediaType;
import org.junit.jupiter.api.Test;

/**
 * The AVC decoder on the real frames of a red 64x48 H.264 stream: each picture comes out as
 * planar YUV 4:2:0 of the right size and colour.
 */
public class AVCifCauldronTest {

    @Test
    public void framesDecodeToRedPictures() throws Exception {
        assertRedPictures(FlvTags.read("avc.flv", 9));
    }

    /**
     * The same stream with 3-byte NAL length prefixes, as its configuration then declares.
     */
    @Test
    public void framesWithThreeByteLengthsDecodeToRedPictures() throws Exception {
        List<byte[]> tags = new ArrayList<>();
        for (byte[] tag : FlvTags.read("avc.flv", 9)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Keeps the 5-byte FLV video header (frame type, packet type, composition time); an
            // end-of-sequence tag keeps only this.
            out.write(tag, 0, 5);
            if (tag[1] == 0) {
                // Byte 4 of the AVC configuration record holds the length size minus one in its
                // low two bits, and 0xFE makes that 2, meaning 3-byte lengths; FlvTags.read
                // returns fresh copies, so this edit stays in this test.
                tag[9] = (byte) 0xFE;
                out.write(tag, 5, tag.length - 5);
            }
            for (int i = 5; tag[1] == 1 && i < tag.length;) {
                int length = ByteBuffer.wrap(tag, i, 4).getInt();
                // Drops the top byte of each 4-byte length: for a 32-byte unit, 00 00 00 20
                // becomes 00 00 20, followed by the 32 bytes; lengths must fit in 3 bytes.
                out.write(tag, i + 1, 3 + length);
                i += 4 + length;
            }
            tags.add(out.toByteArray());
        }
        assertRedPictures(tags);
    }

    private static void assertRedPictures(List<byte[]> tags) {
        AVCifCauldron decoder = new AVCifCauldron();
        List<byte[]> pictures = new ArrayList<>();
        for (byte[] tag : tags) {
            MediaSample sample = MediaSample.build(0, tag, MediaType.VIDEO, tag[1] == 0);
            decoder.decode(sample);
            // Tags that yield no picture leave the sample empty and are not counted.
            if (sample.getBufferSize() > 0) {
                pictures.add(sample.bufferAsBytes());
            }
        }
        decoder.close();
        assertEquals(3, pictures.size());
        assertEquals(64, decoder.getWidth());
        assertEquals(48, decoder.getHeight());
        for (byte[] picture : pictures) {
            assertEquals(64 * 48 * 3 / 2, picture.length);
            // BT.601 red: Y 81, U 90, V 240
            assertEquals(81, picture[0] & 0xFF, 2);
            assertEquals(90, picture[64 * 48] & 0xFF, 2);
            assertEquals(240, picture[64 * 48 * 5 / 4] & 0xFF, 2);
        }
    }

}
