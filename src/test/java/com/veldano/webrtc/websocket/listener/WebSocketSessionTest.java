/*
 * Tests the listener's websocket side inside the running plugin. The helpers stand in for the
 * transport: connect builds a connection whose signal channel's session holds it, receive wraps a
 * text or control payload in a WSMessage on that channel, and offer sends the Chrome offer from
 * the test resources. Only the licence test carries @Order(1); under OrderAnnotation the unordered
 * tests run after it, so the real websocket connect happens first, as the comment on that test
 * requires. The other tests drive keep-alive, availability, disconnect, ICE timeout and RTCP bye,
 * each checking the session service and the closing message left in sent.
 */
package com.veldano.webrtc.websocket.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldano.webrtc.RTCConnection;
import com.veldano.webrtc.plugin.WebRTCPluginTest;
import com.veldano.webrtc.service.RTCSessionService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.apache.mina.core.buffer.IoBuffer;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.red5.net.websocket.WebSocketConnection;
import org.red5.net.websocket.WebSocketScope;
import org.red5.net.websocket.model.MessageType;
import org.red5.net.websocket.model.WSMessage;

/**
 * The websocket side of the listener in the host: the licence gate for a real client, then, behind
 * the gate, frames and requests as the websocket transport hands them on, keep-alive and cleanup.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class WebSocketSessionTest {

	/**
	 * Hands a frame to the listener as the websocket transport does.
	 */
	static void receive(JSONDataListener listener, RTCConnection conn, MessageType type, String payload) {
		WSMessage message = new WSMessage();
		// The listener is handed only the signal channel, so the connection is reached through
		// that channel's session.
		message.setConnection(conn.getSignalChannel());
		message.setMessageType(type);
		// The payload travels as UTF-8 bytes in an IoBuffer, as on the wire.
		message.setPayload(IoBuffer.wrap(payload.getBytes(StandardCharsets.UTF_8)));
		listener.onWSMessage(message);
	}

	/**
	 * Makes a connection behind the gate whose websocket session holds it, as onWSConnect leaves it.
	 */
	static RTCConnection connect(String peerId, List<String> sent) throws Exception {
		RTCConnection conn = JSONDataListenerTest.createConnection(peerId, sent);
		// The key "rtc.connection" is the one onWSConnect leaves, so frames passed through receive
		// find this connection.
		conn.getSignalChannel().getSession().setAttribute("rtc.connection", conn);
		return conn;
	}

	static RTCSessionService getSessionService() throws Exception {
		// The session service is looked up by the name "service.session" on the scope that
		// startPlugin returns.
		return (RTCSessionService) WebRTCPluginTest.startPlugin().getServiceHandler("service.session");
	}

	static void offer(JSONDataListener listener, RTCConnection conn, String stream) throws Exception {
		// The path is relative, so the tests must run from the project root.
		String sdp = new String(Files.readAllBytes(Paths.get("src/test/resources/sdp/chrome-offer.sdp")), StandardCharsets.UTF_8);
		// toJSONString quotes and escapes the SDP, so its line breaks survive inside the JSON
		// request.
		listener.handleOffer(conn, (JSONObject) JSONValue.parse(String.format("{\"handleOffer\":\"%s\",\"data\":{\"sdp\":{\"sdp\":%s}}}", stream, JSONValue.toJSONString(sdp))));
	}

	// first: a websocket connect gives the listener the session service, as in the host
	@Test
	@Order(1)
	public void realClientGetsTheLicenceRejectionAndIsClosed() throws Exception {
		JSONDataListenerTest.getListener();
		WebSocketScope wsScope = WebRTCPluginTest.getWebSocketScope("/live");
		List<String> texts = new CopyOnWriteArrayList<>();
		// The client asks for the "json" subprotocol; onText keeps each text and calls request(1),
		// because the JDK WebSocket delivers only as many messages as were requested.
		WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder().subprotocols("json").buildAsync(URI.create("ws://127.0.0.1:8081/live"), new WebSocket.Listener() {
			@Override
			public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
				texts.add(data.toString());
				ws.request(1);
				return null;
			}
		}).get(5, TimeUnit.SECONDS);
		try {
			// Waits at most 100 × 50 ms = 5 s for both a text to arrive and the scope to lose its
			// connection.
			for (int i = 0; i < 100 && (texts.isEmpty() || !wsScope.getConns().isEmpty()); i++) {
				Thread.sleep(50);
			}
			// Exactly one text arrives: the licence message, with nothing after it.
			assertEquals(List.of(RejectTask.LICENSE_MESSAGE), texts);
			// the server closed the socket (without a close frame), so it left the scope
			assertTrue(wsScope.getConns().isEmpty());
			assertTrue(WebRTCPluginTest.startPlugin().getClientConnections().isEmpty());
		} finally {
			// Abort rather than a close handshake, since the server already dropped the socket.
			ws.abort();
		}
	}

	@Test
	public void isAvailableForAnRtmpPublishOnly() throws Exception {
		JSONDataListener listener = JSONDataListenerTest.getListener();
		List<String> sent = new CopyOnWriteArrayList<>();
		RTCConnection conn = connect("asker", sent);
		Process ffmpeg = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-re", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=15", "-f", "lavfi", "-i", "sine=frequency=1000",
				"-t", "20", "-pix_fmt", "yuv420p", "-c:v", "libx264", "-profile:v", "baseline", "-g", "15", "-c:a", "aac", "-f", "flv", "rtmp://127.0.0.1/live/rtmpcam").inheritIO().start();
		try {
			String available = "{\"isAvailable\":true,\"streamName\":\"rtmpcam\"}";
			// Asks again every 200 ms, up to 50 times (about 10 s), since the RTMP publish takes a
			// while to appear; each try adds a reply to sent.
			for (int i = 0; i < 50 && !sent.contains(available); i++) {
				Thread.sleep(200);
				receive(listener, conn, MessageType.TEXT, "{\"isAvailable\":\"rtmpcam\"}");
			}
			assertTrue(sent.contains(available), sent.toString());
			receive(listener, conn, MessageType.TEXT, "{\"isAvailable\":\"nocam\"}");
			// An unknown name gets false together with its streamName, as the last message sent.
			assertEquals("{\"isAvailable\":false,\"streamName\":\"nocam\"}", sent.get(sent.size() - 1));
			// a name that is no string
			receive(listener, conn, MessageType.TEXT, "{\"isAvailable\":5}");
			// A number in place of a name gives an error object instead of a streamName.
			assertEquals("{\"isAvailable\":false,\"data\":{\"type\":\"error\",\"message\":\"isAvailable failed\"}}", sent.get(sent.size() - 1));
		} finally {
			// Waits up to 5 s for ffmpeg to end before the connection closes.
			ffmpeg.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
			conn.close();
		}
	}

	@Test
	public void keepAliveFramesAndPings() throws Exception {
		JSONDataListener listener = JSONDataListenerTest.getListener();
		List<String> sent = new CopyOnWriteArrayList<>();
		RTCConnection conn = connect("alive", sent);
		try {
			// a ping frame is answered with a pong of its payload
			receive(listener, conn, MessageType.PING, "are you there");
			// The pong's payload shows up in sent as the same text.
			assertTrue(sent.contains("are you there"), sent.toString());
			receive(listener, conn, MessageType.PONG, "pong");
			// the ping service pings every 5 s
			for (int i = 0; i < 60 && !sent.contains("PING!"); i++) {
				Thread.sleep(100);
			}
			assertTrue(sent.contains("PING!"), sent.toString());
			// a close frame closes the websocket and the connection, which leaves the ping service
			WebSocketConnection ws = conn.getSignalChannel();
			receive(listener, conn, MessageType.CLOSE, "");
			// Closing leaves NetConnection.Connect.Closed as the last message sent.
			assertTrue(sent.get(sent.size() - 1).contains("NetConnection.Connect.Closed"), sent.toString());
			assertTrue(ws.getSession().isClosing());
			assertFalse(conn.isConnected());
			assertFalse(WebRTCPluginTest.startPlugin().getClientConnections().contains(conn));
		} finally {
			conn.close();
		}
	}

	@Test
	public void disconnectCleansUpThePublishSession() throws Exception {
		JSONDataListener listener = JSONDataListenerTest.getListener();
		List<String> sent = new CopyOnWriteArrayList<>();
		RTCConnection conn = connect("leaver", sent);
		try {
			offer(listener, conn, "leaving");
			// The offer alone registers a stream session under the offered name.
			assertNotNull(getSessionService().getStreamSessionForName("leaving"), sent.toString());
			// The disconnect removes the session by name, stops it and marks the connection
			// disconnected.
			listener.onWSDisconnect(conn.getSignalChannel());
			assertNull(getSessionService().getStreamSessionForName("leaving"));
			assertFalse(conn.getSession().isStarted());
			assertFalse(conn.isConnected());
		} finally {
			conn.close();
		}
	}

	@Test
	public void publishWhoseIceNeverConnectsEndsAfterTheTimeout() throws Exception {
		JSONDataListener listener = JSONDataListenerTest.getListener();
		List<String> sent = new CopyOnWriteArrayList<>();
		RTCConnection conn = connect("silent", sent);
		RTCSessionService service = getSessionService();
		// The shared service's ICE timeout drops to 1 s to keep the test short; the finally block
		// sets it back to 5000 ms for the other tests.
		service.setMaxICETimeoutMs(1000);
		try {
			offer(listener, conn, "silent");
			long start = System.currentTimeMillis();
			// no peer answers the connectivity checks
			receive(listener, conn, MessageType.TEXT, "{\"publish\":\"silent\"}");
			// The check runs straight after receive returns, so the publish request blocks its
			// caller for the whole ICE timeout.
			assertTrue(System.currentTimeMillis() - start >= 1000);
			assertNull(service.getStreamSessionForName("silent"));
			assertFalse(conn.isConnected());
			assertTrue(sent.get(sent.size() - 1).contains("NetConnection.Connect.Closed"), sent.toString());
		} finally {
			service.setMaxICETimeoutMs(5000);
			conn.close();
		}
	}

	@Test
	public void byeClosesTheConnectionTwoSecondsLater() throws Exception {
		JSONDataListener listener = JSONDataListenerTest.getListener();
		List<String> sent = new CopyOnWriteArrayList<>();
		// The stream is named "byebye", so it cannot meet the "leaving" stream of the disconnect
		// test.
		RTCConnection conn = connect("leaving", sent);
		try {
			offer(listener, conn, "byebye");
			// the transport's notice of an RTCP bye
			conn.onBye();
			Thread.sleep(1000);
			// One second after the bye the connection still stands.
			assertTrue(conn.isConnected());
			RTCSessionService service = getSessionService();
			// Polls up to 30 × 100 ms for the session to go, so the close lands between 1 s and 4
			// s after the bye.
			for (int i = 0; i < 30 && service.getStreamSessionForName("byebye") != null; i++) {
				Thread.sleep(100);
			}
			assertNull(service.getStreamSessionForName("byebye"));
			assertFalse(conn.isConnected());
			assertTrue(sent.get(sent.size() - 1).contains("NetConnection.Connect.Closed"), sent.toString());
		} finally {
			conn.close();
		}
	}

}
