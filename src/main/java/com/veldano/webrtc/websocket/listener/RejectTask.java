package com.veldano.webrtc.websocket.listener;

import org.red5.net.websocket.WebSocketConnection;

/**
 * Tells a websocket client that the licence allows no further connection, then closes its
 * websocket.
 */
class RejectTask implements Runnable {

	static final String LICENSE_MESSAGE = "{\"data\":{\"type\":\"error\",\"code\":\"NetConnection.Connect.Rejected\",\"message\":\"Server license limit has been reached\"}}";

	final JSONDataListener listener;

	final WebSocketConnection connection;

	RejectTask(JSONDataListener listener, WebSocketConnection connection) {
		this.listener = listener;
		this.connection = connection;
	}

	@Override
	public void run() {
		JSONDataListener.logger.info("Rejecting websocket connection: {}", connection.getId());
		try {
			// the listeners hear of the connection just before its handshake answer is written: let it go first
			Thread.sleep(500);
			connection.send(LICENSE_MESSAGE);
		} catch (Exception e) {
			JSONDataListener.logger.warn("Exception sending rejection to {}", connection.getId(), e);
		} finally {
			// closes once the rejection is flushed
			connection.close();
		}
	}

}
