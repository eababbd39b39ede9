/*
 * One-shot task that sleeps for the source stream's bitrate send delay, then asks it to send a
 * bitrate message for one video stream index, unless the SSRC is -1 or the stream has stopped.
 */
package com.veldano.webrtc.stream;

import org.jitsi.impl.neomedia.VideoMediaStreamImpl;

class VideoBitrateSender implements Runnable {

	final RTCSourceStream sourceStream;
	final int ssrc;
	final VideoMediaStreamImpl videoStream;
	final int index;
	
	VideoBitrateSender(RTCSourceStream sourceStream, int ssrc, VideoMediaStreamImpl videoStream, int streamIndex) {
		this.sourceStream = sourceStream;
		this.ssrc = ssrc;
		this.videoStream = videoStream;
		this.index = streamIndex;
	}
	
	@Override
	public void run() {
		try {
			Thread.sleep(sourceStream.getBitrateSendDelay());
			if (this.ssrc != -1 && !sourceStream.stopped) {
				if (sourceStream.useTmmbr) {
					// useTmmbr picks TMMBR over REMB, and videoBitrate is multiplied by 1000
					// first, so 500 becomes 500000; any throwable is swallowed.
					sourceStream.maybeSendTmmbr(this.videoStream, this.index, sourceStream.videoBitrate * 1000);
				} else {
					sourceStream.maybeSendRemb(this.videoStream, this.index, sourceStream.videoBitrate * 1000);
				}
			}
		} catch (Throwable t) {}
	}
	
}
