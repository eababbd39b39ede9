/*
 * Base for audio outputs that decode MediaSamples; subclasses supply process and setFormat, while
 * this class holds the decoder, device, buffer handler and a bitrate in bits per second.
 */
package com.veldano.webrtc.stream;

import com.veldano.webrtc.codec.AudioDecoder;
import com.veldano.webrtc.model.MediaSample;

import org.jitsi.impl.neomedia.device.AudioMediaDeviceImpl;
import org.jitsi.impl.neomedia.format.AudioMediaFormatImpl;

public abstract class RTCAudioOutputDevice {

	protected AudioMediaDeviceImpl device;

	protected AudioDecoder decoder;

	protected IBufferHandler bufferHandler;

	protected int bitrate = 32000;

	public abstract void process(MediaSample sample);

	public void close() {
		if (decoder != null) {
			decoder.close();
		}
	}

	public abstract void setFormat(AudioMediaFormatImpl format);

	public void setDecoder(AudioDecoder decoder) {
		this.decoder = decoder;
	}

	public AudioDecoder getDecoder() {
		return decoder;
	}

	public AudioMediaDeviceImpl getDevice() {
		return device;
	}
	
	/**
	 * Takes kilobits and stores bits: 32 becomes 32000, the default.
	 */
	public void setBitrate(int bitrate) {
		this.bitrate = bitrate * 1000;
	}
	
	public int getBitrate() {
		return bitrate;
	}

}
