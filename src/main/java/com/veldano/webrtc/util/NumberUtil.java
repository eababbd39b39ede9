package com.veldano.webrtc.util;

/**
 * Reads big-endian integers from byte arrays.
 */
public final class NumberUtil {

	private NumberUtil() {
	}

	/**
	 * @return the unsigned 24-bit big-endian value at offset
	 */
	public static int readInt24(byte[] data, int offset) {
		return (data[offset] & 0xff) << 16 | (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff);
	}

	/**
	 * @return the 32-bit big-endian value at offset
	 */
	public static int readInt32(byte[] data, int offset) {
		return (data[offset] & 0xff) << 24 | readInt24(data, offset + 1);
	}

}
