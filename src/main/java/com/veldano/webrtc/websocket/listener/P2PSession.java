package com.veldano.webrtc.websocket.listener;

import com.veldano.webrtc.RTCConnection;

/**
 * Relays peer-to-peer signalling (offers, answers and candidates) between two browser connections
 * of one scope, each known by its peer id.
 */
class P2PSession {

	final JSONDataListener listener;

	private String fromPeerId;

	private RTCConnection fromConn;

	private String toPeerId;

	private RTCConnection toConn;

	P2PSession(JSONDataListener listener, String fromPeerId, RTCConnection fromConn, String toPeerId, RTCConnection toConn) {
		this.listener = listener;
		this.fromPeerId = fromPeerId;
		this.fromConn = fromConn;
		this.toPeerId = toPeerId;
		this.toConn = toConn;
	}

	/**
	 * Sets the peer that the offering side talks to.
	 */
	void setPeer(String peerId, RTCConnection conn) {
		toPeerId = peerId;
		toConn = conn;
	}

	/**
	 * Sends a signalling message to the given peer, marked with the id of the other one.
	 */
	void send(String peerId, String jsonMessage) {
		RTCConnection target = null;
		String from = null;
		if (peerId != null && peerId.equals(toPeerId)) {
			target = toConn;
			from = fromPeerId;
		} else if (peerId != null && peerId.equals(fromPeerId)) {
			target = fromConn;
			from = toPeerId;
		}
		if (target != null) {
			target.writeMessage(String.format("{\"data\":%s,\"from\":\"%s\"}", jsonMessage, from));
		} else {
			JSONDataListener.logger.debug("No connection for peer: {}", peerId);
		}
	}

	/**
	 * Detaches the session from both connections.
	 */
	void close() {
		if (fromConn != null) {
			fromConn.removeAttribute("p2p-session");
		}
		if (toConn != null) {
			toConn.removeAttribute("p2p-session");
		}
		fromConn = null;
		toConn = null;
	}

}
