package com.veldano.webrtc.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dimension;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.List;

import org.junit.jupiter.api.Test;

public class VideoContextInfoTest {

	/**
	 * The H.264 pass-through output makes its device only once the size is known, and only the SPS
	 * gives it: here a 1080p one, coded as 1088 rows and cropped by 8.
	 */
	@Test
	public void pictureSizeComesFromTheSps() {
		byte[] sps = new BigInteger("42c028d900780227e5c044000003000400000300c83c60c920", 16).toByteArray();
		VideoContextInfo info = new VideoContextInfo();
		info.setSps(List.of(ByteBuffer.wrap(sps)));
		assertEquals(new Dimension(1920, 1080), info.getSize());
	}

}
