package com.veldano.io.rtp.transform.dtls;

import com.veldano.io.rtp.AbstractRTPConnector;
import com.veldano.io.rtp.transform.PacketTransformer;
import com.veldano.io.rtp.transform.srtp.SRTPCryptoContext;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.tls.DTLSClientProtocol;
import org.bouncycastle.tls.DTLSServerProtocol;
import org.bouncycastle.tls.DTLSTransport;
import org.bouncycastle.tls.DatagramTransport;
import org.bouncycastle.tls.SRTPProtectionProfile;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;
import org.jitsi.service.neomedia.RawPacket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the DTLS handshake over the connector of a media transport and then protects and unprotects
 * SRTP and SRTCP with the keys it exports. DTLS records pass through untouched.
 */
public class DtlsPacketTransformer implements PacketTransformer {

	private static final Logger log = LoggerFactory.getLogger(DtlsPacketTransformer.class);

	/**
	 * How long a send waits for the keys before it gives up on a packet.
	 */
	private static long readyWaitMs = 1500L;

	private final DtlsControlImpl control;

	/**
	 * DTLS records received and not yet read by the handshake.
	 */
	private final BlockingQueue<byte[]> dtlsQueue = new LinkedBlockingQueue<>(64);

	private final CountDownLatch readyLatch = new CountDownLatch(1);

	private volatile AbstractRTPConnector connector;

	private volatile SRTPCryptoContext forward;

	private volatile SRTPCryptoContext reverse;

	private volatile boolean closed;

	private Thread handshakeThread;

	DtlsPacketTransformer(DtlsControlImpl control) {
		this.control = control;
	}

	public static void setReadyWaitMs(long readyWaitMs) {
		DtlsPacketTransformer.readyWaitMs = readyWaitMs;
	}

	@Override
	public boolean isReady() {
		return forward != null;
	}

	void setConnector(AbstractRTPConnector connector) {
		this.connector = connector;
	}

	boolean hasConnector() {
		return connector != null;
	}

	/**
	 * Starts the handshake, as server when the setup is passive and as client otherwise (an
	 * actpass offerer that was answered passive), once.
	 */
	synchronized void start() {
		if (handshakeThread == null && !closed) {
			handshakeThread = new Thread(this::runHandshake, "DTLS@" + control.getSetup());
			handshakeThread.setDaemon(true);
			handshakeThread.start();
		}
	}

	/**
	 * Protects an RTP or RTCP packet.
	 *
	 * @return the packet to send, or null when nothing can be sent yet
	 */
	public RawPacket transform(byte[] buf, int off, int len) {
		int marker = buf[off] & 0xff;
		if (marker > 19 && marker < 64) {
			// a DTLS record of the handshake
			return new RawPacket(Arrays.copyOfRange(buf, off, off + len), 0, len);
		}
		if (!isReady()) {
			try {
				readyLatch.await(readyWaitMs, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		SRTPCryptoContext context = forward;
		if (context == null) {
			return null;
		}
		// room for the authentication tag and the SRTCP index
		RawPacket pkt = new RawPacket(Arrays.copyOfRange(buf, off, off + len + 14), 0, len);
		return control.isSrtpDisabled() || context.transform(pkt) ? pkt : null;
	}

	/**
	 * Unprotects an SRTP or SRTCP packet, or hands a DTLS record to the handshake.
	 *
	 * @return the packet, at offset 0, or null when there is none to hand on
	 */
	public RawPacket reverseTransform(byte[] buf, int off, int len) {
		int marker = buf[off] & 0xff;
		if (marker > 19 && marker < 64) {
			if (!dtlsQueue.offer(Arrays.copyOfRange(buf, off, off + len))) {
				log.debug("DTLS queue full, record dropped");
			}
			return null;
		}
		SRTPCryptoContext context = reverse;
		if (context == null) {
			return null;
		}
		RawPacket pkt = new RawPacket(Arrays.copyOfRange(buf, off, off + len), 0, len);
		return control.isSrtpDisabled() || context.reverseTransform(pkt) ? pkt : null;
	}

	private void runHandshake() {
		BcTlsCrypto crypto = new BcTlsCrypto(new SecureRandom());
		Transport transport = new Transport();
		try {
			DTLSTransport dtls;
			boolean client = control.getSetup() != DtlsControl.Setup.PASSIVE;
			log.debug("DTLS handshake as {}", client ? "client" : "server");
			DtlsPeer peer;
			if (client) {
				DtlsPeer.Client tlsClient = new DtlsPeer.Client(crypto, control);
				peer = tlsClient;
				dtls = new DTLSClientProtocol().connect(tlsClient, transport);
			} else {
				DtlsPeer.Server tlsServer = new DtlsPeer.Server(crypto, control);
				peer = tlsServer;
				DTLSServerProtocol protocol = new DTLSServerProtocol();
				protocol.setVerifyRequests(false);
				dtls = protocol.accept(tlsServer, transport);
			}
			makeContexts(peer.getKeyingMaterial(), peer.getSrtpProfile(), client);
			log.debug("DTLS handshake done, profile: {}", peer.getSrtpProfile());
			// keep reading, so that retransmitted flights of the peer are answered
			byte[] buf = new byte[transport.getReceiveLimit()];
			while (!closed) {
				dtls.receive(buf, 0, buf.length, 1000);
			}
		} catch (IOException e) {
			if (!closed) {
				log.warn("DTLS handshake failed", e);
			}
		}
	}

	private void makeContexts(byte[] material, int profile, boolean client) {
		int keyLength = 16;
		int saltLength = 14;
		byte[] clientKey = Arrays.copyOfRange(material, 0, keyLength);
		byte[] serverKey = Arrays.copyOfRange(material, keyLength, 2 * keyLength);
		byte[] clientSalt = Arrays.copyOfRange(material, 2 * keyLength, 2 * keyLength + saltLength);
		byte[] serverSalt = Arrays.copyOfRange(material, 2 * keyLength + saltLength, material.length);
		int tagLength = profile == SRTPProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_32 ? 4 : 10;
		reverse = new SRTPCryptoContext(false, client ? serverKey : clientKey, client ? serverSalt : clientSalt, tagLength);
		forward = new SRTPCryptoContext(true, client ? clientKey : serverKey, client ? clientSalt : serverSalt, tagLength);
		readyLatch.countDown();
	}

	/**
	 * Ends the handshake and drops the keys.
	 */
	synchronized void close() {
		closed = true;
		if (handshakeThread != null) {
			handshakeThread.interrupt();
		}
		if (forward != null) {
			forward.close();
			reverse.close();
		}
	}

	/**
	 * Carries DTLS records over the connector: sends through its output stream and receives what
	 * the receive thread hands to {@link #reverseTransform(byte[], int, int)}.
	 */
	private class Transport implements DatagramTransport {

		@Override
		public int getReceiveLimit() {
			return 1500;
		}

		@Override
		public int getSendLimit() {
			return 1200;
		}

		@Override
		public int receive(byte[] buf, int off, int len, int waitMillis) throws IOException {
			if (closed) {
				throw new IOException("closed");
			}
			try {
				byte[] record = dtlsQueue.poll(waitMillis, TimeUnit.MILLISECONDS);
				if (record == null) {
					return -1;
				}
				int n = Math.min(len, record.length);
				System.arraycopy(record, 0, buf, off, n);
				return n;
			} catch (InterruptedException e) {
				throw new IOException("interrupted", e);
			}
		}

		@Override
		public void send(byte[] buf, int off, int len) throws IOException {
			AbstractRTPConnector conn = connector;
			if (conn == null || closed) {
				throw new IOException("no connector");
			}
			conn.getDataOutputStream().write(buf, off, len);
		}

		@Override
		public void close() {
		}

	}

}
