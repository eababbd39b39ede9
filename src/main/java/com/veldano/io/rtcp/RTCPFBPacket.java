package com.veldano.io.rtcp;

import java.nio.ByteBuffer;

/**
 * A transport (205) or payload-specific (206) feedback message, such as PLI (206, format 1), FIR
 * (206, format 4) or TMMBR (205, format 3).
 */
public class RTCPFBPacket extends RTCPPacket {

	public static final int PLI = 1;

	public static final int FIR = 4;

	public static final int TMMBR = 3;

	/**
	 * The feedback message type (the five low bits of the first byte).
	 */
	public int fmt;

	/**
	 * The SSRC of the media source the feedback is about.
	 */
	public long sourceSSRC;

	/**
	 * The feedback control information.
	 */
	public byte[] fci;

	RTCPFBPacket() {
	}

	public RTCPFBPacket(int type, int fmt, long ssrc, long sourceSSRC, byte[] fci) {
		this.type = type;
		this.fmt = fmt;
		this.ssrc = ssrc;
		this.sourceSSRC = sourceSSRC;
		this.fci = fci;
	}

	/**
	 * @return the packet as it is sent
	 */
	public byte[] toBytes() {
		int fciLength = fci == null ? 0 : fci.length;
		ByteBuffer buf = ByteBuffer.allocate(12 + fciLength);
		buf.put((byte) (0x80 | fmt));
		buf.put((byte) type);
		buf.putShort((short) (2 + fciLength / 4));
		buf.putInt((int) ssrc);
		buf.putInt((int) sourceSSRC);
		if (fciLength > 0) {
			buf.put(fci);
		}
		return buf.array();
	}

}
