package com.veldano.webrtc.websocket.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldano.io.rtp.AbstractRTPConnector;
import com.veldano.io.rtp.transform.dtls.DtlsControlImpl;
import com.veldano.webrtc.RTCConnection;
import com.veldano.webrtc.plugin.WebRTCPlugin;
import com.veldano.webrtc.plugin.WebRTCPluginTest;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.ice4j.TransportAddress;
import org.ice4j.ice.Agent;
import org.ice4j.ice.Component;
import org.junit.jupiter.api.Test;
import org.red5.server.api.scope.IScope;

/**
 * A browser's publish through the listener's handlers, played by an RTMP client: the test plays the
 * browser with an ice4j agent, DTLS-SRTP and ffmpeg's H.264 and Opus RTP.
 */
public class WebRTCPublishTest {

	private static JSONObject json(String text) {
		return (JSONObject) JSONValue.parse(text);
	}

	@Test
	public void browserPublishIsPlayedOverRTMP() throws Exception {
		JSONDataListener listener = JSONDataListenerTest.getListener();
		IScope app = WebRTCPluginTest.startPlugin();
		List<String> sent = new CopyOnWriteArrayList<>();
		RTCConnection conn = JSONDataListenerTest.createConnection("publisher", sent);
		DtlsControlImpl peerDtls = new DtlsControlImpl(false);
		Agent peer = LiveStreamJobsTest.publish(listener, conn, sent, "pub1", peerDtls);
		DatagramSocket rtpIn = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		Process audio = null, ffmpeg = null, probe = null;
		try {
			// the times of the feedback packets (PSFB: PLI is format 1, REMB 15) the peer gets
			List<Long> pli = new CopyOnWriteArrayList<>(), remb = new CopyOnWriteArrayList<>();
			AbstractRTPConnector connector = LiveStreamJobsTest.connectSrtp(peer, peerDtls, JSONDataListenerTest.getSdp(sent, "answer"), packet -> {
				byte[] data = packet.getBuffer();
				if ((data[packet.getOffset() + 1] & 0xff) == 206) {
					((data[packet.getOffset()] & 0x1f) == 1 ? pli : remb).add(System.currentTimeMillis());
				}
			});
			// ffmpeg sends Opus, and a second later, as a camera that starts after the microphone,
			// H.264 (packetization mode 1), with the offer's payload types
			String target = "rtp://127.0.0.1:" + rtpIn.getLocalPort();
			audio = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-re", "-f", "lavfi", "-i", "sine=frequency=1000:sample_rate=48000", "-t", "20",
					"-c:a", "libopus", "-payload_type", "111", "-f", "rtp", target).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			LiveStreamJobsTest.relay(rtpIn, connector, peerDtls);
			Thread.sleep(1000);
			ffmpeg = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-re", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=15", "-t", "20",
					"-c:v", "libx264", "-profile:v", "baseline", "-pix_fmt", "yuv420p", "-g", "15", "-payload_type", "109", "-f", "rtp", target).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			// once the broadcast stream holds the video configuration, an RTMP client sees the
			// published size and an audio track
			for (int i = 0; i < 100 && app.getBroadcastScope("pub1").getClientBroadcastStream().getCodecInfo().getVideoCodec().getDecoderConfiguration() == null; i++) {
				Thread.sleep(100);
			}
			probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,codec_name,width,height", "-of", "csv=p=0", "rtmp://127.0.0.1/live/pub1").redirectErrorStream(true).start();
			assertTrue(probe.waitFor(20, TimeUnit.SECONDS));
			String streams = new String(probe.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(streams.contains("h264,video,320,240") && streams.contains("aac,audio"), streams);
			// PLI at the configured interval, and bitrate reports
			long interval = WebRTCPlugin.getPliInterval();
			for (int i = 0; i < 100 && pli.size() < 2; i++) {
				Thread.sleep(interval / 25);
			}
			assertTrue(pli.size() >= 2 && pli.get(1) - pli.get(0) >= interval - 200 && pli.get(1) - pli.get(0) <= interval + 500, pli.toString());
			assertEquals(2, remb.size());
			// unpublish ends the stream and frees its port
			TransportAddress local = peer.getStream("0").getComponent(Component.RTP).getSelectedPair().getRemoteCandidate().getTransportAddress();
			listener.unpublish(conn, json("{\"unpublish\":\"pub1\"}"));
			assertTrue(sent.stream().anyMatch(m -> m.contains("pub1 stopping")), sent.toString());
			assertTrue(app.getBroadcastScope("pub1").getProviders().isEmpty());
			new DatagramSocket(local.getPort(), local.getAddress()).close();
		} finally {
			for (Process process : new Process[] { audio, ffmpeg, probe }) {
				if (process != null) {
					process.destroyForcibly();
				}
			}
			rtpIn.close();
			conn.close();
			peer.free();
		}
	}

	@Test
	public void badNamesAndOffersGetErrorAnswers() throws Exception {
		JSONDataListener listener = JSONDataListenerTest.getListener();
		List<String> sent = new CopyOnWriteArrayList<>();
		RTCConnection conn = JSONDataListenerTest.createConnection("publisher", sent);
		try {
			listener.publish(conn, json("{}"));
			// nothing is left of a name made only of unsafe characters
			listener.publish(conn, json("{\"publish\":\": /.\"}"));
			assertEquals(2, sent.stream().filter(m -> m.contains("Invalid stream name")).count(), sent.toString());
			listener.handleOffer(conn, json("{\"handleOffer\":\"pub2\",\"data\":{\"sdp\":{\"sdp\":\"not sdp\"}}}"));
			assertTrue(sent.stream().anyMatch(m -> m.contains("\"type\":\"error\"") && m.contains("not sdp")), sent.toString());
			assertTrue(sent.stream().noneMatch(m -> m.contains("answer")), sent.toString());
		} finally {
			conn.close();
		}
	}

}
