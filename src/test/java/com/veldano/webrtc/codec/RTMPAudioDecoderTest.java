package com.veldano.webrtc.codec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldano.webrtc.model.MediaSample;

import java.util.ArrayList;
import java.util.List;

import org.jitsi.utils.MediaType;
import org.junit.jupiter.api.Test;

/**
 * The RTMP audio decoders on a few real frames of a 1 kHz tone: each gives 48 kHz stereo PCM of
 * the frame's length, carrying the tone.
 */
public class RTMPAudioDecoderTest {

    /**
     * Decodes every tag and returns the PCM of those decoded with the given result.
     */
    private static List<byte[]> decode(AudioDecoder decoder, List<byte[]> tags, boolean aac, int expectedResult) {
        List<byte[]> pcm = new ArrayList<>();
        for (byte[] tag : tags) {
            MediaSample sample = MediaSample.build(0, tag, MediaType.AUDIO, aac && tag[1] == 0);
            if (decoder.decode(sample) == expectedResult && sample.getBufferSize() > 0) {
                pcm.add(sample.bufferAsBytes());
            }
        }
        decoder.close();
        return pcm;
    }

    /**
     * Checks the left channel of 48 kHz stereo PCM crosses zero about twice a millisecond.
     */
    private static void assertTone(byte[] pcm) {
        int crossings = 0;
        short previous = 0;
        for (int i = 0; i + 1 < pcm.length; i += 4) {
            short sample = (short) ((pcm[i] & 0xFF) | pcm[i + 1] << 8);
            if ((previous < 0) != (sample < 0)) {
                crossings++;
            }
            previous = sample;
        }
        double expected = pcm.length / 4 / 48.0 * 2;
        assertTrue(Math.abs(crossings - expected) <= 3, crossings + " zero crossings, expected " + expected);
    }

    @Test
    public void aacFramesDecodeToStereoPcm() throws Exception {
        List<byte[]> pcm = decode(new AACifCauldron(44100, 2, 16, true), FlvTags.read("aac.flv", 8), true, 0);
        assertTrue(pcm.size() >= 3);
        // 1024 samples at 44.1 kHz are 1114 samples at 48 kHz
        assertEquals(1114 * 4, pcm.get(2).length);
        assertTone(pcm.get(2));
    }

    @Test
    public void aacDecoderOpensOnTheConfigurationAfterOneItCannotOpen() throws Exception {
        List<byte[]> tags = FlvTags.read("aac.flv", 8);
        tags.add(0, new byte[] { (byte) 0xAF, 0, 0, 0 });
        assertTrue(decode(new AACifCauldron(44100, 2, 16, true), tags, true, 0).size() >= 3);
    }

    @Test
    public void mp3FramesDecodeToStereoPcm() throws Exception {
        List<byte[]> pcm = decode(new MP3ifCauldron(44100, 2, 16, true), FlvTags.read("mp3.flv", 8), false, 0);
        assertTrue(pcm.size() >= 2);
        // 1152 samples at 44.1 kHz are 1253 samples at 48 kHz
        assertEquals(1253 * 4, pcm.get(1).length);
        assertTone(pcm.get(1));
    }

    @Test
    public void speexFramesDecodeToStereoPcm() throws Exception {
        List<byte[]> pcm = decode(new JSpeexAudioDecoder(16000, 1, 16, true), FlvTags.read("speex.flv", 8), false, 2);
        assertTrue(pcm.size() >= 3);
        // 320 samples at 16 kHz are 960 samples at 48 kHz
        assertEquals(960 * 4, pcm.get(2).length);
        assertTone(pcm.get(2));
    }

}
