package com.veldano.webrtc.util;

/**
 * Reads the bit fields of one byte, most significant bits first.
 */
public class ByteUtil {

	private final int value;

	/**
	 * Bits not read yet
	 */
	private int remaining = 8;

	public ByteUtil(byte value) {
		this.value = value & 0xff;
	}

	/**
	 * Reads the next bits of the byte.
	 * 
	 * @param bits how many, at most those remaining
	 * @return their value
	 */
	public int nibble(int bits) {
		remaining -= bits;
		return (value >> remaining) & ((1 << bits) - 1);
	}

}
