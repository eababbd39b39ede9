/*
 * Checks conversion of 48 kHz RTP timestamps to elapsed milliseconds, where 960 ticks make 20 ms
 * and the first call sets the zero point.
 */
package com.veldano.server.stream.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class TimeStream2Test {

	@Test
	public void countsMillisecondsAcrossTheRtpClockWrap() {
		TimeStream2 timer = new TimeStream2(48000L);
		assertEquals(0, timer.deltaScaled(0xffffffffL - 960 * 2 + 1));
		assertEquals(20, timer.deltaScaled(0xffffffffL - 960 + 1));
		// the 32-bit RTP timestamp wraps to 0
		assertEquals(40, timer.deltaScaled(0));
		assertEquals(60, timer.deltaScaled(960));
	}

}
