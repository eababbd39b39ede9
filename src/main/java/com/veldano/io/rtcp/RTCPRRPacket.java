package com.veldano.io.rtcp;

/**
 * A receiver report.
 */
public class RTCPRRPacket extends RTCPPacket {

	public RTCPReportBlock[] reports;

}
