package com.veldano.webrtc.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

public class ByteUtilTest {

	/**
	 * The FLV audio tag header as FlashToRTCTransformerStream reads it: sound format, rate index,
	 * sample size and channels, in 4, 2, 1 and 1 bits.
	 */
	@Test
	public void flvAudioHeaderFields() {
		ByteUtil aac = new ByteUtil((byte) 0xaf);
		assertArrayEquals(new int[] { 10, 3, 1, 1 }, new int[] { aac.nibble(4), aac.nibble(2), aac.nibble(1), aac.nibble(1) });
		ByteUtil speex = new ByteUtil((byte) 0xb2);
		assertArrayEquals(new int[] { 11, 0, 1, 0 }, new int[] { speex.nibble(4), speex.nibble(2), speex.nibble(1), speex.nibble(1) });
	}

}
