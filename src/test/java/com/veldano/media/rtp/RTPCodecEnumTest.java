/*
 * Checks RTPCodecEnum lookups by encoding name in either letter case, NONE for an unknown name,
 * and the "payload-type name/clock[/channels]" text written for rtpmap attributes.
 */
package com.veldano.media.rtp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class RTPCodecEnumTest {

	@Test
	public void lookupByEncodingNameAndRtpmap() {
		assertEquals(RTPCodecEnum.OPUS, RTPCodecEnum.getByEncodingName("opus"));
		// packetization mode 1 is the default H.264 codec
		assertEquals(RTPCodecEnum.H264_PMODE1, RTPCodecEnum.getByEncodingName("H264"));
		assertEquals(RTPCodecEnum.VP8, RTPCodecEnum.getByEncodingName("vp8"));
		assertEquals(RTPCodecEnum.NONE, RTPCodecEnum.getByEncodingName("VP9"));
		assertEquals("111 opus/48000/2", RTPCodecEnum.getRTPMapString(RTPCodecEnum.OPUS));
		assertEquals("96 VP8/90000", RTPCodecEnum.getRTPMapString(RTPCodecEnum.VP8));
		assertEquals("8 PCMA/8000", RTPCodecEnum.getRTPMapString(RTPCodecEnum.PCMA));
		// JSONDataListener takes the m-line index from the ICE stream name
		assertEquals(1, Integer.parseInt(RTPCodec.MEDIA_1.substring(RTPCodec.MEDIA_1.indexOf('-') + 1)));
	}

}
