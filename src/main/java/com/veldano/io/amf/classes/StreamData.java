/*
 * Holds one media frame as public fields. Both public build methods go through the private one,
 * which sets the fields shared by audio and video. The audio builder then adds sample rate and
 * channels, and the video builder adds the dimension, so the other group keeps its defaults.
 */
package com.veldano.io.amf.classes;

import java.awt.Dimension;

/**
 * One encoded media frame with its codec information, as it is sent to other servers.
 */
public class StreamData {

	/** 8 for audio, 9 for video, as in RTMP. */
	public int dataType;

	public int timestamp;

	public int flags;

	/** The encoding name of the codec. */
	public String contextPath;

	public byte[] data;

	public int sampleRate;

	public int channels;

	public Dimension dimension;

	/**
	 * The codec clock rate is stored as sampleRate.
	 */
	public static StreamData build(int dataType, int timestamp, int flags, String encodingName, byte[] data, int clockRate, int channels) {
		StreamData streamData = build(dataType, timestamp, flags, encodingName, data);
		streamData.sampleRate = clockRate;
		streamData.channels = channels;
		return streamData;
	}

	public static StreamData build(int dataType, int timestamp, int flags, String encodingName, byte[] data, Dimension dimension) {
		StreamData streamData = build(dataType, timestamp, flags, encodingName, data);
		streamData.dimension = dimension;
		return streamData;
	}

	/**
	 * The data array is stored by reference. A frame from this path alone has zeroed audio fields
	 * and a null dimension.
	 */
	private static StreamData build(int dataType, int timestamp, int flags, String encodingName, byte[] data) {
		StreamData streamData = new StreamData();
		streamData.dataType = dataType;
		streamData.timestamp = timestamp;
		streamData.flags = flags;
		streamData.contextPath = encodingName;
		streamData.data = data;
		return streamData;
	}

	@Override
	public String toString() {
		// A null data array is printed as length 0.
		return "StreamData [dataType=" + dataType + ", timestamp=" + timestamp + ", flags=" + flags + ", contextPath=" + contextPath + ", length=" + (data != null ? data.length : 0) + ", sampleRate=" + sampleRate + ", channels=" + channels + ", dimension=" + dimension + "]";
	}

}
