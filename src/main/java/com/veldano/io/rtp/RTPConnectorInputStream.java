package com.veldano.io.rtp;

import com.veldano.io.StreamConnector;
import com.veldano.io.rtp.transform.PacketTransformer;
import com.veldano.jmfext.procesor.IProRTPInputProcessor;
import com.veldano.webrtc.RTCConnection;

import java.util.concurrent.LinkedTransferQueue;

import org.ice4j.socket.IceSocketWrapper;
import org.ice4j.stack.RawMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Input side of an RTP connector; incoming messages are read from the
 * connector's message queue by a <code>RTPReceiveThread</code>.
 *
 */
public class RTPConnectorInputStream {

	/**
	 * The Logger definition.
	 */
	static final Logger logger = LoggerFactory.getLogger(RTPConnectorInputStream.class);

	/**
	 * Indicates whether this instance is closed.
	 */
	boolean closed;

	/**
	 * The enabled indicator.
	 */
	private boolean enabled = true;

	/**
	 * The received amount of bytes.
	 */
	long receivedBytes;

	/**
	 * The queue of data to feed reads.
	 */
	final LinkedTransferQueue<RawMessage> incomingMessageQueue;

	/**
	 * Created and started by addTransformer; close() interrupts it.
	 */
	private Thread receiverThread;

	/**
	 * The wrapped socket.
	 */
	protected final IceSocketWrapper socket;

	/**
	 * The processor to handle incoming RTP packets
	 */
	final IProRTPInputProcessor processor;

	/**
	 * The RTC connection handling this input channel
	 */
	RTCConnection rtcConnection;

	/**
	 * Name of connector for convenience
	 */
	private final String connectorName;

	/**
	 * Ctor.
	 *
	 * @param connector stream connector
	 * @param processor rtp processor
	 */
	public RTPConnectorInputStream(StreamConnector connector, IProRTPInputProcessor processor) {
		// get the channels socket
		socket = connector.getSocket();
		logger.debug("Channel: {}", socket);
		// set incoming message queue
		incomingMessageQueue = (LinkedTransferQueue<RawMessage>) connector.getIncomingMessageQueue();
		logger.debug("IncomingMessageQueue size at ctor: {}", incomingMessageQueue.size());
		// set processor
		this.processor = processor;
		logger.debug("Processor: {}", processor);
		// set connector name
		connectorName = connector.getName();
	}

	/**
	 * Add the packet transformer and start the receive thread.
	 *
	 * @param transformer the packet transformer to use
	 */
	public void addTransformer(PacketTransformer transformer) {
		logger.debug("Transformer: {} ready? {}", transformer, transformer.isReady());
		// Without a socket no receive thread is started, so messages on the queue are never read
		// or counted.
		if (socket != null) {
			receiverThread = new RTPReceiveThread(this, transformer);
			// Daemon, so a running receive loop does not keep the JVM alive on shutdown.
			receiverThread.setDaemon(true);
			// Named after the connector, e.g. "RTPRecv@" plus the connector name, so each receive
			// thread can be told apart.
			receiverThread.setName(String.format("RTPRecv@%s", connectorName));
			// start the receive thread
			receiverThread.start();
		}
	}

	/**
	 * Ends any reads from the managed message queue.
	 */
	public void close() {
		logger.debug("IncomingMessageQueue size on close({}): {}", connectorName, incomingMessageQueue.size());
		if (!closed) {
			// Set before the interrupt. The receive loop checks closed on every pass, and the
			// interrupt cuts short its idle sleep so it exits without waiting out the pause.
			closed = true;
			// close the receive thread, if addTransformer started one
			if (receiverThread != null) {
				receiverThread.interrupt();
			}
		}
	}

	/**
	 * Gets the number of bytes received by this instance.
	 *
	 * @return the number of bytes received
	 */
	public long getNumberOfReceivedBytes() {
		return receivedBytes;
	}

	/**
	 * Enables or disables this instance.
	 *
	 * @param enabled <code>true</code> to enable this instance; otherwise,
	 * <code>false</code>
	 */
	public void setEnabled(boolean enabled) {
		if (this.enabled != enabled) {
			if (logger.isDebugEnabled()) {
				logger.debug("setEnabled: {}", enabled);
			}

			this.enabled = enabled;
		}
	}

	/**
	 * Sets the RTCConnection instance.
	 * 
	 * @param rtcConn the RTC connection handling this input channel
	 */
	public void setRTCConnection(RTCConnection rtcConn) {
		// The receive thread reads this for its duty, its connected state and to record receive
		// times.
		rtcConnection = rtcConn;
	}

}
