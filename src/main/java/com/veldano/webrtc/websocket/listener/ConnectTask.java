package com.veldano.webrtc.websocket.listener;

import com.veldano.webrtc.RTCConnection;

/**
 * Finishes an application connect off the websocket thread: it records the result on the
 * connection, reports it over the signal channel and closes a connection the application refused.
 */
class ConnectTask implements Runnable {

	final JSONDataListener listener;

	final RTCConnection conn;

	/**
	 * 0 when the application accepted the connection, more when it refused or failed.
	 */
	final int smells;

	ConnectTask(JSONDataListener listener, RTCConnection conn, int smells) {
		this.listener = listener;
		this.conn = conn;
		this.smells = smells;
	}

	@Override
	public void run() {
		try {
			// the listeners hear of the connection just before its handshake answer is written: let it go first
			Thread.sleep(500);
		} catch (InterruptedException e) {
			return;
		}
		conn.setApplicationConnectResult(smells);
		if (smells == 0) {
			JSONDataListener.logger.debug("Application connect success: {}", conn.getSessionId());
			conn.writeMessage("{\"data\":{\"type\":\"status\",\"code\":\"NetConnection.Connect.Success\"}}");
		} else {
			JSONDataListener.logger.info("Application connect rejected: {}", conn.getSessionId());
			conn.writeMessage("{\"data\":{\"type\":\"error\",\"code\":\"NetConnection.Connect.Rejected\"}}");
			conn.close("Application connect rejected");
			conn.close();
		}
	}

}
