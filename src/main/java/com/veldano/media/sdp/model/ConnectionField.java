package com.veldano.media.sdp.model;

/**
 * An SDP c= line for the Internet network type.
 */
public class ConnectionField {

	private final String address;

	/**
	 * @param address IPv4 or IPv6 address, for example 0.0.0.0
	 */
	public ConnectionField(String address) {
		this.address = address;
	}

	/**
	 * Parses the text after "c=", for example "IN IP4 0.0.0.0".
	 * 
	 * @param text
	 * @return connection
	 */
	public static ConnectionField parse(String text) {
		String[] parts = text.trim().split(" ");
		return new ConnectionField(parts[parts.length - 1]);
	}

	@Override
	public String toString() {
		return String.format("c=IN %s %s", address.indexOf(':') < 0 ? "IP4" : "IP6", address);
	}

}
