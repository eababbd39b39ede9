package com.veldano.media.sdp;

import com.veldano.media.sdp.model.AttributeField;
import com.veldano.media.sdp.model.ConnectionField;
import com.veldano.media.sdp.model.MediaField;
import com.veldano.media.sdp.model.OriginField;

/**
 * Reads session descriptions from SDP text.
 */
public class SDPFactory {

	/**
	 * Parses SDP as browsers send it. Lines may end with CRLF or LF. The browser family is taken
	 * from the origin's user name: "mozilla..." is Firefox, "thisisadapterortc" is Edge, and "-"
	 * (libwebrtc) is Chrome.
	 * 
	 * @param sdp SDP text
	 * @return the session description
	 * @throws IllegalArgumentException if the text does not start with v=0 or a line is malformed
	 */
	public static SessionDescription createSessionDescription(String sdp) {
		String[] lines = sdp.trim().split("\r?\n");
		if (!"v=0".equals(lines[0].trim())) {
			throw new IllegalArgumentException("Not an SDP: " + lines[0]);
		}
		SessionDescription session = new SessionDescription();
		MediaField media = null;
		for (int i = 1; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.length() < 2 || line.charAt(1) != '=') {
				if (line.isEmpty()) {
					continue;
				}
				throw new IllegalArgumentException("Invalid SDP line: " + line);
			}
			char type = line.charAt(0);
			String value = line.substring(2);
			if (type == 'm') {
				media = MediaField.parse(value);
				session.addMediaDescription(media);
			} else if (type == 'a') {
				AttributeField attribute = AttributeField.parse(value);
				if (media != null) {
					media.addAttributeField(attribute);
				} else {
					session.addAttributeField(attribute);
					if ("group".equals(attribute.getName()) && attribute.getValue() != null && attribute.getValue().startsWith("BUNDLE")) {
						session.setBundle(true);
					}
				}
			} else if (media != null) {
				if (type == 'c') {
					media.setConnection(ConnectionField.parse(value));
				} else {
					media.addLine(line);
				}
			} else if (type == 'o') {
				OriginField origin = OriginField.parse(value);
				session.setOrigin(origin);
				String user = origin.getUsername();
				session.setUA(user.startsWith("mozilla") ? SDPUserAgent.firefox : user.equals("thisisadapterortc") ? SDPUserAgent.edge : user.equals("-") ? SDPUserAgent.chrome : SDPUserAgent.undefined);
			} else if (type == 's') {
				session.setSessionName(value);
			} else if (type == 't') {
				session.setTiming(value);
			} else {
				session.addLine(line);
			}
		}
		return session;
	}

}
