/*
 * Checks ICE on RTCSourceStream against an ice4j Agent that plays the browser. The offer helper
 * gives the stream a Chrome offer carrying the peer's credentials, and hands the stream's
 * credentials back to the peer. The tests then pass candidates across in signalling text form, and
 * the connect helper runs the checks on both agents. RTP that the peer then sends, over UDP or
 * over a TCP connection it opens, must come out of an NIOStreamConnector built on the selected
 * pair's local candidate. A third test reads remote ICE credentials and the DTLS setup from
 * session or media level.
 */
package com.veldano.webrtc.stream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldano.io.NIOStreamConnector;
import com.veldano.io.StreamConnector;
import com.veldano.io.rtp.transform.dtls.DtlsControl;
import com.veldano.media.rtp.RTPCodec;
import com.veldano.media.sdp.SDPFactory;
import com.veldano.media.sdp.SDPUserAgent;
import com.veldano.media.sdp.SessionDescription;
import com.veldano.webrtc.RTCConnection;
import com.veldano.webrtc.plugin.WebRTCPluginTest;
import com.veldano.webrtc.util.CandidateParser;

import java.net.DatagramPacket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.ice4j.Transport;
import org.ice4j.TransportAddress;
import org.ice4j.ice.Agent;
import org.ice4j.ice.CandidateTcpType;
import org.ice4j.ice.Component;
import org.ice4j.ice.IceMediaStream;
import org.ice4j.ice.LocalCandidate;
import org.ice4j.ice.RemoteCandidate;
import org.ice4j.ice.TcpHostCandidate;
import org.ice4j.socket.IceTcpSocketWrapper;
import org.ice4j.socket.MultiplexingSocket;
import org.ice4j.socket.StunDatagramPacketFilter;
import org.ice4j.stack.RawMessage;
import org.junit.jupiter.api.Test;
import org.red5.server.api.scope.IScope;

class RTCStreamTest {

	@Test
	void iceConnectsAPeerThroughTheStreamsOwnSetup() throws Exception {
		IScope app = WebRTCPluginTest.startPlugin();
		// the peer plays the browser: it offers and controls ICE
		Agent peer = new Agent();
		// As the browser that offers, the peer takes the controlling role, which in ICE is the
		// side that nominates the pair.
		peer.setControlling(true);
		IceMediaStream peerStream = peer.createMediaStream("0");
		Component peerComponent = peer.createComponent(peerStream, 0, 0, 0);
		RTCSourceStream stream = offer(app, peer, peerStream, Transport.UDP, "ice1");
		try {
			// the candidates travel as the signalling carries them
			for (String candidate : stream.getLocalCandidates()) {
				// Each local candidate string carries a prefix up to '@' that is cut off before
				// parsing; with no '@', indexOf gives -1 and the whole string is parsed.
				CandidateParser.parseRemoteCandidates(peerStream, candidate.substring(candidate.indexOf('@') + 1)).forEach(peerComponent::addRemoteCandidate);
			}
			for (LocalCandidate candidate : peerComponent.getLocalCandidates()) {
				stream.setRemoteCandidates(0, candidate.toString());
			}
			connect(peer, stream);
			// the connector of the selected pair receives what the peer sends
			StreamConnector connector = new NIOStreamConnector(stream.agent.getStream(RTPCodec.MEDIA_0).getComponent(Component.RTP).getSelectedPair().getLocalCandidate());
			// A first byte of 0x80 marks RTP version 2, which keeps the packet apart from STUN on
			// the same socket; 111 is the payload type the offer gives opus.
			byte[] data = { (byte) 0x80, 111, 0, 1 };
			peerComponent.getSocketWrapper().send(new DatagramPacket(data, data.length, peerComponent.getSelectedPair().getRemoteCandidate().getTransportAddress()));
			// poll gives null after five seconds, so a packet that never arrives fails the test
			// with an exception instead of hanging it.
			assertArrayEquals(data, connector.getIncomingMessageQueue().poll(5, TimeUnit.SECONDS).getBytes());
		} finally {
			stream.stop();
			peer.free();
		}
	}

	@Test
	void iceOverTcpCarriesRtpThroughTheStreamsConnector() throws Exception {
		IScope app = WebRTCPluginTest.startPlugin();
		// the peer plays a browser on TCP: it connects to the stream's passive candidate and controls ICE
		Agent peer = new Agent();
		peer.setControlling(true);
		peer.setUseDynamicPorts(false);
		IceMediaStream peerStream = peer.createMediaStream("0");
		Component peerComponent = peer.createComponent(peerStream, 0, 0, 0);
		RTCSourceStream stream = offer(app, peer, peerStream, Transport.TCP, "ice2");
		try {
			String candidate = stream.getLocalCandidates().stream().filter(c -> c.contains(" typ host")).findFirst().get();
			// A passive candidate waits for connections, so the peer has to open the TCP
			// connection itself below.
			assertTrue(candidate.endsWith("tcptype passive"), candidate);
			RemoteCandidate remote = CandidateParser.parseRemoteCandidates(peerStream, candidate.substring(candidate.indexOf('@') + 1)).get(0);
			peerComponent.addRemoteCandidate(remote);
			// the active end, wired as ice4j's TcpHarvester wires a connection it accepts
			MultiplexingSocket socket = new MultiplexingSocket(new Socket(remote.getTransportAddress().getAddress(), remote.getTransportAddress().getPort()));
			IceTcpSocketWrapper wrapper = new IceTcpSocketWrapper(socket);
			TcpHostCandidate local = new TcpHostCandidate(new TransportAddress(socket.getLocalAddress(), socket.getLocalPort(), Transport.TCP), peerComponent);
			local.setTcpType(CandidateTcpType.ACTIVE);
			local.addSocket(wrapper);
			peerComponent.addLocalCandidate(local);
			// A STUN-filtered view of the connection goes to the peer's STUN stack, so
			// connectivity-check traffic arriving on it reaches the peer's checks.
			peer.getStunStack().addSocket(new IceTcpSocketWrapper(socket.getSocket(new StunDatagramPacketFilter())));
			// The stream learns the peer's candidate as signalling text; the suffix carries its
			// active TCP type.
			stream.setRemoteCandidates(0, local + " tcptype active");
			connect(peer, stream);
			// RTP framed on the TCP connection reaches the connector of the selected pair, and its socket answers on it
			StreamConnector connector = new NIOStreamConnector(stream.agent.getStream(RTPCodec.MEDIA_0).getComponent(Component.RTP).getSelectedPair().getLocalCandidate());
			byte[] data = { (byte) 0x80, 111, 0, 1 };
			// No address is given: the TCP connection fixes the destination, and the wrapper
			// frames the packet on it.
			wrapper.send(new DatagramPacket(data, data.length));
			RawMessage message = connector.getIncomingMessageQueue().poll(5, TimeUnit.SECONDS);
			assertArrayEquals(data, message.getBytes());
			// The reply goes back through the connector's socket to the address the received
			// message came from, which tests the return path over the same connection.
			connector.getSocket().send(new DatagramPacket(data, data.length, message.getRemoteAddress()));
			DatagramPacket back = new DatagramPacket(new byte[1500], 1500);
			socket.setSoTimeout(5000);
			wrapper.receive(back);
			assertArrayEquals(data, Arrays.copyOf(back.getData(), back.getLength()));
		} finally {
			stream.stop();
			peer.free();
		}
	}

	@Test
	void remoteIcePropertiesComeFromEachMediaLineOrTheSession() throws Exception {
		IScope app = WebRTCPluginTest.startPlugin();
		RTCConnection conn = new RTCConnection();
		conn.setTransport(Transport.UDP);
		conn.doInit("publisher", app, new Object[0]);
		String offer = new String(Files.readAllBytes(Paths.get("src/test/resources/sdp/chrome-offer.sdp")), StandardCharsets.UTF_8);
		// String.replace removes these lines everywhere they occur and puts one copy after the t=
		// line, so in this offer the credentials stand at session level only.
		String credentials = "a=ice-ufrag:0T64\r\na=ice-pwd:PF7LsDAYSj06S1he1xSXJbI9\r\n";
		// the ICE credentials stand at the session level only
		RTCSourceStream stream = new RTCSourceStream(app, "ice3");
		stream.setConnection(conn);
		stream.setOffer(SDPFactory.createSessionDescription(offer.replace(credentials, "").replace("t=0 0\r\n", "t=0 0\r\n" + credentials)));
		// unbundled, the video line's ICE stream takes the video line's DTLS setup
		RTCSourceStream unbundled = new RTCSourceStream(app, "ice4");
		unbundled.setConnection(conn);
		// With an empty local description and no init, the unbundled stream's setup is run step by
		// step: DTLS controls first, then ICE, then the remote properties of the unchanged offer.
		unbundled.localSdp = new SessionDescription();
		try {
			stream.init(SDPUserAgent.chrome);
			assertEquals("0T64", stream.agent.getStream(RTPCodec.MEDIA_0).getRemoteUfrag());
			unbundled.setupDTLS();
			unbundled.setupICE(false);
			unbundled.setRemoteProperties(SDPFactory.createSessionDescription(offer));
			assertEquals(DtlsControl.Setup.PASSIVE, unbundled.controls.get("video").getSetup());
		} finally {
			stream.stop();
			unbundled.stop();
		}
	}

	/**
	 * Gives a publisher stream of a connection on the transport the peer's offer (a Chrome offer
	 * with the peer's credentials), and the peer the stream's credentials.
	 */
	private static RTCSourceStream offer(IScope app, Agent peer, IceMediaStream peerStream, Transport transport, String name) throws Exception {
		RTCConnection conn = new RTCConnection();
		conn.setTransport(transport);
		conn.doInit("publisher", app, new Object[0]);
		RTCSourceStream stream = new RTCSourceStream(app, name);
		stream.setConnection(conn);
		String offer = new String(Files.readAllBytes(Paths.get("src/test/resources/sdp/chrome-offer.sdp")), StandardCharsets.UTF_8);
		// Replacing the file's ufrag and password with the peer's own makes the stream check the
		// peer's real credentials; replace hits every occurrence.
		stream.setOffer(SDPFactory.createSessionDescription(offer.replace("0T64", peer.getLocalUfrag()).replace("PF7LsDAYSj06S1he1xSXJbI9", peer.getLocalPassword())));
		stream.init(SDPUserAgent.chrome);
		// The stream's credentials go to the peer as an answer would carry them, before any
		// candidate is passed.
		peerStream.setRemoteUfrag(stream.agent.getLocalUfrag());
		peerStream.setRemotePassword(stream.agent.getLocalPassword());
		return stream;
	}

	/**
	 * Starts ICE on both sides and waits until the stream has completed it.
	 */
	private static void connect(Agent peer, RTCSourceStream stream) throws Exception {
		peer.startConnectivityEstablishment();
		stream.agent.startConnectivityEstablishment();
		// At most 100 waits of 100 ms, about ten seconds; the assertion after the loop fails if
		// ICE has not completed by then.
		for (int i = 0; i < 100 && !stream.isTrickleComplete(); i++) {
			Thread.sleep(100);
		}
		assertTrue(stream.isTrickleComplete());
	}

}
