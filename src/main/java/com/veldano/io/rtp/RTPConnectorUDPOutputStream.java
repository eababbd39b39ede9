package com.veldano.io.rtp;

import com.veldano.io.StreamConnector;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;

import org.ice4j.socket.IceSocketWrapper;
import org.jitsi.service.neomedia.RawPacket;

/**
 * UDP connector output stream.
 *
 */
public class RTPConnectorUDPOutputStream extends RTPConnectorOutputStream {

	/**
	 * The wrapped socket (E.g ice4j socket).
	 */
	private final IceSocketWrapper socket;

	/**
	 * Creates <code>RTPConnectorUDPOutputStream</code> using given <tt>connector</tt>
	 * as a packet sender.
	 *
	 * @param connector the <tt>StreamConnector</tt>, through which RTP packets will be sent
	 */
	public RTPConnectorUDPOutputStream(StreamConnector connector) {
		// get the channels socket, if any
		socket = connector.getSocket();
	}

	/**
	 * Sends buffer to the target using sender socket see the constructor we've
	 * used to create this <code>RTPConnectorUDPOutputSteam</code>.
	 *
	 * @param buffer data that will be sent
	 * @param target target
	 * @return length of buffer that was sent
	 * @throws IOException
	 */
	@Override
	protected int sendToTarget(RawPacket buffer, InetSocketAddress target) throws IOException {
		// send the data
		socket.send(new DatagramPacket(buffer.getBuffer(), buffer.getOffset(), buffer.getLength(), target));
		// assume all were sent
		return buffer.getLength() - buffer.getPaddingSize();
	}

}
