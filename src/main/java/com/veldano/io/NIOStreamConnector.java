/*
 * Wraps the socket of an ICE component as a StreamConnector. The constructor takes the socket,
 * protocol and name from the local candidate and starts a reader thread. That thread receives
 * packets until the component's UDP socket is closed or a receive fails. It copies each packet
 * into a RawMessage from the sender to the local UDP address and adds it to the queue that
 * consumers get from getIncomingMessageQueue, while sending goes through getSocket.
 */
package com.veldano.io;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedTransferQueue;

import org.ice4j.Transport;
import org.ice4j.TransportAddress;
import org.ice4j.ice.LocalCandidate;
import org.ice4j.socket.IceSocketWrapper;
import org.ice4j.stack.RawMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A <tt>StreamConnector</tt> over the socket of the ICE component that a selected pair's local
 * candidate belongs to. A daemon thread reads the media that arrives on it (STUN is kept by ice4j)
 * into the queue of incoming messages, until the socket is closed with the agent.
 */
public class NIOStreamConnector implements StreamConnector {

	private static final Logger log = LoggerFactory.getLogger(NIOStreamConnector.class);

	private final IceSocketWrapper socket;

	private final LinkedTransferQueue<RawMessage> incomingMessageQueue = new LinkedTransferQueue<>();

	private final Protocol protocol;

	private volatile String name;

	public NIOStreamConnector(LocalCandidate candidate) {
		socket = candidate.getParentComponent().getSocketWrapper();
		// Every transport other than TCP is treated as UDP.
		protocol = candidate.getTransport() == Transport.TCP ? Protocol.TCP : Protocol.UDP;
		name = candidate.toShortString();
		// The thread keeps the name the connector has now; a later setName does not rename it.
		Thread reader = new Thread(this::read, "NIORecv@" + name);
		// As a daemon, the reader does not keep the JVM running.
		reader.setDaemon(true);
		reader.start();
	}

	private void read() {
		DatagramSocket udp = socket.getUDPSocket();
		// The local address is worked out once and is always tagged UDP, whatever the candidate's
		// transport.
		TransportAddress local = new TransportAddress(udp.getLocalAddress(), udp.getLocalPort(), Transport.UDP);
		// One buffer is reused for every receive, which is why each packet is copied out below.
		byte[] buf = new byte[1500];
		while (!udp.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(packet);
			} catch (IOException e) {
				log.debug("Receive ended on {}: {}", name, e.toString());
				break;
			}
			// Copying only offset to offset plus length keeps the next receive from overwriting a
			// queued message.
			byte[] data = Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength());
			TransportAddress remote = new TransportAddress(packet.getAddress(), packet.getPort(), protocol == Protocol.TCP ? Transport.TCP : Transport.UDP);
			incomingMessageQueue.add(RawMessage.build(data, data.length, remote, local));
		}
	}

	@Override
	public IceSocketWrapper getSocket() {
		return socket;
	}

	@Override
	public BlockingQueue<RawMessage> getIncomingMessageQueue() {
		return incomingMessageQueue;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Protocol getProtocol() {
		return protocol;
	}

	@Override
	public String toString() {
		return "NIOStreamConnector [name=" + name + ", protocol=" + protocol + ", socket=" + socket.getLocalSocketAddress() + "]";
	}

}
