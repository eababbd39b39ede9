/*
 * Only session destruction does anything here; the service and other session callbacks are empty.
 * A destroyed session's RTC connection is closed only while JSONDataListener's static cleanup flag
 * is on.
 */
package com.veldano.webrtc.websocket.listener;

import com.veldano.webrtc.RTCConnection;

import org.apache.mina.core.service.IoService;
import org.apache.mina.core.service.IoServiceListener;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

/**
 * Watches the sessions of the websocket service. With aggressive connection cleanup on, the RTC
 * connection of a destroyed session is closed at once.
 */
class SocketServiceListener implements IoServiceListener {

	final JSONDataListener listener;

	SocketServiceListener(JSONDataListener listener) {
		this.listener = listener;
	}

	@Override
	public void serviceActivated(IoService service) throws Exception {
	}

	@Override
	public void serviceIdle(IoService service, IdleStatus idleStatus) throws Exception {
	}

	@Override
	public void serviceDeactivated(IoService service) throws Exception {
	}

	@Override
	public void sessionCreated(IoSession session) throws Exception {
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
	}

	@Override
	public void sessionDestroyed(IoSession session) throws Exception {
		// With the flag off, this listener leaves a destroyed session's connection open.
		if (JSONDataListener.aggressiveConnectionCleanup) {
			// The RTC connection is found through the session attribute under CONNECTION_TAG, and
			// a session without one is skipped.
			RTCConnection conn = (RTCConnection) session.getAttribute(RTCConnection.CONNECTION_TAG);
			if (conn != null) {
				JSONDataListener.logger.debug("Closing connection of destroyed session: {}", session.getId());
				conn.close("Websocket session destroyed");
				conn.close();
			}
		}
	}

}
