/*
 * Worker loop that drains the transformer stream's packetQueue and hands each sample to the audio
 * or video output device for decoding, for as long as the started flag stays true. A sample is
 * dropped without processing when the stream is not started, when global pass-through is on, or
 * when the output for its media type is null.
 */
package com.veldano.webrtc.stream;

import com.veldano.webrtc.model.MediaSample;

import java.util.concurrent.TimeUnit;

/**
 * Task which polls the message queue and if audio or video is present and !globalPassThrough
 * the message is decoded and presented to the respective output: audio, video.
 * 
 *
 */
class MediaTranscodeTask implements Runnable {

	final FlashToRTCTransformerStream transformerStream;

	MediaTranscodeTask(FlashToRTCTransformerStream transformerStream) {
		this.transformerStream = transformerStream;
	}

	@Override
	public void run() {
		String currentThreadName = Thread.currentThread().getName();
		Thread.currentThread().setName(String.format("MediaTranscode@%s:%s", transformerStream.streamName, transformerStream.streamId));
		FlashToRTCTransformerStream.log.debug("Start transcoding");
		do {
			MediaSample sample;
			try {
				// The 333 ms timeout lets the loop recheck started about three times a second even
				// when no packets arrive.
				sample = transformerStream.packetQueue.poll(333, TimeUnit.MILLISECONDS);
				if (transformerStream.started && sample != null && !transformerStream.globalPassThrough) {
					if (sample.isAudio() && transformerStream.audioOutput != null) {
						transformerStream.audioOutput.process(sample);
					} else if (sample.isVideo() && transformerStream.videoOutput != null) {
						transformerStream.videoOutput.process(sample);
					}
				}
			} catch (InterruptedException e) {
				// An interrupt ends the loop at once, without waiting for started to turn false.
				break;
			} catch (Exception e) {
				// Any other exception is logged and the loop carries on, so one bad sample does
				// not stop transcoding.
				if (FlashToRTCTransformerStream.log.isDebugEnabled()) {
					FlashToRTCTransformerStream.log.debug("Exception in transcoder - audio decoder: {} video decoder: {}", new Object[] { transformerStream.audioOutput != null ? transformerStream.audioOutput.getDecoder() : "device null", transformerStream.videoOutput != null ? transformerStream.videoOutput.getDecoder() : "device null", e });
				}
			}
		} while (transformerStream.started);
		FlashToRTCTransformerStream.log.debug("exit");
		Thread.currentThread().setName(currentThreadName);
	}

}
