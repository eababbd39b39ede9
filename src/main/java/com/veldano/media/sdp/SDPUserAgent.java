package com.veldano.media.sdp;

/**
 * The browser family an SDP is written for or was read from.
 */
public enum SDPUserAgent {

	undefined, android_chrome, android_firefox, opera, chrome, firefox, safari, edge;

}
