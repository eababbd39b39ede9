package com.veldano.webrtc.util;

/**
 * PCM conversions for the audio sent to Opus.
 */
public final class AudioUtil {

	private AudioUtil() {
	}

	/**
	 * Converts interleaved 16-bit PCM of any rate and channel count to 48 kHz 16-bit little-endian
	 * stereo, by linear interpolation. Mono is copied to both channels; of more than two channels,
	 * the first two are kept.
	 * 
	 * @param pcm interleaved 16-bit samples
	 * @param channels channels in pcm
	 * @param sampleRate rate of pcm in Hz
	 * @param bigEndian whether pcm is big-endian, otherwise little-endian
	 * @return 48 kHz stereo PCM
	 */
	public static byte[] resampleToStereo(byte[] pcm, int channels, int sampleRate, boolean bigEndian) {
		int frames = pcm.length / 2 / channels;
		int outFrames = (int) ((long) frames * 48000 / sampleRate);
		byte[] out = new byte[outFrames * 4];
		for (int i = 0; i < outFrames; i++) {
			double position = (double) i * sampleRate / 48000;
			int frame = (int) position;
			double fraction = position - frame;
			int next = Math.min(frame + 1, frames - 1);
			for (int c = 0; c < 2; c++) {
				int channel = Math.min(c, channels - 1);
				int a = sample(pcm, frame * channels + channel, bigEndian);
				int b = sample(pcm, next * channels + channel, bigEndian);
				int value = (int) Math.round(a + (b - a) * fraction);
				out[i * 4 + c * 2] = (byte) value;
				out[i * 4 + c * 2 + 1] = (byte) (value >> 8);
			}
		}
		return out;
	}

	private static int sample(byte[] pcm, int index, boolean bigEndian) {
		int first = pcm[index * 2], second = pcm[index * 2 + 1];
		return bigEndian ? (first << 8) | (second & 0xff) : (second << 8) | (first & 0xff);
	}

}
