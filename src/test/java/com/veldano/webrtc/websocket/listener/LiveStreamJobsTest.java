/*
 * Integration tests that drive JSONDataListener's handlers with the JSON messages a browser would
 * send, while an ice4j Agent and a DtlsControlImpl in the test play the remote peer. publish and
 * subscribe run the signalling, and trickle swaps ICE credentials and candidates and starts the
 * checks. connectSrtp then opens DTLS-SRTP on the pair ICE selected, so it must come after one of
 * them. sendVideo and relay feed ffmpeg's RTP into that link, and message wraps text as a
 * websocket message. The tests check that muting video on a publish and audio on a subscribe stops
 * that medium and that unmuting resumes it, and that data sent into a published stream reaches an
 * RTMP player.
 */
package com.veldano.webrtc.websocket.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldano.io.NIOStreamConnector;
import com.veldano.io.rtp.AbstractRTPConnector;
import com.veldano.io.rtp.transform.RTPTransformUDPConnector;
import com.veldano.io.rtp.transform.dtls.DtlsControl;
import com.veldano.io.rtp.transform.dtls.DtlsControlImpl;
import com.veldano.io.rtp.transform.srtp.SrtpControl;
import com.veldano.jmfext.procesor.IProRTPInputProcessor;
import com.veldano.webrtc.RTCConnection;
import com.veldano.webrtc.plugin.WebRTCPluginTest;
import com.veldano.webrtc.util.CandidateParser;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.apache.mina.core.buffer.IoBuffer;
import org.ice4j.ice.Agent;
import org.ice4j.ice.Component;
import org.ice4j.ice.IceMediaStream;
import org.ice4j.ice.LocalCandidate;
import org.jitsi.service.neomedia.RawPacket;
import org.junit.jupiter.api.Test;
import org.red5.net.websocket.model.MessageType;
import org.red5.net.websocket.model.WSMessage;
import org.red5.server.api.scope.IBroadcastScope;
import org.red5.server.api.scope.IScope;

/**
 * The jobs on a connection's live WebRTC publish or subscribe: data sent into the published stream,
 * and mute.
 */
public class LiveStreamJobsTest {

	/**
	 * Gives the peer's ICE stream the credentials of the program's SDP and the candidates sent to the
	 * connection, and hands the peer's candidates to the listener.
	 */
	static void trickle(JSONDataListener listener, RTCConnection conn, List<String> sent, String name, Agent peer, String sdp) throws Exception {
		// Each replaceAll keeps only the captured group, because the (?s).* on both sides swallows
		// the rest of the SDP: "…a=ice-ufrag:abcd\r\n…" gives "abcd".
		IceMediaStream peerStream = peer.getStream("0");
		peerStream.setRemoteUfrag(sdp.replaceAll("(?s).*a=ice-ufrag:(\\S+).*", "$1"));
		peerStream.setRemotePassword(sdp.replaceAll("(?s).*a=ice-pwd:(\\S+).*", "$1"));
		for (String message : sent) {
			// Only messages carrying a candidate object are read; the candidate line sits at
			// data.candidate.candidate.
			if (message.contains("\"candidate\":{")) {
				JSONObject candidate = (JSONObject) ((JSONObject) ((JSONObject) JSONValue.parse(message)).get("data")).get("candidate");
				CandidateParser.parseRemoteCandidates(peerStream, candidate.getAsString("candidate")).forEach(peerStream.getComponent(Component.RTP)::addRemoteCandidate);
			}
		}
		// Each peer candidate goes out through its toString as the candidate line, with
		// sdpMLineIndex 0, since the peer has only one stream.
		for (LocalCandidate candidate : peerStream.getComponent(Component.RTP).getLocalCandidates()) {
			listener.handleCandidate(conn, (JSONObject) JSONValue.parse(String.format("{\"handleCandidate\":\"%s\",\"data\":{\"candidate\":{\"sdpMLineIndex\":0,\"candidate\":\"%s\"}}}", name, candidate)));
		}
		// Checks start only after both sides hold each other's credentials and candidates;
		// connectSrtp later needs the pair these checks select.
		peer.startConnectivityEstablishment();
	}

	/**
	 * Returns the file's SDP with the peer's ICE credentials and DTLS fingerprint.
	 */
	static String peerSdp(String file, String ufrag, String password, String fingerprint, Agent peer, DtlsControlImpl peerDtls) throws Exception {
		// The path is relative to the working directory, and each replace swaps every occurrence
		// of the value written in the file for the peer's own.
		return new String(Files.readAllBytes(Paths.get("src/test/resources/sdp", file)), StandardCharsets.UTF_8).replace(ufrag, peer.getLocalUfrag()).replace(password, peer.getLocalPassword())
				.replace(fingerprint, peerDtls.getLocalFingerprint());
	}

	/**
	 * Returns a new peer agent with one ICE stream of one component.
	 */
	static Agent createPeer(boolean controlling) throws Exception {
		Agent peer = new Agent();
		peer.setControlling(controlling);
		// The stream is named "0" because trickle and connectSrtp look it up by that name.
		peer.createComponent(peer.createMediaStream("0"), 0, 0, 0);
		return peer;
	}

	/**
	 * Publishes the stream from a peer through the listener's offer, candidate and publish handlers.
	 */
	static Agent publish(JSONDataListener listener, RTCConnection conn, List<String> sent, String name, DtlsControlImpl peerDtls) throws Exception {
		// The peer makes the offer here, so it is the controlling ICE agent.
		Agent peer = createPeer(true);
		String offer = peerSdp("chrome-offer.sdp", "0T64", "PF1OnKIBIn58H5ee6qCTWvK2", "E8:CA:D4:FA:B2:03:79:B5:5F:3C:BC:0B:43:D0:13:FC:92:6F:10:30:81:B1:76:72:0A:2C:CC:48:55:B9:5F:13", peer, peerDtls);
		listener.handleOffer(conn, (JSONObject) JSONValue.parse(String.format("{\"handleOffer\":\"%s\",\"data\":{\"sdp\":{\"sdp\":%s}}}", name, JSONValue.toJSONString(offer))));
		// The program's answer is read back from the sent messages; trickle takes the program's
		// ICE credentials from it.
		trickle(listener, conn, sent, name, peer, JSONDataListenerTest.getSdp(sent, "answer"));
		listener.publish(conn, (JSONObject) JSONValue.parse(String.format("{\"publish\":\"%s\"}", name)));
		// A message containing "<name> starting" is the sign that the publish took effect.
		assertTrue(sent.stream().anyMatch(m -> m.contains(name + " starting")), sent.toString());
		return peer;
	}

	/**
	 * Subscribes the connection, whose offer for the stream was requested, from a peer: the peer's
	 * answer (Chromium's, through the edit) goes to the answer handler, candidates both ways, then
	 * subscribe.
	 */
	static Agent subscribe(JSONDataListener listener, RTCConnection conn, List<String> sent, String name, String requestId, DtlsControlImpl peerDtls, UnaryOperator<String> edit) throws Exception {
		// The peer takes the opposite ICE role to the program's stream, so exactly one side
		// controls.
		Agent peer = createPeer(!conn.getSession().getRtcStream().isIceController());
		// The edit runs after the credentials and fingerprint are swapped, so a test can change
		// codecs without touching them; UnaryOperator.identity() leaves the answer as is.
		String answer = edit.apply(peerSdp("chrome-answer.sdp", "+MG8", "ZKNSkVrztWxiTuwa28iylC1J", "07:D6:68:E2:7B:9C:EE:24:AE:92:C2:00:DD:D9:E8:1B:B9:F6:5C:7F:40:2E:2F:81:BA:AD:3D:DC:70:E7:C6:40", peer, peerDtls));
		listener.handleAnswer(conn, (JSONObject) JSONValue.parse(String.format("{\"handleAnswer\":\"%s\",\"requestId\":\"%s\",\"data\":{\"sdp\":{\"type\":\"answer\",\"sdp\":%s}}}", name, requestId, JSONValue.toJSONString(answer))));
		trickle(listener, conn, sent, name, peer, JSONDataListenerTest.getSdp(sent, "offer"));
		// Subscribe goes through onWSMessage, with the connection tag set on the session, rather
		// than through the handler directly.
		message(listener, conn, String.format("{\"subscribe\":\"%s\",\"requestId\":\"%s\"}", name, requestId));
		assertTrue(sent.stream().anyMatch(m -> m.contains(name + " starting")), sent.toString());
		return peer;
	}

	/**
	 * Opens DTLS-SRTP on the peer's selected pair against the fingerprint of the program's SDP; the
	 * peer is the DTLS client, as the publisher's answer (passive) and the subscriber's answer
	 * (active) say. The receiver gets the peer's decrypted packets.
	 */
	static AbstractRTPConnector connectSrtp(Agent peer, DtlsControlImpl peerDtls, String sdp, Consumer<RawPacket> receiver) throws Exception {
		Component component = peer.getStream("0").getComponent(Component.RTP);
		// The program's sha-256 fingerprint is taken from the SDP with the same keep-one-group
		// regex as in trickle.
		peerDtls.setRemoteFingerprints(Collections.singletonMap("sha-256", sdp.replaceAll("(?s).*a=fingerprint:sha-256 (\\S+).*", "$1")));
		peerDtls.setSetup(DtlsControl.Setup.ACTIVE);
		// The connector sits on the selected pair's local candidate, so ICE must have selected a
		// pair first.
		AbstractRTPConnector connector = new RTPTransformUDPConnector(new NIOStreamConnector(component.getSelectedPair().getLocalCandidate()), new IProRTPInputProcessor() {
			@Override
			public void packetReceived(RawPacket packet) {
				receiver.accept(packet);
			}

			@Override
			public SrtpControl getSrtpControl() {
				return peerDtls;
			}
		}, new RTCConnection());
		peerDtls.setConnector(connector);
		// Outgoing packets go to the remote candidate of the selected pair.
		connector.getDataOutputStream().addTarget(component.getSelectedPair().getRemoteCandidate().getTransportAddress());
		// Only the call matters here; the returned input stream is not kept.
		connector.getDataInputStream();
		// The handshake starts last, once the connector and its target are set.
		peerDtls.start();
		return connector;
	}

	/**
	 * Sends ffmpeg's H.264 RTP (payload type 109, as the offer has it) over DTLS-SRTP, as the
	 * browser does after publish. Returns ffmpeg.
	 */
	static Process sendVideo(Agent peer, DtlsControlImpl peerDtls, String answer) throws Exception {
		AbstractRTPConnector connector = connectSrtp(peer, peerDtls, answer, packet -> {
		});
		// Port 0 gives a free loopback port, which ffmpeg is then told to send to.
		DatagramSocket rtpIn = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		// -re paces output in real time and -t stops it after 20 seconds; -g 15 at rate 15 puts a
		// key frame every second.
		Process ffmpeg = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-re", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=15", "-t", "20", "-c:v", "libx264", "-profile:v", "baseline",
				"-pix_fmt", "yuv420p", "-g", "15", "-payload_type", "109", "-f", "rtp", "rtp://127.0.0.1:" + rtpIn.getLocalPort()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Closing the socket when ffmpeg exits makes the relay thread's receive throw, which ends
		// its loop.
		ffmpeg.onExit().thenRun(rtpIn::close);
		relay(rtpIn, connector, peerDtls);
		return ffmpeg;
	}

	/**
	 * Sends what arrives at the socket (ffmpeg's RTP) to the far side over SRTP, until the socket closes.
	 */
	static void relay(DatagramSocket rtpIn, AbstractRTPConnector connector, DtlsControlImpl peerDtls) {
		new Thread(() -> {
			// One 2048-byte packet is reused for every receive; a longer datagram is cut to 2048
			// bytes.
			DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
			try {
				while (true) {
					rtpIn.receive(packet);
					// Packets that arrive before the DTLS handshake has made the transformer ready
					// are dropped, not queued.
					if (peerDtls.getRTPTransformer().isReady()) {
						connector.getDataOutputStream().write(packet.getData(), 0, packet.getLength());
					}
				}
			} catch (Exception e) {
				// closed at the end
			}
		}).start();
	}

	/**
	 * Hands the text to the listener as a websocket message of the connection.
	 */
	static void message(JSONDataListener listener, RTCConnection conn, String text) {
		// The listener finds the RTCConnection through this attribute on the websocket session.
		conn.getSignalChannel().getSession().setAttribute(RTCConnection.CONNECTION_TAG, conn);
		WSMessage message = new WSMessage();
		message.setConnection(conn.getSignalChannel());
		message.setMessageType(MessageType.TEXT);
		message.setPayload(IoBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)));
		listener.onWSMessage(message);
	}

	/**
	 * Waits until the count passes the value.
	 */
	static boolean waitAbove(AtomicInteger count, int value) throws InterruptedException {
		// The wait is at most 200 × 50 ms = 10 s. With value 5, the count must reach 6; on timeout
		// the method returns false.
		for (int i = 0; i < 200 && count.get() <= value; i++) {
			Thread.sleep(50);
		}
		return count.get() > value;
	}

	@Test
	public void mutedVideoStopsReachingRtmpAndResumes() throws Exception {
		JSONDataListener listener = JSONDataListenerTest.getListener();
		List<String> sent = new CopyOnWriteArrayList<>();
		RTCConnection conn = JSONDataListenerTest.createConnection("muter", sent);
		DtlsControlImpl peerDtls = new DtlsControlImpl(false);
		Agent peer = publish(listener, conn, sent, "mute1", peerDtls);
		Process ffmpeg = null;
		try {
			AtomicInteger video = new AtomicInteger();
			// Only tags of data type 9 (FLV video) are counted. The listener is added before any
			// video is sent, so the count starts at zero.
			conn.getSession().getFlashStream().addStreamListener((stream, packet) -> {
				if (packet.getDataType() == 9) {
					video.incrementAndGet();
				}
			});
			ffmpeg = sendVideo(peer, peerDtls, JSONDataListenerTest.getSdp(sent, "answer"));
			// More than 5 video packets must reach the stream before mute is tested.
			assertTrue(waitAbove(video, 5));
			message(listener, conn, "{\"mute\":{\"muteVideo\":true}}");
			// The 300 ms lets packets already in flight land before the snapshot; the next 1500 ms
			// must add none.
			Thread.sleep(300);
			int muted = video.get();
			Thread.sleep(1500);
			assertEquals(muted, video.get());
			// sending starts again at the next key frame
			message(listener, conn, "{\"mute\":{\"muteVideo\":\"false\"}}");
			assertTrue(waitAbove(video, muted + 5));
		} finally {
			if (ffmpeg != null) {
				ffmpeg.destroyForcibly();
			}
			conn.close();
			peer.free();
		}
	}

	@Test
	public void mutedAudioStopsReachingTheSubscriberAndResumes() throws Exception {
		JSONDataListener listener = JSONDataListenerTest.getListener();
		// ffmpeg publishes H.264 and AAC to live/sub1 for 30 seconds, and the subscriber's offer
		// is built from that stream.
		IScope app = WebRTCPluginTest.startPlugin();
		Process ffmpeg = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-re", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=15", "-f", "lavfi", "-i", "sine=frequency=1000", "-t", "30",
				"-c:v", "libx264", "-profile:v", "baseline", "-pix_fmt", "yuv420p", "-g", "15", "-c:a", "aac", "-aac_pns", "0", "-aac_tns", "0", "-aac_is", "0", "-aac_ms", "0", "-f", "flv",
				"rtmp://127.0.0.1/live/sub1").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		List<String> sent = new CopyOnWriteArrayList<>();
		RTCConnection conn = JSONDataListenerTest.createConnection("subscriber", sent);
		DtlsControlImpl peerDtls = new DtlsControlImpl(false);
		Agent peer = null;
		try {
			// the offer is made for the codecs that the RTMP stream has shown
			for (int i = 0; i < 100 && (app.getBroadcastScope("sub1") == null || !app.getBroadcastScope("sub1").getClientBroadcastStream().getCodecInfo().hasAudio()); i++) {
				Thread.sleep(100);
			}
			listener.requestOffer(conn, (JSONObject) JSONValue.parse("{\"requestOffer\":\"sub1\",\"requestId\":\"r1\"}"));
			// The offer is read before subscribe, because connectSrtp needs its fingerprint; in a
			// subscribe the program is the offerer.
			String offer = JSONDataListenerTest.getSdp(sent, "offer");
			peer = subscribe(listener, conn, sent, "sub1", "r1", peerDtls, UnaryOperator.identity());
			AtomicInteger audio = new AtomicInteger();
			AtomicInteger video = new AtomicInteger();
			connectSrtp(peer, peerDtls, offer, packet -> {
				// The second RTP header byte, masked with 0x7f, is the payload type. 111 is
				// counted as audio and 126 as video; any other type goes to a throwaway counter.
				int type = packet.getBuffer()[packet.getOffset() + 1] & 0x7f;
				(type == 111 ? audio : type == 126 ? video : new AtomicInteger()).incrementAndGet();
			});
			assertTrue(waitAbove(audio, 10), audio + " " + video);
			message(listener, conn, "{\"mute\":{\"muteAudio\":true}}");
			Thread.sleep(300);
			int muted = audio.get();
			int videoBefore = video.get();
			Thread.sleep(1500);
			assertEquals(muted, audio.get());
			// Video must keep flowing while audio is muted: more than 5 new video packets in the
			// 1500 ms.
			assertTrue(video.get() > videoBefore + 5, videoBefore + " " + video);
			message(listener, conn, "{\"mute\":{\"muteAudio\":false}}");
			assertTrue(waitAbove(audio, muted + 10));
		} finally {
			// ffmpeg was started before the try block, so it is never null here.
			ffmpeg.destroyForcibly();
			conn.close();
			if (peer != null) {
				peer.free();
			}
		}
	}

	@Test
	public void sentMetaDataReachesAnRtmpPlayer() throws Exception {
		JSONDataListener listener = JSONDataListenerTest.getListener();
		List<String> sent = new CopyOnWriteArrayList<>();
		RTCConnection conn = JSONDataListenerTest.createConnection("sender", sent);
		Agent peer = publish(listener, conn, sent, "meta1", new DtlsControlImpl(false));
		Process player = null;
		try {
			// The send message carries the method name and its data object into the published
			// stream.
			message(listener, conn, "{\"send\":{\"method\":\"onMetaData\",\"data\":{\"title\":\"hello player\"}}}");
			File out = File.createTempFile("ffprobe", ".txt");
			// ffprobe plays the RTMP stream and writes to a temporary file; with -show_format its
			// output lists the stream's metadata as TAG lines.
			player = new ProcessBuilder("ffprobe", "-v", "error", "-nofind_stream_info", "-show_packets", "-show_format", "-f", "flv", "rtmp://127.0.0.1/live/meta1").redirectErrorStream(true).redirectOutput(out).start();
			IBroadcastScope broadcast = conn.getScope().getBroadcastScope("meta1");
			// The wait is up to 100 × 50 ms, until the player appears as a consumer of the
			// broadcast.
			for (int i = 0; i < 100 && broadcast.getConsumers().isEmpty(); i++) {
				Thread.sleep(50);
			}
			// the unpublish ends the player's stream, which then shows what it got
			listener.unpublish(conn, (JSONObject) JSONValue.parse("{\"unpublish\":\"meta1\"}"));
			// The player must exit within 10 seconds of the unpublish, or the test fails.
			assertTrue(player.waitFor(10, TimeUnit.SECONDS));
			String probe = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
			out.delete();
			assertTrue(probe.contains("TAG:title=hello player"), probe);
		} finally {
			if (player != null) {
				player.destroyForcibly();
			}
			conn.close();
			peer.free();
		}
	}

}
