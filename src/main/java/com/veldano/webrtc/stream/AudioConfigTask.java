/*
 * Polls the stream's codec info for an AAC decoder configuration and, once it appears, feeds it
 * into the transformer stream as a configuration audio frame stamped with the stream's current
 * timestamp. The task runs on whatever thread executes it, renaming that thread for its duration
 * and restoring the old name at exit. Codecs other than AAC are only logged.
 */
package com.veldano.webrtc.stream;

import com.veldano.override.ProStream;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.codec.AACAudio;
import org.red5.codec.IAudioStreamCodec;
import org.red5.codec.IStreamCodecInfo;
import org.red5.server.net.rtmp.event.AudioData;

/**
 * Task for sending audio codec configuration packets
 *
 */
class AudioConfigTask implements Runnable {

	final IStreamCodecInfo codecInfo;

	final ProStream proStream;

	final FlashToRTCTransformerStream transformerStream;

	AudioConfigTask(FlashToRTCTransformerStream transformerStream, IStreamCodecInfo codecInfo, ProStream proStream) {
		this.transformerStream = transformerStream;
		this.codecInfo = codecInfo;
		this.proStream = proStream;
	}

	@Override
	public void run() {
		String currentThreadName = Thread.currentThread().getName();
		// The thread name carries the stream name and id so log lines can be traced to a stream;
		// the saved name is put back at the end of run.
		Thread.currentThread().setName(String.format("AudioDeviceConfig@%s:%s", transformerStream.streamName, transformerStream.streamId));
		FlashToRTCTransformerStream.log.debug("start");
		IAudioStreamCodec audioCodec = codecInfo.getAudioCodec();
		if (audioCodec instanceof AACAudio) {
			// we will try for 2 seconds to get the configuration data
			int sleep = 2000;
			IoBuffer audioConfig = null;
			// The 2000 ms budget drops by 250 after each sleep, so there are at most 8 checks (at
			// 2000, 1750, ... 250) before the loop exits at 0. An interrupted sleep still counts
			// as a full step.
			do {
				// The codec is fetched from codecInfo again on each pass, so a codec set after the
				// task started is still seen.
				audioConfig = codecInfo.getAudioCodec().getDecoderConfiguration();
				if (audioConfig != null) {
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
			FlashToRTCTransformerStream.log.debug("Audio codec config loop exited");
			// have we got the audio decoder configuration
			if (audioConfig != null) {
				FlashToRTCTransformerStream.log.debug("Has codec config: {}", audioConfig);
				// dispatch config
				AudioData audioConfigFrame = new AudioData(audioConfig, true);
				audioConfigFrame.setTimestamp(proStream.getCurrentTimestamp());
				// dispatch the packet
				try {
					// The config frame goes through the same packetReceived path as live packets;
					// a failure is only logged, so the thread name is still restored.
					transformerStream.packetReceived(proStream, audioConfigFrame);
				} catch (Exception e) {
					FlashToRTCTransformerStream.log.debug("Exception dispatching audio config", e);
				}
			} else {
				FlashToRTCTransformerStream.log.debug("Audio codec configuration data was missing");
			}
		} else {
			FlashToRTCTransformerStream.log.debug("Audio type is: {}", audioCodec.getName());
		}
		FlashToRTCTransformerStream.log.debug("exit");
		Thread.currentThread().setName(currentThreadName);
	}

}
