package com.veldano.server.stream.util;

/**
 * Turns the 32-bit RTP timestamps of one stream into milliseconds since its first packet,
 * counting the wraps of the RTP clock.
 */
public class TimeStream2 {

	private static final long RTP_CLOCK_RANGE = 0x100000000L;

	private final long clockRate;

	private long first = -1;

	private long last;

	private long wraps;

	public TimeStream2(long clockRate) {
		this.clockRate = clockRate;
	}

	public long deltaScaled(long timestamp) {
		timestamp &= 0xffffffffL;
		if (first < 0) {
			first = timestamp;
			last = timestamp;
		}
		// a step back of more than half the range means the clock wrapped
		if (last - timestamp > RTP_CLOCK_RANGE / 2) {
			wraps++;
		}
		last = timestamp;
		return (wraps * RTP_CLOCK_RANGE + timestamp - first) * 1000L / clockRate;
	}

}
