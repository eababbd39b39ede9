package com.veldano.webrtc.stream;

import javax.media.Buffer;

/**
 * Provides a means for handling events for each of the media data types:
 * audio and video.
 */
public interface IBufferHandler {

	/**
	 * Handles audio buffers.
	 * 
	 * @param audioBuffer Buffer
	 */
	void audioBufferReceived(Buffer audioBuffer);

	/**
	 * Handles video buffers.
	 * 
	 * @param videoBuffer Buffer
	 */
	void videoBufferReceived(Buffer videoBuffer);
}
