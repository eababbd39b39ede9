/*
 * Runs a DTLS-SRTP handshake between two controls, each Side owning a loopback UDP socket and a
 * connector whose receive path ends in packetReceived. Both sides must be connected, each with the
 * other's fingerprint, before waitReady polls both RTP transformers. The first test then sends RTP
 * and RTCP each way, counts BYE callbacks and feeds a tampered protected packet to the receiver;
 * the second gives the client a wrong fingerprint and expects neither side ready.
 */
package com.veldano.io.rtp.transform.dtls;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldano.io.rtcp.RTCPFBPacket;
import com.veldano.io.rtcp.RTCPPacket;
import com.veldano.io.rtp.AbstractRTPConnector;
import com.veldano.io.rtp.transform.RTPTransformUDPConnector;
import com.veldano.io.rtp.transform.srtp.SrtpControl;
import com.veldano.jmfext.procesor.IProRTPInputProcessor;
import com.veldano.webrtc.RTCConnection;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.jitsi.impl.neomedia.BundleMediaStreamImplTest.Loopback;
import org.jitsi.service.neomedia.RawPacket;
import org.junit.jupiter.api.Test;

/**
 * A DTLS-SRTP handshake between a client and a server control over loopback UDP, through the RTP
 * connectors and their transform chain.
 */
class DtlsControlImplTest {

	/**
	 * One side: a loopback UDP socket, with a connector whose receive thread hands packets here.
	 */
	static class Side extends Loopback implements IProRTPInputProcessor {

		final BlockingQueue<RawPacket> received = new LinkedBlockingQueue<>();

		final DtlsControlImpl control;

		final AbstractRTPConnector connector;

		/**
		 * Counts onBye calls from the connection, so a test can tell which compound packets
		 * carried a BYE.
		 */
		final AtomicInteger byes = new AtomicInteger();

		Side(DtlsControlImpl control, DtlsControl.Setup setup) throws Exception {
			this.control = control;
			control.setSetup(setup);
			connector = new RTPTransformUDPConnector(this, this, new RTCConnection() {
				@Override
				public void onBye() {
					byes.incrementAndGet();
				}
			});
			control.setConnector(connector);
		}

		void connect(Side peer, String remoteFingerprint) throws Exception {
			// Key "sha-256" names the hash of the peer's fingerprint; the second test shows a
			// fingerprint that does not match the peer's certificate keeps the handshake from
			// completing.
			control.setRemoteFingerprints(Collections.singletonMap("sha-256", remoteFingerprint));
			connector.getDataOutputStream().addTarget((InetSocketAddress) peer.socket.getLocalSocketAddress());
			// The input stream is requested only for its effect; the returned stream is not kept.
			connector.getDataInputStream();
			control.start();
		}

		@Override
		public void packetReceived(RawPacket packet) {
			received.add(packet);
		}

		@Override
		public SrtpControl getSrtpControl() {
			return control;
		}

	}

	private static byte[] rtp(int seq, int ssrc) {
		// 12-byte RTP header plus 20 payload bytes filled with seq: 0x80 is version 2, 96 the
		// payload type with marker clear, and seq and ssrc fill only the low byte of their fields.
		byte[] pkt = new byte[12 + 20];
		pkt[0] = (byte) 0x80;
		pkt[1] = 96;
		pkt[3] = (byte) seq;
		pkt[11] = (byte) ssrc;
		Arrays.fill(pkt, 12, pkt.length, (byte) seq);
		return pkt;
	}

	private static boolean waitReady(DtlsControlImpl... controls) throws InterruptedException {
		// 100 polls 100 ms apart give both transformers about ten seconds to finish.
		for (int i = 0; i < 100; i++) {
			if (Arrays.stream(controls).allMatch(c -> c.getRTPTransformer().isReady())) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	@Test
	void handshakeThenBothSidesProtectAndUnprotect() throws Exception {
		DtlsControlImpl serverControl = new DtlsControlImpl(false);
		Side server = new Side(serverControl, DtlsControl.Setup.PASSIVE);
		// The ACTIVE side opens the DTLS handshake and the PASSIVE side answers it, as with the
		// SDP setup attribute.
		Side client = new Side(new DtlsControlImpl(serverControl), DtlsControl.Setup.ACTIVE);
		server.connect(client, client.control.getLocalFingerprint());
		client.connect(server, server.control.getLocalFingerprint());
		assertTrue(waitReady(server.control, client.control));

		byte[] up = rtp(1, 5);
		client.connector.getDataOutputStream().write(up, 0, up.length);
		RawPacket got = server.received.poll(5, TimeUnit.SECONDS);
		assertNotNull(got);
		assertArrayEquals(up, Arrays.copyOfRange(got.getBuffer(), got.getOffset(), got.getOffset() + got.getLength()));

		byte[] down = rtp(2, 6);
		server.connector.getDataOutputStream().write(down, 0, down.length);
		got = client.received.poll(5, TimeUnit.SECONDS);
		assertNotNull(got);
		assertArrayEquals(down, Arrays.copyOfRange(got.getBuffer(), got.getOffset(), got.getOffset() + got.getLength()));

		// RTCP takes the SRTCP path
		byte[] pli = new RTCPFBPacket(RTCPPacket.PSFB, RTCPFBPacket.PLI, 6, 5, null).toBytes();
		server.connector.getDataOutputStream().write(pli, 0, pli.length);
		got = client.received.poll(5, TimeUnit.SECONDS);
		assertNotNull(got);
		assertArrayEquals(pli, Arrays.copyOfRange(got.getBuffer(), got.getOffset(), got.getOffset() + got.getLength()));
		// The PLI alone must not reach the client as a BYE.
		assertEquals(0, client.byes.get());
		// a bye after a receiver report in one compound packet reaches the connection
		byte[] rrBye = { (byte) 0x80, (byte) 201, 0, 1, 0, 0, 0, 5, (byte) 0x81, (byte) 203, 0, 1, 0, 0, 0, 5 };
		// An RR with no blocks (count 0, length 1, 8 bytes) followed by a BYE for SSRC 5, so the
		// server's connection sees exactly one BYE.
		client.connector.getDataOutputStream().write(rrBye, 0, rrBye.length);
		assertNotNull(server.received.poll(5, TimeUnit.SECONDS));
		assertEquals(1, server.byes.get());

		// a protected packet altered on the way fails authentication
		DtlsPacketTransformer sender = (DtlsPacketTransformer) client.control.getRTPTransformer();
		// Protects packet 3 directly, outside the connector, so the altered bytes go straight to
		// the receiver's transformer.
		RawPacket wire = sender.transform(rtp(3, 5), 0, 32);
		// Byte 20 lies in the payload, bytes 12 to 31, so one flipped bit leaves the header intact
		// and only authentication can catch it.
		wire.getBuffer()[20] ^= 1;
		DtlsPacketTransformer receiver = (DtlsPacketTransformer) server.control.getRTPTransformer();
		assertTrue(receiver.reverseTransform(wire.getBuffer(), wire.getOffset(), wire.getLength()) == null);
	}

	@Test
	void wrongRemoteFingerprintFailsTheHandshake() throws Exception {
		DtlsControlImpl serverControl = new DtlsControlImpl(false);
		Side server = new Side(serverControl, DtlsControl.Setup.PASSIVE);
		Side client = new Side(new DtlsControlImpl(false), DtlsControl.Setup.ACTIVE);
		server.connect(client, client.control.getLocalFingerprint());
		// the client expects a certificate other than the server's
		client.connect(server, client.control.getLocalFingerprint());
		// A fixed wait, since waitReady would poll ten seconds for a state that is expected never
		// to come.
		Thread.sleep(3000);
		assertFalse(client.control.getRTPTransformer().isReady());
		assertFalse(server.control.getRTPTransformer().isReady());
	}

}
