/*
 * Long-running task that waits one PLI interval, then loops until the source stream stops. On each
 * pass it calls maybeSendPli for the video stream and sleeps for the milliseconds it returns.
 */
package com.veldano.webrtc.stream;

import org.jitsi.impl.neomedia.VideoMediaStreamImpl;

class PliSender implements Runnable {

	final RTCSourceStream sourceStream;
	final int ssrc;
	final int streamId;
	final VideoMediaStreamImpl videoStream;
	
	PliSender(RTCSourceStream sourceStream, int ssrc, int streamId, VideoMediaStreamImpl videoStream) {
		this.sourceStream = sourceStream;
		this.ssrc = ssrc;
		this.streamId = streamId;
		this.videoStream = videoStream;
	}
	
	@Override
	public void run() {
		sourceStream.log.debug("PLI interval: {} ms", sourceStream.pliInterval);
		Thread.currentThread().setName(String.format("PLISender@%s:%s", sourceStream.sourceStreamName, Integer.toUnsignedString(ssrc)));
		try {
			Thread.sleep(sourceStream.pliInterval);
		} catch (InterruptedException e1) {
		}
		do {
			try {
				if (streamId != -1) {
					// the source stream returns how long to wait before the next PLI
					Thread.sleep(sourceStream.maybeSendPli(videoStream, streamId, sourceStream.pliInterval));
				} else {
					Thread.sleep(sourceStream.pliInterval);
				}
			} catch (Throwable t) {
				// Any throwable, including an interrupt, ends the loop.
				break;
			}
		} while (!sourceStream.stopped);
	}
	
}
