package com.veldano.webrtc.stream;

import com.veldano.jmfext.media.protocol.rtp.VP8MediaDevice;
import com.veldano.jmfext.media.protocol.rtp.vp8.VP8Stream;
import com.veldano.webrtc.codec.RTMPVideoCodec;
import com.veldano.webrtc.model.MediaSample;

import java.awt.Dimension;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.media.Format;

import org.jitsi.impl.neomedia.device.MediaDeviceImpl;
import org.jitsi.impl.neomedia.format.ParameterizedVideoFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The transcoding video output: the decoder turns H.264 samples into YUV 4:2:0 frames, which the
 * VP8 device's stream encodes. The device is created once the decoder knows the picture size.
 */
class GenericVideoOutputDevice extends RTCVideoOutputDevice implements RTMPVideoCodec.OwnerInterface {

	private Logger logger = LoggerFactory.getLogger(this.getClass());

	public GenericVideoOutputDevice(IBufferHandler bufferHandler) {
		this.bufferHandler = bufferHandler;
	}

	@Override
	public void process(MediaSample sample) {
		decoder.setOwner(this);
		// the decoder replaces the sample's buffer with the decoded picture, or an empty one
		decoder.decode(sample);
		if (getDevice() == null) {
			Dimension size = decoder.getVideoInfo().getSize();
			if (size.width > 0 && size.height > 0) {
				dim = new Dimension(size);
				applyFormat();
			} else {
				logger.trace("Video decoder not ready {}", decoder);
				return;
			}
		}
		if (sample.getBufferSize() > 0) {
			VP8Stream stream = getStartedStream();
			if (stream != null) {
				stream.setBufferHandler(bufferHandler);
				if (!stream.offer(sample)) {
					logger.debug("Offer rejected");
				}
			}
		}
	}

	/**
	 * Returns the device's stream, started on first use, or null while no device exists.
	 */
	private VP8Stream getStartedStream() {
		VP8Stream vidStream = null;
		MediaDeviceImpl vidDevice = getDevice();
		if (vidDevice != null) {
			vidStream = (VP8Stream) ((VP8MediaDevice) vidDevice).getDataSource().getStream();
			if (vidStream != null && !vidStream.isStarted()) {
				try {
					vidStream.start();
				} catch (IOException e) {
					logger.warn("Exception on stream start", e);
				}
			}
		}
		return vidStream;
	}

	@Override
	void applyFormat() {
		logger.debug("makeDevice: {} outgoing dimension: {}", device, dim);
		if (dim != null) {
			Map<String, String> fmtp = new HashMap<>();
			fmtp.put("bitrate", this.bitrate + "");
			ParameterizedVideoFormat fmt = new ParameterizedVideoFormat("VP8/rtp", dim, Format.NOT_SPECIFIED, Format.byteArray, 0.0F, fmtp);
			// only the first device is kept; a new size goes through reinit
			if (this.device.compareAndSet(NULL_MEDIA_DEVICE, new VP8MediaDevice("copy", fmt))) {
				logger.trace("Created: {}", device);
			}
		}
	}

	@Override
	public void reinit(Dimension dimension) {
		logger.debug("reinit: {}", dimension);
		dim = new Dimension(dimension);
		MediaDeviceImpl vidDevice = getDevice();
		if (vidDevice != null) {
			((VP8MediaDevice) vidDevice).reInit(dim);
		}
	}

}
