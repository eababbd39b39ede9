package com.veldano.server.stream.webrtc;

/**
 * A connection whose signalling runs over a websocket and whose media runs over WebRTC.
 */
public interface IWebRTCConnection {

	/**
	 * Closes the websocket that carries the signalling.
	 */
	void closeSignalChannel();

	/**
	 * @return true when the connection records what it publishes
	 */
	boolean isRecord();

}
