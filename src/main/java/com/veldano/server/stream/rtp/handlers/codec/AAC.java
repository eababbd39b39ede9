package com.veldano.server.stream.rtp.handlers.codec;

/**
 * AAC constants.
 */
public class AAC {

	/**
	 * Sample rates by the frequency index of an AudioSpecificConfig.
	 */
	public static final int[] AAC_SAMPLERATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };

}
