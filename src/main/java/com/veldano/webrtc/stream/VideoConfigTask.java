/*
 * Waits for an AVC decoder configuration and then feeds the transformer stream the configuration
 * frame followed by every keyframe the codec holds, all with one timestamp. The thread is renamed
 * for the run and restored at exit; codecs other than AVC are only logged.
 */
package com.veldano.webrtc.stream;

import com.veldano.override.ProStream;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.codec.AVCVideo;
import org.red5.codec.IStreamCodecInfo;
import org.red5.codec.IVideoStreamCodec;
import org.red5.server.net.rtmp.event.VideoData;

/**
 * Task for sending video codec configuration packets
 *
 */
class VideoConfigTask implements Runnable {

	final IStreamCodecInfo codecInfo;

	final ProStream proStream;

	final FlashToRTCTransformerStream transformerStream;

	VideoConfigTask(FlashToRTCTransformerStream transformerStream, IStreamCodecInfo codecInfo, ProStream proStream) {
		this.transformerStream = transformerStream;
		this.codecInfo = codecInfo;
		this.proStream = proStream;
	}

	@Override
	public void run() {
		String currentThreadName = Thread.currentThread().getName();
		Thread.currentThread().setName(String.format("VideoDeviceConfig@%s:%s", transformerStream.streamName, transformerStream.streamId));
		FlashToRTCTransformerStream.log.debug("start");
		IVideoStreamCodec videoCodec = codecInfo.getVideoCodec();
		// Only AVC is handled; its configuration must reach the transformer before keyframes can
		// be decoded.
		if (videoCodec instanceof AVCVideo) {
			// we will try for 7 seconds to get the configuration data
			int sleep = 7000;
			IoBuffer videoConfig = null;
			// The 7000 ms budget in 250 ms steps allows up to 28 checks before giving up.
			do {
				// The codec is re-read from codecInfo on each pass, so one set after the task
				// started is still picked up.
				videoConfig = codecInfo.getVideoCodec().getDecoderConfiguration();
				if (videoConfig != null) {
					break;
				}
				// sleep for a 1/4 of a sec
				try {
					Thread.sleep(250L);
				} catch (InterruptedException e) {
				}
				// decrement by sleep time
				sleep -= 250L;
			} while (sleep > 0);
			FlashToRTCTransformerStream.log.debug("Video codec config loop exited");
			// have we got the video decoder configuration
			if (videoConfig != null) {
				FlashToRTCTransformerStream.log.debug("Has codec config: {}", videoConfig);
				IVideoStreamCodec.FrameData[] keyFrames = null;
				// dispatch config
				int ts = proStream.getCurrentTimestamp();
				VideoData videoConfigFrame = new VideoData(videoConfig, true);
				videoConfigFrame.setTimestamp(ts);
				// dispatch the packet
				try {
					// The config is sent before the keyframes so the decoder is set up when they
					// arrive.
					transformerStream.packetReceived(proStream, videoConfigFrame);
					// send key frames if they exist
					keyFrames = videoCodec.getKeyframes();
					FlashToRTCTransformerStream.log.debug("Has key frame(s): {} at {}", keyFrames.length, ts);
					for (IVideoStreamCodec.FrameData kframe : keyFrames) {
						VideoData keyframe = new VideoData(kframe.getFrame(), true);
						keyframe.setTimestamp(ts);
						transformerStream.packetReceived(proStream, keyframe);
					}

				} catch (Exception e) {
					// One try block covers the config and every keyframe, so an exception skips
					// the remaining keyframes and is only logged.
					FlashToRTCTransformerStream.log.warn("Exception receiving packet", e);
				}
			} else {
				FlashToRTCTransformerStream.log.trace("Video codec configuration data was missing");
			}
		} else {
			FlashToRTCTransformerStream.log.debug("Video type is not supported: {}", videoCodec.getName());
		}
		FlashToRTCTransformerStream.log.debug("exit");
		Thread.currentThread().setName(currentThreadName);
	}

}
