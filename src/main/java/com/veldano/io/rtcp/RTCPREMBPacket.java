package com.veldano.io.rtcp;

import java.nio.ByteBuffer;

/**
 * The receiver estimated maximum bitrate (goog-remb) message: bitrate = mantissa << exp.
 */
public class RTCPREMBPacket extends RTCPFBPacket {

	public static final int FMT = 15;

	public long exp;

	public long mantissa;

	/**
	 * The SSRCs the estimate applies to.
	 */
	public long[] dest;

	RTCPREMBPacket() {
	}

	public RTCPREMBPacket(long ssrc, long bitrate, long[] dest) {
		super(PSFB, FMT, ssrc, 0, null);
		// the smallest exponent that fits the bitrate in the 18 bits of the mantissa
		while ((bitrate >> exp) >= (1 << 18)) {
			exp++;
		}
		this.mantissa = bitrate >> exp;
		this.dest = dest;
		ByteBuffer buf = ByteBuffer.allocate(8 + 4 * dest.length);
		buf.put(new byte[] { 'R', 'E', 'M', 'B' });
		buf.put((byte) dest.length);
		buf.put((byte) ((exp << 2) | (mantissa >> 16)));
		buf.putShort((short) mantissa);
		for (long d : dest) {
			buf.putInt((int) d);
		}
		this.fci = buf.array();
	}

}
