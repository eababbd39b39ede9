/*
 * Sends one broadcast: run wraps the data with the sender's peerId attribute and timestamp, then
 * writes it to every other RTCConnection in the sender's scope, or does nothing when the sender
 * has no scope.
 */
package com.veldano.webrtc.websocket.listener;

import com.veldano.webrtc.RTCConnection;

import org.red5.server.api.IConnection;
import org.red5.server.api.scope.IScope;

/**
 * Relays the data of a client's sendBroadcast to the other RTC connections of its scope.
 */
class BroadcastTask implements Runnable {

	final JSONDataListener listener;

	final RTCConnection sender;

	final String jsonData;

	final long timestamp;

	BroadcastTask(JSONDataListener listener, RTCConnection sender, String jsonData, long timestamp) {
		this.listener = listener;
		this.sender = sender;
		this.jsonData = jsonData;
		this.timestamp = timestamp;
	}

	@Override
	public void run() {
		IScope scope = sender.getScope();
		if (scope == null) {
			JSONDataListener.logger.debug("Broadcast sender has no scope: {}", sender);
			return;
		}
		// jsonData goes in unquoted, as a JSON value: data {"a":1}, peerId p1 and ts 5 give
		// {"data":{"a":1},"from":"p1","ts":5}.
		String message = String.format("{\"data\":%s,\"from\":\"%s\",\"ts\":%d}", jsonData, sender.getStringAttribute("peerId"), timestamp);
		for (IConnection conn : scope.getClientConnections()) {
			// Connections of other kinds are skipped, and the sender does not get its own
			// broadcast.
			if (conn instanceof RTCConnection && !sender.equals(conn)) {
				((RTCConnection) conn).writeMessage(message);
			}
		}
	}

}
