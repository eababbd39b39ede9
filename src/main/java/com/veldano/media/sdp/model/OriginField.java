package com.veldano.media.sdp.model;

/**
 * An SDP o= line for the Internet network type.
 */
public class OriginField {

	private final String username;

	private final String sessionId;

	private final long sessionVersion;

	private final String address;

	public OriginField(String username, String sessionId, long sessionVersion, String address) {
		this.username = username;
		this.sessionId = sessionId;
		this.sessionVersion = sessionVersion;
		this.address = address;
	}

	public String getUsername() {
		return username;
	}

	/**
	 * Parses the text after "o=", for example "- 4611731400430051336 2 IN IP4 127.0.0.1".
	 * 
	 * @param text
	 * @return origin
	 */
	public static OriginField parse(String text) {
		String[] parts = text.trim().split(" ");
		return new OriginField(parts[0], parts[1], Long.parseLong(parts[2]), parts[5]);
	}

	@Override
	public String toString() {
		return String.format("o=%s %s %d IN %s %s", username, sessionId, sessionVersion, address.indexOf(':') < 0 ? "IP4" : "IP6", address);
	}

}
