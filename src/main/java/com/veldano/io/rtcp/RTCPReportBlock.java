package com.veldano.io.rtcp;

/**
 * A reception report block of a sender or receiver report.
 */
public class RTCPReportBlock {

	int ssrc;

	int fractionLost;

	long numLost;

	long jitter;

	public int getSSRC() {
		return ssrc;
	}

	public int getFractionLost() {
		return fractionLost;
	}

	public long getNumLost() {
		return numLost;
	}

	public long getJitter() {
		return jitter;
	}

}
