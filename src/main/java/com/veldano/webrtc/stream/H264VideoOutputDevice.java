/*
 * Video output device for H.264 pass-through. Incoming samples are held back by one and handed to
 * the pass-through decoder, which splits them into fragments. The fragments are offered to the
 * stream of a lazily created H264MediaDevice. That device is built only once a dimension is known,
 * learned by decoding the first critical sample. applyFormat then builds an h264/rtp format
 * carrying packetization-mode and bitrate, and the device's data source stream is started on first
 * use.
 */
package com.veldano.webrtc.stream;

import com.veldano.jmfext.media.protocol.rtp.H264MediaDevice;
import com.veldano.jmfext.media.protocol.rtp.h264.H264Stream;
import com.veldano.webrtc.codec.H264PassThruVideoDecoder;
import com.veldano.webrtc.codec.RTMPVideoCodec;
import com.veldano.webrtc.model.MediaSample;
import com.veldano.webrtc.model.VideoContextInfo;

import java.awt.Dimension;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.media.Format;

import org.jitsi.impl.neomedia.device.MediaDeviceImpl;
import org.jitsi.impl.neomedia.format.ParameterizedVideoFormat;
import org.jitsi.impl.neomedia.format.VideoMediaFormatImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("deprecation")
class H264VideoOutputDevice extends RTCVideoOutputDevice implements RTMPVideoCodec.OwnerInterface {
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	
	/**
	 * Sample withheld from the previous call; it is emitted when the next sample arrives.
	 */
	private MediaSample previousSample;
	
	private long previousStartTime;

	public H264VideoOutputDevice(IBufferHandler bufferHandler) {
		logger.debug("{}", this);
		this.bufferHandler = bufferHandler;
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			((H264MediaDevice)getDevice()).destroy();
		} catch (Throwable t) {
			throw t;
		} finally {
			super.finalize();
		}
	}

	@Override
	public void process(MediaSample sample) {
		
		if (logger.isTraceEnabled()) {
			logger.trace("process: {} with device: {}", sample, this.device);
		}
		// Only a critical sample can reveal the frame size; without a device, other samples go on
		// to the hold-back but are not offered, since getStartedStream returns null.
		if (this.getDevice() == null && sample.isCritical()) {
			decoder.setOwner(this); 
			decoder.setPacketizationMode(this.packetizationMode);
			decoder.decode(sample);
			VideoContextInfo info = decoder.getVideoInfo();
			logger.debug("Decoder info: {}", info);

			dim = info.getSize();
			// A zero or negative size means the decoder could not read it yet, so dim is cleared
			// and the sample dropped until another critical sample comes.
			if (dim.width > 0 && dim.height > 0) {
				if (this.getFormat() != null && this.getFormat().getSize() != null) {
					this.getFormat().getSize().setSize(dim);
				}		
				logger.debug("make device due to null instance");
				applyFormat();
			} else {
				logger.debug("Video decoder not ready or incompatible {}", decoder);
				dim = null;
				return;
			}
		}
		
		// samples are held back by one so the decoder knows whether the next one starts a new frame
		MediaSample theSample = null;
		boolean shouldDecode = false;
		if (this.previousSample == null) {
			this.previousSample = sample;
			this.previousStartTime = sample.getStartTime();
			return;
		} else {
			// A later start time means the held sample ended its frame, so it is passed with
			// shouldDecode true. For start times 100, 100, 133, the first call holds, the second
			// emits the first with false, and the third emits the second with true.
			if (sample.getStartTime() > this.previousStartTime) {
				theSample = previousSample;
				this.previousSample = sample;
				this.previousStartTime = sample.getStartTime();
				shouldDecode = true;
			} else {
				theSample = previousSample;
				this.previousSample = sample;
				this.previousStartTime = sample.getStartTime();
			}
		}
		if (theSample.hasBuffer()) { 
			List<MediaSample> fragments = ((H264PassThruVideoDecoder)decoder).addData(theSample, shouldDecode);
			// Fragments reach the stream only once the device exists and its stream is started;
			// otherwise they are dropped.
			H264Stream stream = getStartedStream();
			if (stream != null) {
				stream.setBufferHandler(bufferHandler);
				if (logger.isTraceEnabled()) {
					logger.trace("Offering sample to the datasource stream: {}", theSample);
				}
				for (MediaSample frame : fragments) {
					if (!stream.offer(frame)) {
						logger.debug("Offer rejected");
					}
				}
			} else {
				logger.trace("Video stream was null, this is ok if not started yet");
			}
		} else {
			logger.debug("Sample had no buffer");
		}
	}
	
	private H264Stream getStartedStream() {
		H264Stream vidStream = null;
		MediaDeviceImpl vidDevice = getDevice();
		if (vidDevice != null) {
			vidStream = (H264Stream) ((H264MediaDevice) vidDevice).getDataSource().getStream();
			if (vidStream != null && !vidStream.isStarted()) {
				try {
					vidStream.start();
				} catch (IOException e) {
					logger.warn("Exception on stream start", e);
				}
			} else {
				logger.trace("Stream was {}", vidStream == null ? "null" : (vidStream.isStarted() ? "started" : "not started"));
			}
		}
		return vidStream;
	}

	@Override
	public void setFormat(VideoMediaFormatImpl format) {
		super.setFormat(format);
		// A format builds a device only when none exists yet, and then only if dim is already set.
		if (this.getDevice() == null) {
			logger.debug("Setting format");
			applyFormat();
		}
	}

	@Override
	public void applyFormat() {
		logger.debug("makeDevice: {} outgoing dimension: {}", device, dim);
		if (dim != null) {
			Map<String, String> fmtp = new HashMap<>();
			fmtp.put("packetization-mode", this.packetizationMode + "");
			fmtp.put("bitrate", this.bitrate + "");
			ParameterizedVideoFormat fmt = new ParameterizedVideoFormat("h264/rtp", dim, Format.NOT_SPECIFIED, Format.byteArray, 0.0F, fmtp);
			// compareAndSet against the NULL_MEDIA_DEVICE placeholder lets only a call that still
			// finds the placeholder install a device, so repeated or racing calls keep the first
			// one.
			if (this.device.compareAndSet(NULL_MEDIA_DEVICE, new H264MediaDevice("copy", fmt))) {
				logger.trace("Created: {}", device);
			}
		} else {
			logger.debug("Cannot make device with current dimension: {}", dim);
		}
	}

	@Override
	public void reinit(Dimension newDimension) {
		logger.debug("reinit");
	}

}
