package com.veldano.media.rtp;

/**
 * The RTP codecs the WebRTC sessions support, with their payload type and SDP rtpmap data.
 */
public enum RTPCodecEnum {

	NONE(-1, "none", 0, 0, "No codec"),
	OPUS(111, "opus", 48000, 2, "Opus audio"),
	PCMA(8, "PCMA", 8000, 0, "G.711 A-law audio"),
	PCMU(0, "PCMU", 8000, 0, "G.711 mu-law audio"),
	// packetization mode 1 is declared before mode 0, so the encoding name "H264" resolves to it
	H264_PMODE1(126, "H264", 90000, 0, "H.264 video, packetization mode 1"),
	H264_PMODE0(97, "H264", 90000, 0, "H.264 video, packetization mode 0"),
	VP8(96, "VP8", 90000, 0, "VP8 video");

	/**
	 * RTP payload type
	 */
	public final int payloadType;

	private final String encodingName;

	private final int clockRate;

	/**
	 * Channels written in the rtpmap, 0 when it names none (as for single channel G.711)
	 */
	private final int channels;

	private final String description;

	private RTPCodecEnum(int payloadType, String encodingName, int clockRate, int channels, String description) {
		this.payloadType = payloadType;
		this.encodingName = encodingName;
		this.clockRate = clockRate;
		this.channels = channels;
		this.description = description;
	}

	public String getEncodingName() {
		return encodingName;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Returns the codec with the given encoding name, ignoring case, or NONE when none matches.
	 * 
	 * @param encodingName for example "opus", "H264" or "VP8"
	 * @return codec
	 */
	public static RTPCodecEnum getByEncodingName(String encodingName) {
		for (RTPCodecEnum codec : values()) {
			if (codec.encodingName.equalsIgnoreCase(encodingName)) {
				return codec;
			}
		}
		return NONE;
	}

	/**
	 * Returns the value of an a=rtpmap attribute for the codec: "&lt;payload type&gt; &lt;encoding
	 * name&gt;/&lt;clock rate&gt;[/&lt;channels&gt;]", for example "111 opus/48000/2".
	 * 
	 * @param codec
	 * @return rtpmap value
	 */
	public static String getRTPMapString(RTPCodecEnum codec) {
		String rtpmap = String.format("%d %s/%d", codec.payloadType, codec.encodingName, codec.clockRate);
		return codec.channels > 0 ? rtpmap + '/' + codec.channels : rtpmap;
	}

}
