/*
 * Checks how a media sample turns into a JMF buffer for the video streams.
 */
package com.veldano.webrtc.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.veldano.jmfext.util.BufferUtil;

import javax.media.Buffer;

import org.jitsi.utils.MediaType;
import org.junit.jupiter.api.Test;

public class MediaSampleTest {

	/**
	 * What the H.264 and VP8 streams take from a sample: its bytes, flags and time.
	 */
	@Test
	public void videoSampleBecomesJmfBufferOnTheRtpClock() {
		byte[] nal = { 0x65, 1, 2, 3 };
		MediaSample sample = MediaSample.build(1000L, nal, MediaType.VIDEO, true, 7L);
		sample.setFlags(Buffer.FLAG_KEY_FRAME | 0x800);
		Buffer buffer = sample.toBuffer(false);
		assertSame(nal, buffer.getData());
		assertEquals(4, buffer.getLength());
		// Flags pass through unchanged, including bits besides the key-frame one.
		assertEquals(Buffer.FLAG_KEY_FRAME | 0x800, buffer.getFlags());
		assertEquals(1000L, BufferUtil.getMilliseconds(buffer));
		// Video runs on a 90 kHz RTP clock: 1000 ms times 90 ticks per ms gives 90000.
		assertEquals(90000L, buffer.getRtpTimeStamp());
		assertEquals(7L, buffer.getSequenceNumber());
		// toBuffer(false) hands over the sample's own array, while toBuffer(true) gives a copy.
		assertNotSame(nal, sample.toBuffer(true).getData());
	}

}
