/*
 * Audio output device for Opus. It decodes each non-empty sample and puts the decoded bytes into a
 * FIFO, then takes them out in 20 ms chunks. Each chunk is stamped with a time built from a
 * running 48 kHz frame count plus a base time. The chunks are offered to the started stream of an
 * OpusMediaDevice made at construction.
 */
package com.veldano.webrtc.stream;

import org.jitsi.utils.MediaType;
import com.veldano.jmfext.media.protocol.rtp.OpusMediaDevice;
import com.veldano.jmfext.media.protocol.rtp.opus.OpusStream;
import com.veldano.util.AudioFiFoSampler;
import com.veldano.webrtc.model.MediaSample;

import java.io.IOException;

import org.jitsi.impl.neomedia.device.AudioMediaDeviceImpl;
import org.jitsi.impl.neomedia.format.AudioMediaFormatImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("deprecation")
class OpusAudioOutputDevice extends RTCAudioOutputDevice {
	
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	
	private OpusStream stream;
	
	/**
	 * -1 until a critical sample has been seen and the stream has started, then the start time of
	 * the sample being processed at that moment.
	 */
	private long baseTime = -1;
		
	private MediaSample criticalSample; 
	
	private AudioFiFoSampler fifo = new AudioFiFoSampler();
	
	/**
	 * Count of 48 kHz sample frames emitted so far; each 20 ms chunk adds 960.
	 */
	private long timestamp;
	
	@Override
	protected void finalize() throws Throwable {
		try {
			((OpusMediaDevice)getDevice()).destroy();
		} catch (Throwable t) {
			throw t;
		} finally {
			super.finalize();
		}
	}

	public OpusAudioOutputDevice(IBufferHandler bufferHandler) {
		device = new OpusMediaDevice("copy");
		logger.debug("device {}", device);
		this.bufferHandler = bufferHandler;
	}

	@Override
	public void process(MediaSample sample) {
		if (sample.hasBuffer() && sample.getBufferSize() > 0) {
			if (sample.isCritical()) {
				criticalSample = sample;
			}
			stream = getStartedStream();
			if (stream != null) {
				stream.setBufferHandler(bufferHandler);
				// The critical sample is decoded once, before the first regular sample, stamped
				// with that sample's start time. That start time becomes the offset for all output
				// timestamps. A critical sample that is this sample is decoded below, once.
				if (baseTime == -1 && criticalSample != null) {
					baseTime = sample.getStartTime();
					criticalSample.setStartTime(baseTime);
					if (criticalSample != sample) {
						decoder.decode(criticalSample);
					}
				}
				int res = decoder.decode(sample);
				// Decoder results 0 and 2 yield output, 4 is dropped without a log, and any other
				// value is logged as a failure.
				if (res == 0 || res == 2) {
					int written = fifo.put(sample.bufferAsBytes());
					int channels = 2;
					double seconds = written / (2 * channels) / 48000.0;
					if (logger.isTraceEnabled()) {
						logger.trace("Offering sample to the datasource stream: {}", sample);
					}
					byte[] buf;
					MediaSample media;
					// 20 ms frames: 960 samples at 48 kHz, 16-bit stereo
					while ((buf = fifo.get(1920 * channels)) != null) {
						// Timestamp in ms: with baseTime 5000 and 1920 frames already emitted,
						// 1920 / 48000 * 1000 + 5000 = 5040.
						media = MediaSample.build((long) (timestamp / 48000.0 * 1000.0 + baseTime), buf, MediaType.AUDIO);
						timestamp += 960L;
						if (!stream.offer(media)) {
						}
					}
				} else if (res != 4) {
					logger.debug("MediaSample decoding failed");
				}
			}
		} else {
			logger.debug("No buffer to process");
		}
	}

	/**
	 * Returns the device's data source stream, starting it if it is not started, or null when
	 * there is no device.
	 */
	private OpusStream getStartedStream() {
		OpusStream audStream = null;
		AudioMediaDeviceImpl audDevice = getDevice();
		if (audDevice != null) {
			audStream = ((OpusMediaDevice) audDevice).getDataSource().getStream();
			if (audStream != null && !audStream.isStarted()) {
				try {
					audStream.start();
				} catch (IOException e) {
					logger.warn("Exception on stream start", e);
				}
			} else {
				logger.trace("Stream was {}", audStream == null ? "null" : (audStream.isStarted() ? "started" : "not started"));
			}
		}
		return audStream;
	}

	@Override
	public void setFormat(AudioMediaFormatImpl format) {
	}
	
}
