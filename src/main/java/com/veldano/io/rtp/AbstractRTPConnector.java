package com.veldano.io.rtp;

import com.veldano.io.StreamConnector;
import com.veldano.jmfext.procesor.IProRTPInputProcessor;
import com.veldano.webrtc.RTCConnection;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns the lazily created input and output streams of one RTP transport.
 */
public abstract class AbstractRTPConnector {

	private static final Logger logger = LoggerFactory.getLogger(AbstractRTPConnector.class);

	/**
	 * The socket and incoming queue that ICE selected.
	 */
	protected final StreamConnector connector;

	/**
	 * Receives the packets read from the connector.
	 */
	protected final IProRTPInputProcessor processor;

	/**
	 * The RTC connection handling this transport.
	 */
	protected final RTCConnection rtcConnection;

	private RTPConnectorInputStream inputStream;

	private RTPConnectorOutputStream outputStream;

	protected AbstractRTPConnector(StreamConnector connector, IProRTPInputProcessor processor, RTCConnection conn) {
		this.connector = connector;
		this.processor = processor;
		this.rtcConnection = conn;
	}

	protected abstract RTPConnectorInputStream createInputStream() throws IOException;

	protected abstract RTPConnectorOutputStream createOutputStream() throws IOException;

	public StreamConnector getConnector() {
		return connector;
	}

	public String getId() {
		return connector.getName();
	}

	/**
	 * @return the input stream, created and started on the first call
	 */
	public synchronized RTPConnectorInputStream getDataInputStream() throws IOException {
		if (inputStream == null) {
			inputStream = createInputStream();
		}
		return inputStream;
	}

	/**
	 * @return the output stream, created on the first call
	 */
	public synchronized RTPConnectorOutputStream getDataOutputStream() throws IOException {
		if (outputStream == null) {
			outputStream = createOutputStream();
		}
		return outputStream;
	}

	/**
	 * Closes the streams created so far.
	 */
	public synchronized void close() {
		logger.debug("close {}", getId());
		if (inputStream != null) {
			inputStream.close();
			inputStream = null;
		}
		if (outputStream != null) {
			outputStream.close();
			outputStream = null;
		}
	}

}
