package com.veldano.webrtc;

import org.red5.server.Client;
import org.red5.server.ClientRegistry;

/**
 * The Red5 client of an RTC connection; its id is the peer id of the websocket.
 */
public class RTCClient extends Client {

	public RTCClient(String id, ClientRegistry registry) {
		super(id, registry);
	}

}
