package com.veldano.io.rtcp;

/**
 * A sender report: the sender's NTP and RTP time of one instant, its counts and its report blocks.
 */
public class RTCPSRPacket extends RTCPRRPacket {

	public long ntpTimestampMsw;

	public long ntpTimestampLsw;

	public long rtpTimestamp;

	public long packetCount;

	public long octetCount;

}
