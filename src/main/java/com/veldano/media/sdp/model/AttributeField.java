package com.veldano.media.sdp.model;

/**
 * An SDP a= line: a name and, unless it is a flag such as a=rtcp-mux, a value.
 */
public class AttributeField {

	private final AttributeKey key;

	private final String name;

	private final String value;

	/**
	 * @param key
	 * @param value null for a flag attribute
	 */
	public AttributeField(AttributeKey key, String value) {
		this.key = key;
		this.name = key.getSdpName();
		this.value = value;
	}

	/**
	 * An attribute that has no key, kept as read, for example a=extmap or a=group.
	 * 
	 * @param name
	 * @param value null for a flag attribute
	 */
	public AttributeField(String name, String value) {
		this.key = AttributeKey.fromSdpName(name);
		this.name = name;
		this.value = value;
	}

	public AttributeKey getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Parses the text after "a=".
	 * 
	 * @param text
	 * @return attribute
	 */
	public static AttributeField parse(String text) {
		int colon = text.indexOf(':');
		return colon < 0 ? new AttributeField(text, null) : new AttributeField(text.substring(0, colon), text.substring(colon + 1));
	}

	/**
	 * @return the SDP line without its line end
	 */
	@Override
	public String toString() {
		return value == null ? "a=" + name : "a=" + name + ':' + value;
	}

}
