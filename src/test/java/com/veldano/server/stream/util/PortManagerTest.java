/*
 * Checks RTP port reservation, which keeps static state: a handed-out port stays reserved until
 * cleared, and with the availability check on, a bound port is skipped. Each test clears what it
 * takes, leaving the range free.
 */
package com.veldano.server.stream.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class PortManagerTest {

	@AfterEach
	public void checkOn() {
		// The second test turns the check off; restoring it keeps that setting from reaching later
		// tests.
		PortManager.setCheckPortAvailability(true);
	}

	@Test
	public void reservedPortsAreNotHandedOutTwiceUntilCleared() throws Exception {
		int first = PortManager.getRTPServerPort();
		int second = PortManager.getRTPServerPort();
		assertTrue(first >= PortManager.RTP_PORT_MIN && first <= PortManager.RTP_PORT_MAX);
		assertNotEquals(first, second);
		PortManager.clearRTPServerPort(first);
		// Clearing frees the port at once, so the next request gets it back.
		assertEquals(first, PortManager.getRTPServerPort());
		PortManager.clearRTPServerPort(first);
		PortManager.clearRTPServerPort(second);
	}

	@Test
	public void availabilityCheckSkipsPortsInUse() throws Exception {
		int port = PortManager.getRTPServerPort();
		PortManager.clearRTPServerPort(port);
		// Holds the freed port over UDP, so only the availability check stands between it and the
		// next request.
		try (DatagramSocket holder = new DatagramSocket(port)) {
			int other = PortManager.getRTPServerPort();
			assertNotEquals(port, other);
			PortManager.clearRTPServerPort(other);
			// WebRTCPlugin turns the check off with check.port.availability=false
			// (ports below it may be held by other processes, so take them until it comes)
			PortManager.setCheckPortAvailability(false);
			List<Integer> taken = new ArrayList<>();
			int next;
			do {
				next = PortManager.getRTPServerPort();
				taken.add(next);
			} while (next < port);
			assertEquals(port, next);
			taken.forEach(PortManager::clearRTPServerPort);
		}
	}

}
