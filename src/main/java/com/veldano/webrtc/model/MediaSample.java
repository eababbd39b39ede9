package com.veldano.webrtc.model;

import com.veldano.jmfext.util.BufferUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.media.Buffer;

import org.jitsi.utils.MediaType;

/**
 * One unit of media on its way from an RTMP stream to WebRTC: an FLV tag payload (header bytes
 * included), one H.264 NAL unit or fragment, or decoded PCM (16-bit little-endian) or YUV. The
 * critical mark tags codec configuration (an AAC or AVC sequence header, an H.264 SPS).
 */
public class MediaSample {

	private long startTime;

	/**
	 * byte[] or short[]
	 */
	private Object buffer;

	private final MediaType type;

	private final boolean critical;

	private boolean keyframe;

	private long frameIndex;

	/**
	 * JMF Buffer flags, for example Buffer.FLAG_KEY_FRAME (16)
	 */
	private int flags;

	private VideoContextInfo info;

	private String sourceName;

	private MediaSample(long startTime, byte[] data, MediaType type, boolean critical) {
		this.startTime = startTime;
		this.buffer = data;
		this.type = type;
		this.critical = critical;
	}

	/**
	 * @param startTime milliseconds
	 * @param data
	 * @param type
	 * @return a sample that is not critical
	 */
	public static MediaSample build(long startTime, byte[] data, MediaType type) {
		return new MediaSample(startTime, data, type, false);
	}

	/**
	 * @param startTime milliseconds
	 * @param data
	 * @param type
	 * @param critical true for codec configuration
	 * @return sample
	 */
	public static MediaSample build(long startTime, byte[] data, MediaType type, boolean critical) {
		return new MediaSample(startTime, data, type, critical);
	}

	/**
	 * @param startTime milliseconds
	 * @param data
	 * @param type
	 * @param critical true for a unit a decoder can start from, such as an H.264 SPS
	 * @param frameIndex running index of the sample in its stream
	 * @return sample
	 */
	public static MediaSample build(long startTime, byte[] data, MediaType type, boolean critical, long frameIndex) {
		MediaSample sample = new MediaSample(startTime, data, type, critical);
		sample.frameIndex = frameIndex;
		return sample;
	}

	public Object getBuffer() {
		return buffer;
	}

	public void setBuffer(byte[] buffer) {
		this.buffer = buffer;
	}

	/**
	 * @param buffer 16-bit PCM samples
	 */
	public void setBuffer(short[] buffer) {
		this.buffer = buffer;
	}

	public boolean hasBuffer() {
		return buffer != null;
	}

	/**
	 * @return the buffer's size in bytes
	 */
	public int getBufferSize() {
		return buffer instanceof short[] ? ((short[]) buffer).length * 2 : buffer != null ? ((byte[]) buffer).length : 0;
	}

	/**
	 * @return the buffer as bytes; 16-bit samples in little-endian order
	 */
	public byte[] bufferAsBytes() {
		if (buffer instanceof short[]) {
			short[] pcm = (short[]) buffer;
			ByteBuffer bytes = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
			bytes.asShortBuffer().put(pcm);
			return bytes.array();
		}
		return (byte[]) buffer;
	}

	/**
	 * Makes a JMF buffer of the sample: its bytes, flags, sequence number (the frame index) and
	 * time, in milliseconds and in RTP clock ticks (90 kHz for video, 48 kHz for audio).
	 * 
	 * @param copy whether the buffer gets a copy of the bytes rather than the sample's array
	 * @return buffer, without a format
	 */
	public Buffer toBuffer(boolean copy) {
		byte[] data = bufferAsBytes();
		if (copy && data != null) {
			data = Arrays.copyOf(data, data.length);
		}
		Buffer jmfBuffer = new Buffer();
		jmfBuffer.setData(data);
		jmfBuffer.setOffset(0);
		jmfBuffer.setLength(data != null ? data.length : 0);
		jmfBuffer.setFlags(flags);
		jmfBuffer.setSequenceNumber(frameIndex);
		BufferUtil.setMilliseconds(jmfBuffer, startTime);
		jmfBuffer.setRtpTimeStamp(startTime * (isVideo() ? 90L : 48L));
		jmfBuffer.setTimeStamp(jmfBuffer.getRtpTimeStamp());
		return jmfBuffer;
	}

	public boolean isAudio() {
		return type == MediaType.AUDIO;
	}

	public boolean isVideo() {
		return type == MediaType.VIDEO;
	}

	public boolean isCritical() {
		return critical;
	}

	public boolean isKeyframe() {
		return keyframe;
	}

	/**
	 * Marks the sample as part of a key frame.
	 */
	public void setKey() {
		keyframe = true;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public void setInfo(VideoContextInfo info) {
		this.info = info;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	@Override
	public String toString() {
		return "MediaSample [source=" + sourceName + ", type=" + type + ", startTime=" + startTime + ", size=" + getBufferSize() + ", critical=" + critical + ", keyframe=" + keyframe + ", flags=" + flags + ", index=" + frameIndex + ", info=" + info + "]";
	}

}
