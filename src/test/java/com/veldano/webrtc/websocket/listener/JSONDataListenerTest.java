/*
 * Exercises the JSONDataListener found on the "/live" websocket scope by calling its handlers
 * directly with parsed JSON messages. Each client is an RTCConnection whose signal channel wraps a
 * MINA DummySession. The session's handler decodes every written packet as UTF-8 text and appends
 * it to a list the test owns, so assertions read what each client was sent. Each test calls
 * getListener first, then createConnection for the clients it needs, and searches the collected
 * text with getSdp and waitFor.
 */
package com.veldano.webrtc.websocket.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldano.jmfext.util.MediaExecutor;
import com.veldano.override.ProStream;
import com.veldano.webrtc.RTCConnection;
import com.veldano.webrtc.plugin.WebRTCPluginTest;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.DummySession;
import org.apache.mina.core.session.IoSession;
import org.junit.jupiter.api.Test;
import org.red5.codec.StreamCodecInfo;
import org.red5.net.websocket.WebSocketConnection;
import org.red5.net.websocket.model.MessageType;
import org.red5.net.websocket.model.Packet;
import org.red5.server.api.scope.IScope;
import org.red5.server.stream.IProviderService;

/**
 * The signalling jobs of the JSON listener that the plug-in sets on the application "live". The
 * licence gate lets no websocket in, so the tests behind it make their connections themselves.
 */
public class JSONDataListenerTest {

	/**
	 * Returns the JSON listener that the plug-in set on the application, after a first websocket
	 * connect (refused by the gate) has given it its session service, as in the host.
	 */
	static JSONDataListener getListener() throws Exception {
		WebRTCPluginTest.startPlugin();
		// The first listener of that class on the scope; get() throws if the plug-in registered
		// none.
		JSONDataListener listener = (JSONDataListener) WebRTCPluginTest.getWebSocketScope("/live").getListeners().stream().filter(l -> l instanceof JSONDataListener).findFirst().get();
		// This connection's sent list is never read; only the connect itself matters.
		listener.onWSConnect(connect(new DummySession(), new CopyOnWriteArrayList<>()));
		return listener;
	}

	/**
	 * Returns a websocket connection whose sent messages are added to the list.
	 */
	static WebSocketConnection connect(DummySession session, List<String> sent) {
		session.setHandler(new IoHandlerAdapter() {
			@Override
			public void messageSent(IoSession s, Object message) {
				// duplicate() shares the bytes but has its own position, so reading them out
				// leaves the packet's own position untouched.
				IoBuffer data = ((Packet) message).getData().duplicate();
				byte[] bytes = new byte[data.remaining()];
				data.get(bytes);
				sent.add(new String(bytes, StandardCharsets.UTF_8));
			}
		});
		WebSocketConnection connection = new WebSocketConnection(session);
		connection.setPath("/live");
		connection.setHeaders(new HashMap<>());
		connection.setQuerystringParameters(new HashMap<>());
		return connection;
	}

	/**
	 * Returns a connection of the application, made as onWSConnect makes one past the gate.
	 */
	static RTCConnection createConnection(String peerId, List<String> sent) throws Exception {
		RTCConnection conn = new RTCConnection();
		conn.setSignalChannel(connect(new DummySession(), sent));
		conn.setUserAgent("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36");
		// The peerId attribute matches the id given to doInit; the peer-to-peer test addresses
		// clients by this value, as in "to":"peerB".
		conn.setAttribute("peerId", peerId);
		conn.doInit(peerId, WebRTCPluginTest.startPlugin(), new Object[0]);
		// connect must return true, or the test fails here before any handler is called.
		assertTrue(conn.connect());
		return conn;
	}

	/**
	 * Returns the SDP of the first sent message of the type.
	 */
	static String getSdp(List<String> sent, String type) {
		// Expects each matching message shaped as {"data":{"sdp":{"sdp":...}}}. The type is
		// matched as a plain substring anywhere in the message, so getSdp(sent, "answer") takes
		// the first message that mentions answer, and get() throws if none does.
		return sent.stream().filter(m -> m.contains(type)).map(m -> (String) ((JSONObject) ((JSONObject) ((JSONObject) JSONValue.parse(m)).get("data")).get("sdp")).get("sdp")).findFirst().get();
	}

	/**
	 * Waits until a sent message contains the text.
	 */
	static boolean waitFor(List<String> sent, String text) throws InterruptedException {
		// Up to 100 checks 20 ms apart, about two seconds; the final check is returned, so false
		// means the text never arrived.
		for (int i = 0; i < 100 && sent.stream().noneMatch(m -> m.contains(text)); i++) {
			Thread.sleep(20);
		}
		return sent.stream().anyMatch(m -> m.contains(text));
	}

	@Test
	public void connectIsRejectedByTheLicenceGate() throws Exception {
		JSONDataListener listener = getListener();
		List<String> sent = new CopyOnWriteArrayList<>();
		DummySession session = new DummySession();
		listener.onWSConnect(connect(session, sent));
		// the rejection is sent from the media executor
		for (int i = 0; i < 250 && !session.isClosing(); i++) {
			Thread.sleep(20);
		}
		assertTrue(session.isClosing());
		// The licence message must be the only message sent, with nothing before or after it.
		assertEquals(List.of(RejectTask.LICENSE_MESSAGE), sent);
		// No RTCConnection is attached to the refused session, and the application holds no client
		// connections.
		assertNull(session.getAttribute("rtc.connection"));
		assertTrue(WebRTCPluginTest.startPlugin().getClientConnections().isEmpty());
	}

	@Test
	public void connectReportFollowsTheHandshakeAnswer() throws Exception {
		JSONDataListener listener = getListener();
		List<String> sent = new CopyOnWriteArrayList<>();
		// Made directly, so the connection is already past the gate when the task runs.
		RTCConnection conn = createConnection("late", sent);
		try {
			// submitted as onWSConnect submits it; the websocket library writes its handshake answer once the
			// listeners have returned, here on a slow machine
			MediaExecutor.submit(new ConnectTask(listener, conn, 0));
			// The 100 ms pause gives the task a head start before the handshake answer is written.
			Thread.sleep(100);
			// The handshake answer is written through the same session, so it lands in the sent
			// list like any other message and its position can be compared.
			conn.getSignalChannel().getSession().write(Packet.build("HTTP/1.1 101".getBytes(StandardCharsets.UTF_8), MessageType.TEXT));
			assertTrue(waitFor(sent, "NetConnection.Connect.Success"), sent.toString());
			// (the ping service may ping the connection meanwhile)
			assertTrue(sent.indexOf("HTTP/1.1 101") < sent.indexOf("{\"data\":{\"type\":\"status\",\"code\":\"NetConnection.Connect.Success\"}}"), sent.toString());
		} finally {
			conn.close();
		}
	}

	@Test
	public void offerToPublishIsAnswered() throws Exception {
		JSONDataListener listener = getListener();
		List<String> sent = new CopyOnWriteArrayList<>();
		RTCConnection conn = createConnection("publisher", sent);
		try {
			String offer = new String(Files.readAllBytes(Paths.get("src/test/resources/sdp/chrome-offer.sdp")), StandardCharsets.UTF_8);
			// toJSONString turns the SDP, CRLFs and all, into an escaped JSON string literal,
			// giving {"handleOffer":"stream1","data":{"sdp":{"sdp":"..."}}}.
			listener.handleOffer(conn, (JSONObject) JSONValue.parse(String.format("{\"handleOffer\":\"stream1\",\"data\":{\"sdp\":{\"sdp\":%s}}}", JSONValue.toJSONString(offer))));
			String answer = getSdp(sent, "answer");
			// the offer's mids and payload types, received only
			assertTrue(answer.contains("a=mid:0") && answer.contains("a=mid:1"), answer);
			assertTrue(answer.contains("a=rtpmap:111 opus/48000/2"), answer);
			assertTrue(answer.contains("a=rtpmap:109 H264/90000") && answer.contains("a=fmtp:109 level-asymmetry-allowed=1;packetization-mode=1"), answer);
			// recvonly without sendrecv means the server only receives; setup:passive leaves the
			// DTLS client role to the browser.
			assertTrue(answer.contains("a=recvonly") && !answer.contains("a=sendrecv") && answer.contains("a=setup:passive"), answer);
		} finally {
			conn.close();
		}
	}

	@Test
	public void subscribeRequestGetsAnOffer() throws Exception {
		JSONDataListener listener = getListener();
		IScope app = WebRTCPluginTest.startPlugin();
		// an RTMP publish of "cam" with audio and video
		ProStream published = (ProStream) app.getContext().getBean("clientBroadcastStream");
		published.setScope(app);
		published.setName("cam");
		published.setPublishedName("cam");
		((StreamCodecInfo) published.getCodecInfo()).setHasAudio(true);
		((StreamCodecInfo) published.getCodecInfo()).setHasVideo(true);
		((IProviderService) app.getContext().getBean("providerService")).registerBroadcastStream(app, "cam", published);
		published.startPublishing();
		List<String> sent = new CopyOnWriteArrayList<>();
		RTCConnection conn = createConnection("subscriber", sent);
		try {
			// the test settings make VP8 the only video codec of the side streams
			listener.requestOffer(conn, (JSONObject) JSONValue.parse("{\"requestOffer\":\"cam\",\"requestId\":\"sub1\",\"videoEncoding\":\"VP8\"}"));
			String offer = getSdp(sent, "offer");
			assertTrue(offer.contains("a=rtpmap:111 opus/48000/2") && offer.contains("a=rtpmap:96 VP8/90000"), offer);
			// sendonly for the server's side, actpass to let the browser pick its DTLS role, and a
			// BUNDLE group to carry the media lines on one transport.
			assertTrue(offer.contains("a=sendonly") && offer.contains("a=setup:actpass") && offer.contains("a=group:BUNDLE"), offer);
		} finally {
			conn.close();
			published.stop();
		}
	}

	@Test
	public void sharedObjectUpdateReachesTheOtherClient() throws Exception {
		JSONDataListener listener = getListener();
		List<String> sentToSetter = new CopyOnWriteArrayList<>();
		List<String> sentToOther = new CopyOnWriteArrayList<>();
		RTCConnection setter = createConnection("setter", sentToSetter);
		RTCConnection other = createConnection("other", sentToOther);
		try {
			// Both clients fetch and connect to the shared object "chat" before any update, so the
			// other client is subscribed when the setter writes.
			for (RTCConnection conn : new RTCConnection[] { setter, other }) {
				listener.sharedObjectGetRemote(conn, (JSONObject) JSONValue.parse("{\"sharedObjectGetRemote\":{\"name\":\"chat\"}}"));
				listener.sharedObjectConnect(conn, (JSONObject) JSONValue.parse("{\"sharedObjectConnect\":{\"name\":\"chat\"}}"));
			}
			listener.sharedObjectSetProperty(setter, (JSONObject) JSONValue.parse("{\"sharedObjectSetProperty\":{\"name\":\"chat\",\"key\":\"topic\",\"value\":\"hello\"}}"));
			assertTrue(waitFor(sentToOther, "hello"), sentToOther.toString());
			// The setter gets its own success status, written with a space after the comma inside
			// the message.
			assertTrue(sentToSetter.stream().anyMatch(m -> m.contains("SharedObject.Status.SetProperty\", \"message\":\"Success")), sentToSetter.toString());
			assertTrue(sentToOther.stream().anyMatch(m -> m.contains("\"key\":\"topic\",\"value\":\"hello\"")), sentToOther.toString());
			listener.sharedObjectSend(setter, (JSONObject) JSONValue.parse("{\"sharedObjectSend\":{\"name\":\"chat\",\"method\":\"onChat\",\"message\":\"hi there\"}}"));
			assertTrue(waitFor(sentToOther, "hi there"), sentToOther.toString());
			// A send of method onChat reaches the other client as an update keyed by the method
			// name.
			assertTrue(sentToOther.stream().anyMatch(m -> m.contains("\"key\":\"onChat\"")), sentToOther.toString());
			// once closed, the other client gets no more updates
			listener.sharedObjectClose(other, (JSONObject) JSONValue.parse("{\"sharedObjectClose\":{\"name\":\"chat\"}}"));
			assertTrue(sentToOther.stream().anyMatch(m -> m.contains("SharedObject.Status.Close\", \"message\":\"Success")), sentToOther.toString());
			// Two more updates go out after the close. waitFor on the setter's list shows the last
			// one was handled, and the 200 ms pause gives a stray delivery time to appear. The
			// check then finds nothing with "bye", which also covers "bye too", sent to the other
			// client.
			listener.sharedObjectSetProperty(setter, (JSONObject) JSONValue.parse("{\"sharedObjectSetProperty\":{\"name\":\"chat\",\"key\":\"topic\",\"value\":\"bye\"}}"));
			listener.sharedObjectSend(setter, (JSONObject) JSONValue.parse("{\"sharedObjectSend\":{\"name\":\"chat\",\"method\":\"onChat\",\"message\":\"bye too\"}}"));
			assertTrue(waitFor(sentToSetter, "bye too"), sentToSetter.toString());
			Thread.sleep(200);
			assertTrue(sentToOther.stream().noneMatch(m -> m.contains("bye")), sentToOther.toString());
		} finally {
			setter.close();
			other.close();
		}
	}

	@Test
	public void broadcastAndPeerSignallingReachTheOtherClient() throws Exception {
		JSONDataListener listener = getListener();
		List<String> sentToA = new CopyOnWriteArrayList<>();
		List<String> sentToB = new CopyOnWriteArrayList<>();
		RTCConnection a = createConnection("peerA", sentToA);
		RTCConnection b = createConnection("peerB", sentToB);
		try {
			listener.sendBroadcast(a, (JSONObject) JSONValue.parse("{\"sendBroadcast\":\"peerA\",\"ts\":1797636000000,\"data\":{\"text\":\"hi all\"}}"));
			assertTrue(waitFor(sentToB, "hi all"), sentToB.toString());
			assertTrue(sentToA.stream().noneMatch(m -> m.contains("hi all")));
			// an offer from A to B, and B's answer back
			String sdp = JSONValue.toJSONString(new String(Files.readAllBytes(Paths.get("src/test/resources/sdp/chrome-offer.sdp")), StandardCharsets.UTF_8));
			// The same Chrome offer serves as SDP in both directions; only the type and the from
			// field are checked, not the SDP.
			listener.handleP2P(a, (JSONObject) JSONValue.parse(String.format("{\"handleP2P\":\"peerA\",\"to\":\"peerB\",\"data\":{\"sdp\":{\"type\":\"offer\",\"sdp\":%s}}}", sdp)));
			assertTrue(sentToB.stream().anyMatch(m -> m.contains("\"type\":\"offer\"") && m.contains("\"from\":\"peerA\"")), sentToB.toString());
			// B's answer has no to field and names peerA as the handleP2P value, and it reaches A
			// marked as from peerB.
			listener.handleP2P(b, (JSONObject) JSONValue.parse(String.format("{\"handleP2P\":\"peerA\",\"data\":{\"sdp\":{\"type\":\"answer\",\"sdp\":%s}}}", sdp)));
			assertTrue(sentToA.stream().anyMatch(m -> m.contains("\"type\":\"answer\"") && m.contains("\"from\":\"peerB\"")), sentToA.toString());
			// candidates go to the peer named by the message, either way
			listener.handleP2PCandidate(a, (JSONObject) JSONValue.parse("{\"handleP2PCandidate\":\"peerB\",\"data\":{\"type\":\"candidate\",\"candidate\":{\"candidate\":\"candidate:1 1 udp 1 127.0.0.1 5000 typ host\"}}}"));
			assertTrue(sentToB.stream().anyMatch(m -> m.contains("127.0.0.1 5000") && m.contains("\"from\":\"peerA\"")), sentToB.toString());
			listener.handleP2PCandidate(b, (JSONObject) JSONValue.parse("{\"handleP2PCandidate\":\"peerA\",\"data\":{\"type\":\"candidate\",\"candidate\":{\"candidate\":\"candidate:1 1 udp 1 127.0.0.1 6000 typ host\"}}}"));
			assertTrue(sentToA.stream().anyMatch(m -> m.contains("127.0.0.1 6000") && m.contains("\"from\":\"peerB\"")), sentToA.toString());
			// an offer to an unknown peer reaches no one and gets no answer
			int toA = sentToA.size(), toB = sentToB.size();
			listener.handleP2P(a, (JSONObject) JSONValue.parse(String.format("{\"handleP2P\":\"peerA\",\"to\":\"nobody\",\"data\":{\"sdp\":{\"type\":\"offer\",\"sdp\":%s}}}", sdp)));
			listener.handleP2PCandidate(a, (JSONObject) JSONValue.parse("{\"handleP2PCandidate\":\"nobody\",\"data\":{\"candidate\":\"\"}}"));
			assertEquals(toA, sentToA.size(), sentToA.toString());
			assertEquals(toB, sentToB.size(), sentToB.toString());
		} finally {
			a.close();
			b.close();
		}
	}

}
