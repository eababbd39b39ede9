package com.veldano.media.rtp;

/**
 * Names shared by the RTP sessions. The ICE media streams are named "media-&lt;m-line index&gt;"; the
 * candidate signalling takes the index back from the text after the '-'.
 */
public final class RTPCodec {

	/**
	 * ICE media stream of the first m-line (the only one when bundled).
	 */
	public static final String MEDIA_0 = "media-0";

	/**
	 * ICE media stream of the second m-line.
	 */
	public static final String MEDIA_1 = "media-1";

	private RTPCodec() {
	}

}
