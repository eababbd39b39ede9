package com.veldano.io;

import java.util.concurrent.BlockingQueue;

import org.ice4j.socket.IceSocketWrapper;
import org.ice4j.stack.RawMessage;

/**
 * The socket that ICE selected for one media transport, with the queue of the messages it
 * receives.
 */
public interface StreamConnector {

	/**
	 * Transport protocol of a connector.
	 */
	enum Protocol {
		UDP, TCP
	}

	/**
	 * @return the socket used to send
	 */
	IceSocketWrapper getSocket();

	/**
	 * @return the queue that received messages are put on (a LinkedTransferQueue)
	 */
	BlockingQueue<RawMessage> getIncomingMessageQueue();

	String getName();

	void setName(String name);

	Protocol getProtocol();

}
