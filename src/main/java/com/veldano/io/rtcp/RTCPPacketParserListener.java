package com.veldano.io.rtcp;

/**
 * Told of each sender report that an <tt>RTCPPacketParser</tt> parses.
 */
public interface RTCPPacketParserListener {

	void senderReportReceived(RTCPSRPacket sr);

}
