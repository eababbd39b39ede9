package com.veldano.server.stream;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.veldano.webrtc.RTCConnection;

import org.junit.jupiter.api.Test;

public class VeldaNoConnManagerTest {

	@Test
	public void licenceGateRefusesEveryConnection() {
		// as WebRTCPlugin registers the type and JSONDataListener asks for a connection
		VeldaNoConnManager.add(RTCConnection.class);
		assertNull(VeldaNoConnManager.createProConnection(RTCConnection.class));
	}

}
