package com.veldano.io.rtp.transform.srtp;

import com.veldano.io.rtp.AbstractRTPConnector;
import com.veldano.io.rtp.transform.TransformEngine;

/**
 * Controls the keying of SRTP for a media transport.
 */
public interface SrtpControl {

	/**
	 * @return true once the key exchange has started
	 */
	boolean isStarted();

	/**
	 * @return true when this control owns the session that others share
	 */
	boolean isMaster();

	TransformEngine getTransformEngine();

	/**
	 * Starts the key exchange over the connector set before.
	 */
	void start();

	void setConnector(AbstractRTPConnector connector);

	/**
	 * Releases what the control holds for a user.
	 *
	 * @param user the stream that used this control
	 */
	void cleanup(Object user);

}
