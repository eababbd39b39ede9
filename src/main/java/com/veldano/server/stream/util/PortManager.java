package com.veldano.server.stream.util;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reserves the UDP ports of RTP sessions. Reserved ports come from a fixed range; free system
 * ports are reserved too until they are cleared.
 */
public class PortManager {

	private static Logger log = LoggerFactory.getLogger(PortManager.class);

	/** The RTP port range: the dynamic ports. */
	public static final int RTP_PORT_MIN = 49152;

	public static final int RTP_PORT_MAX = 65535;

	private static final Set<Integer> reserved = ConcurrentHashMap.newKeySet();

	private static volatile boolean checkPortAvailability = true;

	/**
	 * Reserves the lowest port of the range that is not reserved and, while the availability
	 * check is on, that no socket of this machine holds.
	 *
	 * @return the port, or -1 when none is left
	 */
	public static synchronized int getRTPServerPort() {
		for (int port = RTP_PORT_MIN; port <= RTP_PORT_MAX; port++) {
			if (!reserved.contains(port) && (!checkPortAvailability || isAvailable(port))) {
				reserved.add(port);
				return port;
			}
		}
		log.warn("No RTP port is free in {}-{}", RTP_PORT_MIN, RTP_PORT_MAX);
		return -1;
	}

	/**
	 * Reserves a port that the system finds free.
	 */
	public static synchronized int findFreeUdpPort() throws SocketException {
		try (DatagramSocket socket = new DatagramSocket(0)) {
			int port = socket.getLocalPort();
			reserved.add(port);
			return port;
		}
	}

	public static void clearRTPServerPort(int port) {
		reserved.remove(port);
	}

	public static void setCheckPortAvailability(boolean check) {
		checkPortAvailability = check;
	}

	private static boolean isAvailable(int port) {
		try (DatagramSocket socket = new DatagramSocket(port)) {
			return true;
		} catch (SocketException e) {
			log.debug("Port {} is in use", port);
			return false;
		}
	}

}
