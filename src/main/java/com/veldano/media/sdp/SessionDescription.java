package com.veldano.media.sdp;

import com.veldano.media.sdp.model.AttributeField;
import com.veldano.media.sdp.model.AttributeKey;
import com.veldano.media.sdp.model.MediaField;
import com.veldano.media.sdp.model.MediaType;
import com.veldano.media.sdp.model.OriginField;

import java.util.ArrayList;
import java.util.List;

/**
 * A session description, read from a browser's SDP by SDPFactory or built for one, with the browser
 * family it is meant for. toString() writes the SDP text.
 */
public class SessionDescription {

	private OriginField origin;

	private String sessionName = "-";

	private String timing = "0 0";

	/**
	 * Session lines of other types than v=, o=, s=, t= and a=, kept as read
	 */
	private final List<String> lines = new ArrayList<>();

	private final List<AttributeField> attributes = new ArrayList<>();

	private final List<MediaField> mediaDescriptions = new ArrayList<>();

	private SDPUserAgent ua = SDPUserAgent.undefined;

	private String msid;

	private boolean bundle;

	private boolean unified;

	public void setOrigin(OriginField origin) {
		this.origin = origin;
	}

	void setSessionName(String sessionName) {
		this.sessionName = sessionName;
	}

	void setTiming(String timing) {
		this.timing = timing;
	}

	void addLine(String line) {
		lines.add(line);
	}

	public void setUA(SDPUserAgent ua) {
		this.ua = ua;
	}

	public boolean isChrome() {
		return ua == SDPUserAgent.chrome || ua == SDPUserAgent.android_chrome || ua == SDPUserAgent.opera;
	}

	public boolean isFirefox() {
		return ua == SDPUserAgent.firefox || ua == SDPUserAgent.android_firefox;
	}

	public boolean isSafari() {
		return ua == SDPUserAgent.safari;
	}

	public boolean isEdge() {
		return ua == SDPUserAgent.edge;
	}

	/**
	 * @param msid the media stream id, announced in a=msid-semantic
	 */
	public void setMsid(String msid) {
		this.msid = msid;
	}

	public String getMsid() {
		return msid;
	}

	/**
	 * @param bundle whether all media share one transport (a=group:BUNDLE)
	 */
	public void setBundle(boolean bundle) {
		this.bundle = bundle;
	}

	public boolean isBundle() {
		return bundle;
	}

	/**
	 * @param unified whether the stream id is announced with the unified plan wildcard
	 */
	public void setUnified(boolean unified) {
		this.unified = unified;
	}

	/**
	 * Adds a session level attribute.
	 * 
	 * @param attribute
	 */
	public void addAttributeField(AttributeField attribute) {
		attributes.add(attribute);
	}

	/**
	 * @param key
	 * @return the first session level attribute with the key, or null
	 */
	public AttributeField getAttribute(AttributeKey key) {
		for (AttributeField attribute : attributes) {
			if (attribute.getKey() == key) {
				return attribute;
			}
		}
		return null;
	}

	public void addMediaDescription(MediaField media) {
		mediaDescriptions.add(media);
	}

	public void remove(MediaField media) {
		mediaDescriptions.remove(media);
	}

	/**
	 * @return the media sections in order, or null when there is none
	 */
	public MediaField[] getMediaDescriptions() {
		return mediaDescriptions.isEmpty() ? null : mediaDescriptions.toArray(new MediaField[0]);
	}

	/**
	 * @param type
	 * @return the first media section of the type, or null
	 */
	public MediaField getMediaDescription(MediaType type) {
		for (MediaField media : mediaDescriptions) {
			if (media.getMediaType() == type) {
				return media;
			}
		}
		return null;
	}

	public boolean hasAudio() {
		return getMediaDescription(MediaType.audio) != null;
	}

	public boolean hasVideo() {
		return getMediaDescription(MediaType.video) != null;
	}

	private boolean hasAttributeNamed(String name) {
		return attributes.stream().anyMatch(attribute -> name.equals(attribute.getName()));
	}

	/**
	 * Writes the SDP: v=, o=, s=, other session lines, t=, the bundle group and stream id unless
	 * already present as attributes, the session attributes and the media sections. Each line ends
	 * with CRLF.
	 * 
	 * @return SDP text
	 */
	@Override
	public String toString() {
		StringBuilder sdp = new StringBuilder("v=0\r\n");
		if (origin != null) {
			sdp.append(origin).append("\r\n");
		}
		sdp.append("s=").append(sessionName).append("\r\n");
		for (String line : lines) {
			sdp.append(line).append("\r\n");
		}
		sdp.append("t=").append(timing).append("\r\n");
		if (bundle && !mediaDescriptions.isEmpty() && !hasAttributeNamed("group")) {
			sdp.append("a=group:BUNDLE");
			for (MediaField media : mediaDescriptions) {
				sdp.append(' ').append(media.getMediaId());
			}
			sdp.append("\r\n");
		}
		if (msid != null && !hasAttributeNamed("msid-semantic")) {
			sdp.append(unified ? "a=msid-semantic:WMS *" : "a=msid-semantic: WMS " + msid).append("\r\n");
		}
		for (AttributeField attribute : attributes) {
			sdp.append(attribute).append("\r\n");
		}
		for (MediaField media : mediaDescriptions) {
			sdp.append(media);
		}
		return sdp.toString();
	}

}
