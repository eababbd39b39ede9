package com.veldano.server.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's local and public IPv4 addresses: the forced ones when set, else found on this
 * machine's network interfaces.
 */
public class NetworkManager {

	private static Logger log = LoggerFactory.getLogger(NetworkManager.class);

	private static volatile String serverLocalIp;

	private static volatile String serverIp;

	/**
	 * Forces the local address; null goes back to the discovered one.
	 */
	public static void setServerLocalIp(String ip) {
		serverLocalIp = ip;
	}

	/**
	 * Forces the public address; null goes back to the discovered one.
	 */
	public static void setServerIp(String ip) {
		serverIp = ip;
	}

	/**
	 * @return the forced local address, else the first site-local address of an interface that is
	 *         up, else its first address, else the loopback address
	 */
	public static String getLocalAddress() {
		if (serverLocalIp != null) {
			return serverLocalIp;
		}
		List<InetAddress> addresses = interfaceAddresses();
		for (InetAddress address : addresses) {
			if (address.isSiteLocalAddress()) {
				return address.getHostAddress();
			}
		}
		return addresses.isEmpty() ? InetAddress.getLoopbackAddress().getHostAddress() : addresses.get(0).getHostAddress();
	}

	/**
	 * @return the forced public address, else the first global address of an interface that is
	 *         up, else the local address
	 */
	public static String getPublicAddress() {
		if (serverIp != null) {
			return serverIp;
		}
		for (InetAddress address : interfaceAddresses()) {
			if (!address.isSiteLocalAddress() && !address.isLinkLocalAddress()) {
				return address.getHostAddress();
			}
		}
		return getLocalAddress();
	}

	/**
	 * @return the IPv4 addresses of the interfaces that are up, loopback left out
	 */
	private static List<InetAddress> interfaceAddresses() {
		List<InetAddress> addresses = new ArrayList<>();
		try {
			for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (iface.isUp() && !iface.isLoopback()) {
					for (InetAddress address : Collections.list(iface.getInetAddresses())) {
						if (address instanceof Inet4Address) {
							addresses.add(address);
						}
					}
				}
			}
		} catch (SocketException e) {
			log.warn("Network interfaces could not be read", e);
		}
		return addresses;
	}

}
