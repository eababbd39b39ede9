/*
 * One-shot task that sleeps for the source stream's bitrate send delay, then asks it to send a
 * bitrate message for one audio stream index, unless the SSRC is -1 or the stream has stopped by
 * then.
 */
package com.veldano.webrtc.stream;

import org.jitsi.impl.neomedia.AudioMediaStreamImpl;

class AudioBitrateSender implements Runnable {

	final RTCSourceStream sourceStream;
	final int ssrc;
	final AudioMediaStreamImpl audioStream;
	final int index;
	
	AudioBitrateSender(RTCSourceStream sourceStream, int ssrc, AudioMediaStreamImpl audioStream, int streamIndex) {
		this.sourceStream = sourceStream;
		this.ssrc = ssrc;
		this.audioStream = audioStream;
		this.index = streamIndex;
	}
	
	@Override
	public void run() {
		try {
			Thread.sleep(sourceStream.getBitrateSendDelay());
			if (this.ssrc != -1 && !sourceStream.stopped) {
				if (sourceStream.useTmmbr) {
					// useTmmbr picks TMMBR over REMB, and audioBitrate is multiplied by 1000
					// first, so 64 becomes 64000; any throwable, including interruption, is
					// swallowed.
					sourceStream.maybeSendTmmbr(this.audioStream, this.index, sourceStream.audioBitrate * 1000);
				} else {
					sourceStream.maybeSendRemb(this.audioStream, this.index, sourceStream.audioBitrate * 1000);
				}
			}
		} catch (Throwable t) {}
	}
	
}
