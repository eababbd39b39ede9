package com.veldano.webrtc.stream;

import com.veldano.override.ProStream;

import org.red5.server.api.IConnection;
import org.red5.server.api.listeners.IConnectionListener;

/**
 * Starts the broadcast stream of an RTC stream when its connection connects and stops it when the
 * connection goes away.
 */
class FlashStreamConnectionListener implements IConnectionListener {

	final RTCStream stream;

	FlashStreamConnectionListener(RTCStream stream) {
		this.stream = stream;
	}

	@Override
	public void notifyConnected(IConnection conn) {
		ProStream flashStream = stream.getFlashStream();
		if (flashStream != null) {
			stream.log.debug("Starting broadcast stream {} on connect", flashStream.getPublishedName());
			flashStream.start();
			flashStream.startPublishing();
		}
	}

	@Override
	public void notifyDisconnected(IConnection conn) {
		ProStream flashStream = stream.flashStream;
		if (flashStream != null) {
			stream.log.debug("Stopping broadcast stream {} on disconnect", flashStream.getPublishedName());
			flashStream.stop();
		}
	}

}
