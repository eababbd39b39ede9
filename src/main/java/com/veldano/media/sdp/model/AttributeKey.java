package com.veldano.media.sdp.model;

/**
 * The SDP attributes the sessions read and write, with their names in the SDP text.
 */
public enum AttributeKey {

	iceufrag("ice-ufrag"), icepwd("ice-pwd"), iceoptions("ice-options"), fingerprint("fingerprint"), setup("setup"), rtpmap("rtpmap"), rtcp("rtcp"), mid("mid"), sendonly("sendonly"), recvonly("recvonly"), inactive("inactive"), rtcpmux("rtcp-mux"), rtcprsize("rtcp-rsize"), fmtp("fmtp"), rtcpfb("rtcp-fb"), msid("msid"), ssrc("ssrc"), candidate("candidate"), endofcandidates("end-of-candidates");

	private final String sdpName;

	private AttributeKey(String sdpName) {
		this.sdpName = sdpName;
	}

	public String getSdpName() {
		return sdpName;
	}

	/**
	 * Returns the key of an attribute name as written in SDP, or null for other attributes.
	 * 
	 * @param sdpName
	 * @return key or null
	 */
	public static AttributeKey fromSdpName(String sdpName) {
		for (AttributeKey key : values()) {
			if (key.sdpName.equals(sdpName)) {
				return key;
			}
		}
		return null;
	}

}
