/*
 * Parses browser SDP kept as test resources, requires each to serialize back character for
 * character, and checks what the stream code reads from it: ICE credentials, fingerprint, setup,
 * media ids, formats and the first rtpmap's codec. One test builds an offer field by field and
 * compares the whole text, which fixes where the serializer puts session attributes and connection
 * lines regardless of call order; the last checks the user agent taken from an origin line and the
 * rejection of text that is not SDP.
 */
package com.veldano.media.sdp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldano.media.rtp.RTPCodecEnum;
import com.veldano.media.sdp.model.AttributeField;
import com.veldano.media.sdp.model.AttributeKey;
import com.veldano.media.sdp.model.ConnectionField;
import com.veldano.media.sdp.model.MediaField;
import com.veldano.media.sdp.model.MediaType;
import com.veldano.media.sdp.model.OriginField;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Reading SDP as Chromium and Firefox sent it (a publisher's offer, and the answer to an offer
 * built like RTCBroadcastStream's), writing it back, and building an offer.
 */
public class SDPFactoryTest {

	/**
	 * Parses a browser's SDP from the test data and checks it is written back unchanged.
	 */
	private static SessionDescription readBack(String name) throws Exception {
		String text = new String(SDPFactoryTest.class.getResourceAsStream("/sdp/" + name).readAllBytes(), StandardCharsets.UTF_8);
		SessionDescription sdp = SDPFactory.createSessionDescription(text);
		// Exact equality means line order, spacing and line endings of the browser text all
		// survive parsing.
		assertEquals(text, sdp.toString());
		return sdp;
	}

	/**
	 * The codec RTCBroadcastStream.setAnswer takes from the first rtpmap.
	 */
	private static RTPCodecEnum firstCodec(MediaField media) {
		// The pattern is a character class of whitespace, '|' and '/', so "111 opus/48000/2"
		// splits into 111, opus, 48000 and 2, and index 1 is the encoding name.
		return RTPCodecEnum.getByEncodingName(media.getAttributes(AttributeKey.rtpmap)[0].getValue().split("[\\s|/]")[1]);
	}

	@Test
	public void chromeOfferIsReadAndWrittenBack() throws Exception {
		SessionDescription offer = readBack("chrome-offer.sdp");
		assertTrue(offer.isChrome());
		assertTrue(offer.isBundle());
		assertEquals(2, offer.getMediaDescriptions().length);
		MediaField audio = offer.getMediaDescriptions()[0];
		// Audio is taken by position and video by media type.
		MediaField video = offer.getMediaDescription(MediaType.video);
		assertEquals(MediaType.audio, audio.getMediaType());
		assertEquals("0", audio.getMediaId());
		assertEquals("1", video.getMediaId());
		assertEquals("0T64", audio.getAttribute(AttributeKey.iceufrag).getValue());
		assertEquals("PF1OnKIBIn58H5ee6qCTWvK2", audio.getAttribute(AttributeKey.icepwd).getValue());
		assertTrue(video.getAttribute(AttributeKey.fingerprint).getValue().startsWith("sha-256 E8:CA:D4:FA:"));
		assertEquals("actpass", video.getAttribute(AttributeKey.setup).getValue());
		assertNotNull(audio.getAttribute(AttributeKey.sendonly));
		assertNotNull(audio.getAttribute(AttributeKey.rtcpmux));
		assertEquals(2, audio.getAttributes(AttributeKey.ssrc).length);
		// Formats come in m-line order: VP8 on 96 first, then 109, whose fmtp below is H.264 with
		// packetization mode 1.
		assertArrayEquals(new int[] { 96, 109 }, video.getFormats());
		assertEquals(RTPCodecEnum.OPUS, firstCodec(audio));
		assertEquals(RTPCodecEnum.VP8, firstCodec(video));
		assertEquals("109 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f", video.getAttribute(AttributeKey.fmtp).getValue());
		assertTrue(video.hasAttributeWithValue(AttributeKey.rtcpfb, "goog-remb"));
		assertFalse(video.hasAttributeWithValue(AttributeKey.rtcpfb, "tmmbr"));
	}

	@Test
	public void chromeAnswerKeepsTheOfferedCodecs() throws Exception {
		SessionDescription answer = readBack("chrome-answer.sdp");
		assertTrue(answer.isBundle());
		MediaField video = answer.getMediaDescription(MediaType.video);
		assertEquals(RTPCodecEnum.OPUS, firstCodec(answer.getMediaDescription(MediaType.audio)));
		// The answer lists H.264 first for video, which getByEncodingName maps to the
		// packetization-mode-1 entry.
		assertEquals(RTPCodecEnum.H264_PMODE1, firstCodec(video));
		// Setup active means the answering side opens the DTLS handshake.
		assertEquals("active", video.getAttribute(AttributeKey.setup).getValue());
		assertEquals("video", video.getMediaId());
		assertNull(video.getAttribute(AttributeKey.inactive));
		assertTrue(video.hasAttributeWithValue(AttributeKey.rtcpfb, "goog-remb"));
	}

	/**
	 * Firefox puts the fingerprint at session level only, where RTCStream looks next. Its answer to
	 * an offer built for Firefox turned H.264 video down, with the section inactive.
	 */
	@Test
	public void firefoxOfferAndAnswer() throws Exception {
		SessionDescription offer = readBack("firefox-offer.sdp");
		assertTrue(offer.isFirefox() && offer.isBundle());
		MediaField audio = offer.getMediaDescriptions()[0];
		assertEquals("38e533b4", audio.getAttribute(AttributeKey.iceufrag).getValue());
		assertNull(audio.getAttribute(AttributeKey.fingerprint));
		// The session-level attribute is read from the description itself, not from a media
		// section.
		assertTrue(offer.getAttribute(AttributeKey.fingerprint).getValue().startsWith("sha-256 0B:D8:71:48:"));
		assertEquals(RTPCodecEnum.VP8, firstCodec(offer.getMediaDescription(MediaType.video)));
		SessionDescription answer = readBack("firefox-answer.sdp");
		assertEquals(RTPCodecEnum.OPUS, firstCodec(answer.getMediaDescription(MediaType.audio)));
		assertNotNull(answer.getMediaDescription(MediaType.video).getAttribute(AttributeKey.inactive));
	}

	/**
	 * Chromium answered the offer of chrome-answer.sdp, which was built this way.
	 */
	@Test
	public void builtOfferHasSessionLinesBeforeMedia() {
		SessionDescription sdp = new SessionDescription();
		sdp.setMsid("5d1e");
		sdp.setUA(SDPUserAgent.chrome);
		sdp.setOrigin(new OriginField("veldano_s_1", "4829105736152", 1L, "0.0.0.0"));
		sdp.addAttributeField(new AttributeField(AttributeKey.iceoptions, "trickle"));
		sdp.setBundle(true);
		// Port 9 with the UDP/TLS/RTP/SAVPF protocol string, as the m= line below shows.
		MediaField video = new MediaField(MediaType.video, 9, MediaField.PROTOCOL_UDP, 1);
		sdp.addMediaDescription(video);
		video.addAttributeField(new AttributeField(AttributeKey.rtpmap, RTPCodecEnum.getRTPMapString(RTPCodecEnum.H264_PMODE1)));
		video.setFormats(new int[] { RTPCodecEnum.H264_PMODE1.payloadType });
		video.setConnection(new ConnectionField("0.0.0.0"));
		video.addAttributeField(new AttributeField(AttributeKey.mid, video.getMediaId()));
		video.addAttributeField(new AttributeField(AttributeKey.sendonly, null));
		// Although setBundle follows ice-options and the connection is set after the rtpmap, the
		// expected text puts group and msid-semantic before ice-options and c= right after m=, so
		// the serializer orders these lines itself; s= and t= appear though never set, and
		// H264_PMODE1's payload type shows as 126.
		assertEquals("v=0\r\no=veldano_s_1 4829105736152 1 IN IP4 0.0.0.0\r\ns=-\r\nt=0 0\r\na=group:BUNDLE video\r\na=msid-semantic: WMS 5d1e\r\n"
				+ "a=ice-options:trickle\r\nm=video 9 UDP/TLS/RTP/SAVPF 126\r\nc=IN IP4 0.0.0.0\r\na=rtpmap:126 H264/90000\r\na=mid:video\r\na=sendonly\r\n", sdp.toString());
	}

	@Test
	public void edgeOriginAndTextThatIsNoSdp() {
		// The origin username is the only distinctive field and isEdge is true; with no m= lines
		// getMediaDescriptions returns null rather than an empty array.
		SessionDescription edge = SDPFactory.createSessionDescription("v=0\r\no=thisisadapterortc 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
		assertTrue(edge.isEdge());
		assertNull(edge.getMediaDescriptions());
		// JSON text is refused with IllegalArgumentException instead of yielding an empty
		// description.
		assertThrows(IllegalArgumentException.class, () -> SDPFactory.createSessionDescription("{\"type\":\"offer\"}"));
	}

}
