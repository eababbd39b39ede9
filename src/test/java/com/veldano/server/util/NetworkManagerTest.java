/*
 * Checks that forced server addresses override discovery and that discovered ones resolve to this
 * machine.
 */
package com.veldano.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.NetworkInterface;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class NetworkManagerTest {

	@AfterEach
	public void unforce() {
		// Both setters are static, so null clears the forced values before the next test.
		NetworkManager.setServerLocalIp(null);
		NetworkManager.setServerIp(null);
	}

	@Test
	public void forcedAddressesWinOverDiscovered() {
		NetworkManager.setServerLocalIp("127.0.0.2");
		NetworkManager.setServerIp("127.0.0.3");
		assertEquals("127.0.0.2", NetworkManager.getLocalAddress());
		assertEquals("127.0.0.3", NetworkManager.getPublicAddress());
	}

	@Test
	public void discoveredAddressesBelongToThisMachine() throws Exception {
		for (String address : new String[] { NetworkManager.getLocalAddress(), NetworkManager.getPublicAddress() }) {
			InetAddress inet = InetAddress.getByName(address);
			// An address counts as local if it is loopback or some local interface carries it;
			// getByInetAddress gives null otherwise.
			assertTrue(inet.isLoopbackAddress() || NetworkInterface.getByInetAddress(inet) != null, address);
		}
	}

}
