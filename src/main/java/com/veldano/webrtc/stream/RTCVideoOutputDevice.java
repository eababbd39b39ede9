/*
 * Base for video outputs; holds the decoder, the current format and its dimensions, bitrate and
 * packetization mode. Subclasses implement process and applyFormat, and setFormat calls
 * applyFormat only when the format changes and has a positive size.
 */
package com.veldano.webrtc.stream;

import org.jitsi.utils.MediaType;
import com.veldano.webrtc.codec.RTMPVideoCodec;
import com.veldano.webrtc.model.MediaSample;

import java.awt.Dimension;
import java.util.concurrent.atomic.AtomicReference;

import com.veldano.jmfext.device.MediaDeviceImpl;
import org.jitsi.impl.neomedia.format.VideoMediaFormatImpl;

public abstract class RTCVideoOutputDevice {

	public static int MAX_QUEUE_SIZE = 8;

	/**
	 * A shared placeholder keeps the AtomicReference from ever holding null; getDevice turns it
	 * back into null for callers.
	 */
	public static MediaDeviceImpl NULL_MEDIA_DEVICE = new MediaDeviceImpl(MediaType.VIDEO);

	protected AtomicReference<MediaDeviceImpl> device = new AtomicReference<MediaDeviceImpl>(NULL_MEDIA_DEVICE);

	protected RTMPVideoCodec decoder;

	protected VideoMediaFormatImpl videoFormat;

	protected IBufferHandler bufferHandler;

	protected Dimension dim;

	protected int bitrate = 256000;

	protected int packetizationMode = 1;

	public abstract void process(MediaSample sample);

	abstract void applyFormat();

	public void close() {
		if (decoder != null) {
			decoder.close();
			// Clearing the field makes a second close a no-op instead of closing the decoder
			// twice.
			decoder = null;
		}
	}

	public void setDecoder(RTMPVideoCodec decoder) {
		this.decoder = decoder;
	}

	public RTMPVideoCodec getDecoder() {
		return decoder;
	}

	public MediaDeviceImpl getDevice() {
		MediaDeviceImpl device = this.device.get();
		return device.equals(NULL_MEDIA_DEVICE) ? null : device;
	}

	public VideoMediaFormatImpl getFormat() {
		return videoFormat;
	}

	/**
	 * Update the output device when a new format is declared.
	 * 
	 * @param format
	 */
	public void setFormat(VideoMediaFormatImpl format) {
		// The new format is stored whenever it differs, but applyFormat runs only for a positive
		// size: 640x480 sets dim and applies, while 0x0 keeps the previous dim and skips
		// applyFormat.
		if (videoFormat != null) {
			if (!videoFormat.equals(format)) {
				videoFormat = format;
				Dimension newDim = videoFormat.getFormat().getSize();
				if (newDim.width > 0 && newDim.height > 0) {
					// A copy is taken so later changes to the format's own Dimension object do not
					// alter dim.
					dim = new Dimension(newDim);
					applyFormat();
				}
			}
		} else {
			videoFormat = format;
			Dimension newDim = videoFormat.getFormat().getSize();
			if (newDim.width > 0 && newDim.height > 0) {
				dim = new Dimension(newDim);
				applyFormat();
			}
		}
	}

	public void setBitrate(int bitrate) {
		// Kilobits in, bits stored: 256 becomes 256000, the default.
		this.bitrate = bitrate * 1000;
	}

	public int getBitrate() {
		return bitrate;
	}

	public void setPacketizationMode(int mode) {
		packetizationMode = mode;
	}

}
