package com.veldano.webrtc.websocket.listener;

import org.red5.net.websocket.WebSocketConnection;
import org.red5.net.websocket.model.ConnectionType;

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
			// the listeners hear of the connection before its handshake answer is written: send after it
			for (int i = 0; i < 100 && connection.getType() != ConnectionType.DIRECT; i++) {
				Thread.sleep(10);
			}
			connection.send(LICENSE_MESSAGE);
		} catch (Exception e) {
			JSONDataListener.logger.warn("Exception sending rejection to {}", connection.getId(), e);
		} finally {
			// closes once the rejection is flushed
			connection.close();
		}
	}

}
