/*
 * Starts a bundle media stream on a worker thread. It first gives the audio and video streams the
 * devices taken from the side stream. It then sets the bundle's start time from the flash stream's
 * creation time and starts it. Finally it counts down the latch, so a waiting thread knows that
 * start has returned.
 */
package com.veldano.webrtc.stream;

import java.util.concurrent.CountDownLatch;

import org.jitsi.impl.neomedia.BundleMediaStreamImpl;
import org.jitsi.service.neomedia.device.MediaDevice;

@SuppressWarnings("deprecation")
class BundleStartTask implements Runnable {

	final RTCBroadcastStream stream;
	final BundleMediaStreamImpl bundleStream;
	final CountDownLatch latch;
	
	BundleStartTask(RTCBroadcastStream stream, BundleMediaStreamImpl bundleStream, CountDownLatch latch) {
		this.stream = stream;
		this.bundleStream = bundleStream;
		this.latch = latch;
	}
	
	@Override
	public void run() {
		String currentThreadName = Thread.currentThread().getName();
		// The thread carries a descriptive name while the task runs and gets its old name back at
		// the end.
		Thread.currentThread().setName(String.format("BundleStart@%s:%s", stream.sourceStreamName, stream.streamId));
		try {
			if (stream.audioStream != null) {
				MediaDevice audioDevice = ((FlashToRTCTransformerStream) stream.sideStream).getAudioDevice();
				stream.log.debug("Audio media device: {}", audioDevice);
				if (audioDevice != null) {
					stream.audioStream.setDevice(audioDevice);
				}
			}
			if (stream.videoStream != null) {
				MediaDevice videoDevice = ((FlashToRTCTransformerStream) stream.sideStream).getVideoDevice();
				stream.log.debug("Video media device: {}", videoDevice);
				if (videoDevice != null) {
					stream.videoStream.setDevice(videoDevice);
				}
			}
		} catch (Exception e) {
			stream.log.warn("Exception setting devices on streams", e);
		}
		stream.log.debug("Bundle dtls/streams starting");
		bundleStream.setProstreamStartTime(stream.flashStream.getCreationTime());
		bundleStream.start(true);
		latch.countDown();
		stream.log.debug("Bundle started");
		Thread.currentThread().setName(currentThreadName);
	}
	
}
