package com.veldano.io.rtp;

import com.veldano.io.StreamConnector;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;

import org.ice4j.socket.IceSocketWrapper;
import org.jitsi.service.neomedia.RawPacket;

/**
 * TCP connector output stream.
 *
 */
public class RTPConnectorTCPOutputStream extends RTPConnectorOutputStream {

    /**
     * The wrapped socket (E.g ice4j socket).
     */
    private final IceSocketWrapper socket;

    /**
     * Creates <code>RTPConnectorTCPOutputStream</code> using given <tt>connector</tt>
     * as a packet sender.
     *
     * @param connector the <tt>StreamConnector</tt>, through which RTP packets will be sent
     */
    public RTPConnectorTCPOutputStream(StreamConnector connector) {
        // get the channels socket, if any
        socket = connector.getSocket();
    }

    /**
     * Sends buffer to the target using sender socket see the constructor we've
     * used to create this <code>RTPConnectorTCPOutputSteam</code>.
     *
     * @param packet data that will be sent
     * @param target where the packet will be sent
     * @return length of buffer that was sent
     * @throws IOException
     */
    @Override
    protected int sendToTarget(RawPacket packet, InetSocketAddress target) throws IOException {
        // send the data
        socket.send(new DatagramPacket(packet.getBuffer(), packet.getOffset(), packet.getLength(), target));
        // assume all were sent
        return packet.getLength() - packet.getPaddingSize();
    }
}
