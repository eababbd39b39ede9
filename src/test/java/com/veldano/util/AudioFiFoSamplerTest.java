package com.veldano.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class AudioFiFoSamplerTest {

	/** OpusAudioOutputDevice cuts decoded PCM into 20 ms frames of 48 kHz 16-bit stereo. */
	private static final int FRAME = 1920 * 2;

	@Test
	public void cutsPcmIntoWholeFramesInOrder() {
		byte[] pcm = new byte[FRAME * 2 + 100];
		for (int i = 0; i < pcm.length; i++) {
			pcm[i] = (byte) i;
		}
		AudioFiFoSampler fifo = new AudioFiFoSampler();
		assertEquals(3000, fifo.put(Arrays.copyOfRange(pcm, 0, 3000)));
		assertNull(fifo.get(FRAME));
		fifo.put(Arrays.copyOfRange(pcm, 3000, pcm.length));
		assertArrayEquals(Arrays.copyOfRange(pcm, 0, FRAME), fifo.get(FRAME));
		assertArrayEquals(Arrays.copyOfRange(pcm, FRAME, FRAME * 2), fifo.get(FRAME));
		// the 100 bytes short of a frame wait for the next put
		assertNull(fifo.get(FRAME));
		fifo.put(new byte[FRAME - 100]);
		assertArrayEquals(Arrays.copyOfRange(pcm, FRAME * 2, pcm.length), Arrays.copyOf(fifo.get(FRAME), 100));
	}

}
