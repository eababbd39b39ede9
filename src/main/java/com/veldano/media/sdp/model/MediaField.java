package com.veldano.media.sdp.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An SDP media section: the m= line, its c= line, other lines kept as read (such as b=) and its
 * attributes, written in that order.
 */
public class MediaField {

	/**
	 * The transport of WebRTC media: RTP over DTLS-SRTP with RTCP feedback.
	 */
	public static final String PROTOCOL_UDP = "UDP/TLS/RTP/SAVPF";

	private final MediaType mediaType;

	private final int port;

	private final String protocol;

	private final int portCount;

	/**
	 * Media formats as written in the m= line; RTP payload types for RTP media
	 */
	private final List<String> formats = new ArrayList<>();

	private ConnectionField connection;

	private final List<String> lines = new ArrayList<>();

	private final List<AttributeField> attributes = new ArrayList<>();

	/**
	 * @param mediaType
	 * @param port
	 * @param protocol for example PROTOCOL_UDP
	 * @param portCount number of ports, written only when above 1
	 */
	public MediaField(MediaType mediaType, int port, String protocol, int portCount) {
		this.mediaType = mediaType;
		this.port = port;
		this.protocol = protocol;
		this.portCount = portCount;
	}

	/**
	 * Parses the text after "m=", for example "audio 9 UDP/TLS/RTP/SAVPF 111 0".
	 * 
	 * @param text
	 * @return media section without attributes
	 */
	public static MediaField parse(String text) {
		String[] parts = text.trim().split(" +");
		String[] ports = parts[1].split("/");
		MediaField field = new MediaField(MediaType.valueOf(parts[0]), Integer.parseInt(ports[0]), parts[2], ports.length > 1 ? Integer.parseInt(ports[1]) : 1);
		for (int i = 3; i < parts.length; i++) {
			field.formats.add(parts[i]);
		}
		return field;
	}

	public MediaType getMediaType() {
		return mediaType;
	}

	public void setFormats(int[] payloadTypes) {
		formats.clear();
		for (int payloadType : payloadTypes) {
			formats.add(String.valueOf(payloadType));
		}
	}

	/**
	 * @return the numeric formats, in m= line order
	 */
	public int[] getFormats() {
		return formats.stream().filter(format -> format.matches("\\d+")).mapToInt(Integer::parseInt).toArray();
	}

	public void setConnection(ConnectionField connection) {
		this.connection = connection;
	}

	/**
	 * Keeps a line of another type than m=, c= and a= (for example b=AS:500), as read.
	 * 
	 * @param line
	 */
	public void addLine(String line) {
		lines.add(line);
	}

	public void addAttributeField(AttributeField attribute) {
		attributes.add(attribute);
	}

	/**
	 * @param key
	 * @return the first attribute with the key, or null
	 */
	public AttributeField getAttribute(AttributeKey key) {
		for (AttributeField attribute : attributes) {
			if (attribute.getKey() == key) {
				return attribute;
			}
		}
		return null;
	}

	/**
	 * @param key
	 * @return every attribute with the key, in order; empty when there is none
	 */
	public AttributeField[] getAttributes(AttributeKey key) {
		return attributes.stream().filter(attribute -> attribute.getKey() == key).toArray(AttributeField[]::new);
	}

	/**
	 * Returns whether an attribute with the key has the given word in its value, for example
	 * "goog-remb" in a=rtcp-fb:96 goog-remb.
	 * 
	 * @param key
	 * @param word
	 * @return true if found
	 */
	public boolean hasAttributeWithValue(AttributeKey key, String word) {
		for (AttributeField attribute : getAttributes(key)) {
			if (attribute.getValue() != null && List.of(attribute.getValue().split(" ")).contains(word)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the value of a=mid, or the media name while the section has none
	 */
	public String getMediaId() {
		AttributeField mid = getAttribute(AttributeKey.mid);
		return mid != null ? mid.getValue() : mediaType.name();
	}

	/**
	 * @return the section as SDP text, each line ended with CRLF
	 */
	@Override
	public String toString() {
		StringBuilder sdp = new StringBuilder("m=").append(mediaType).append(' ').append(port);
		if (portCount > 1) {
			sdp.append('/').append(portCount);
		}
		sdp.append(' ').append(protocol);
		for (String format : formats) {
			sdp.append(' ').append(format);
		}
		sdp.append("\r\n");
		if (connection != null) {
			sdp.append(connection).append("\r\n");
		}
		for (String line : lines) {
			sdp.append(line).append("\r\n");
		}
		for (AttributeField attribute : attributes) {
			sdp.append(attribute).append("\r\n");
		}
		return sdp.toString();
	}

}
