package com.veldano.util;

import java.util.Arrays;

/**
 * A byte FIFO that cuts a run of PCM into frames of a fixed size.
 */
public class AudioFiFoSampler {

	private byte[] buffer = new byte[8192];

	private int size;

	/**
	 * Appends the bytes.
	 *
	 * @return the number of bytes stored
	 */
	public synchronized int put(byte[] pcm) {
		if (size + pcm.length > buffer.length) {
			buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, size + pcm.length));
		}
		System.arraycopy(pcm, 0, buffer, size, pcm.length);
		size += pcm.length;
		return pcm.length;
	}

	/**
	 * Takes the oldest nBytes bytes.
	 *
	 * @return the bytes, or null while fewer are stored
	 */
	public synchronized byte[] get(int nBytes) {
		if (size < nBytes) {
			return null;
		}
		byte[] frame = Arrays.copyOf(buffer, nBytes);
		size -= nBytes;
		System.arraycopy(buffer, nBytes, buffer, 0, size);
		return frame;
	}

}
