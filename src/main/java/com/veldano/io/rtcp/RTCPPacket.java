package com.veldano.io.rtcp;

/**
 * A parsed RTCP packet; packets of a type that is not modelled keep only their header.
 */
public class RTCPPacket {

	public static final int SR = 200;

	public static final int RR = 201;

	public static final int RTPFB = 205;

	public static final int PSFB = 206;

	/**
	 * The packet type (the second byte of the header).
	 */
	public int type;

	/**
	 * The SSRC of the sender of this packet.
	 */
	public long ssrc;

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [type=" + type + ", ssrc=" + ssrc + "]";
	}

}
