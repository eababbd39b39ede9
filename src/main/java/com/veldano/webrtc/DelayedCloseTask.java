package com.veldano.webrtc;

/**
 *
 * Delayed closing task for WebRTC connections.
 *
 *
 */
class DelayedCloseTask implements Runnable {

	final RTCConnection connection;

	/**
	 * Ctor
	 * 
	 * @param connection
	 */
	DelayedCloseTask(RTCConnection connection) {
		// The task keeps a strong reference to the connection until it finishes.
		this.connection = connection;
	}

	@Override
	public void run() {
		// An interrupt only cuts the wait short; the flag is still checked.
		try {
			// wait two seconds before checking rtp active state again
			Thread.sleep(2000L);
		} catch (InterruptedException e) {
			//ignore
		}
		// A setSession() call during the wait sets the flag back to true, so a connection that got
		// a new session is not closed.
		if (!connection.rtpActive.get()) {
			RTCConnection.log.debug("Closing connection after releasing streams");
			connection.close();
		}
	}

}
