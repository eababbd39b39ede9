package com.veldano.io.rtp;

import com.veldano.io.rtp.transform.PacketTransformer;
import com.veldano.io.rtp.transform.dtls.DtlsPacketTransformer;
import com.veldano.webrtc.RTCConnection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedChannelException;

import javax.media.rtp.OutputDataStream;

import org.jitsi.service.neomedia.RawPacket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A representation of an <code>OutputDataStream</code> which transforms
 * written data and sends it to a target; subclasses do the actual sending.
 *
 */
public abstract class RTPConnectorOutputStream implements OutputDataStream {
	/**
	 * The Logger definition.
	 */
	private static final Logger logger = LoggerFactory.getLogger(RTPConnectorOutputStream.class);

	/**
	 * The enabled indicator.
	 */
	private boolean enabled = true;

	/**
	 * The number of bytes sent to the target.
	 */
	private long bytesSent = 0;

	/**
	 * The target specified by this instance that is to receive the data written
	 * into this stream i.e. pushed out of this instance into the network by
	 * {@link #write(byte[], int, int)}.
	 */
	protected InetSocketAddress target;

	/**
	 * The transformer to transform RTP packets into SRTP packets and vice versa.
	 */
	private PacketTransformer transformer;

	/**
	 * The RTC connection handling this output channel
	 */
	private RTCConnection rtcConnection;

	/**
	 * Sets the <code>PacketTransformer</code> that is to transform RTP
	 * packets into SRTP packets and vice versa.
	 *
	 * @param transformer the RTP packet to SRTP packet transformer
	 */
	public void addTransformer(PacketTransformer transformer) {
		logger.info("Transformer: {} ready? {}", transformer, transformer.isReady());
		// write() casts this to DtlsPacketTransformer, so any other PacketTransformer fails there
		// with a ClassCastException.
		this.transformer = transformer;
	}

	/**
	 * Sets the target of this <code>OutputDataStream</code> i.e. the peer
	 * that this instance is to send RTP and RTCP data to, unless one is
	 * already set.
	 *
	 * @param address the address of the peer
	 * @param port the port of the peer
	 */
	public void addTarget(InetAddress address, int port) {
		// The first target wins. A later, different target is only logged, never applied, so
		// output keeps going to the original peer.
		if (target == null) {
			target = new InetSocketAddress(address, port);
		} else if (target.getAddress().equals(address) && target.getPort() == port) {
			logger.debug("Target already set: {}", target);
		} else {
			logger.info("New target doesn't match exiting target: {} vs {}:{}", target, address, port);
		}
	}

	/**
	 * Sets the target of this <code>OutputDataStream</code> i.e. the peer
	 * that this instance is to send RTP and RTCP data to, unless one is
	 * already set.
	 *
	 * @param target the <code>InetSocketAddress</code> of the peer that this
	 * instance is to send RTP and RTCP data to
	 */
	public void addTarget(InetSocketAddress target) {
		if (this.target == null) {
			this.target = target;
		} else if (this.target.equals(target)) {
			logger.debug("Target already set: {}", this.target);
		} else {
			logger.info("New target doesn't match exiting target: {} vs {}", this.target, target);
		}
	}

	/**
	 * Disables this instance and clears its target.
	 */
	public void close() {
		if (enabled) {
			logger.debug("close - bytes sent: {}", bytesSent);
			// After close, write() returns length without sending. setEnabled(true) re-enables
			// writes, but the target stays null until addTarget sets one again.
			enabled = false;
			// simply null the target
			target = null;
		}
	}

	/**
	 * Gets the number of bytes sent to the target specified by this
	 * <code>OutputDataStream</code>.
	 *
	 * @return the number of bytes sent to the target specified by this
	 *         <code>OutputDataStream</code>
	 */
	public long getNumberOfBytesSent() {
		return bytesSent;
	}

	/**
	 * Sends the data contained in a specific buffer to a specific target
	 * i.e. pushes data out of the computer into the network.
	 *
	 * @param buffer the <code>RawPacket</code> which contains the data to send
	 * to the specified <code>target</code>
	 * @param target the <code>InetSocketAddress</code> which specifies where the data is to be sent
	 * @return the number of bytes sent
	 * @throws IOException if an error occurs while sending the data
	 */
	protected abstract int sendToTarget(RawPacket buffer, InetSocketAddress target) throws IOException;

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
	 * @param rtcConn the RTC connection handling this output channel
	 */
	public void setRTCConnection(RTCConnection rtcConn) {
		rtcConnection = rtcConn;
	}

	/**
	 * Transforms the data contained in a specific buffer and sends it to the target.
	 *
	 * @param buffer a byte array that contains the data to be sent into the
	 * socket
	 * @param offset the offset in <tt>buffer</tt> at which the data to be sent
	 * into the socket to be sent starts
	 * @param length the number of bytes from <tt>buffer</tt> starting at
	 * <tt>offset</tt> representing the data to be sent into the socket
	 * @return the number of bytes actually sent into the socket, -1 on failure
	 * or <tt>length</tt> if disabled or the send failed with an exception
	 * @see OutputDataStream#write(byte[], int, int)
	 */
	@Override
	public int write(byte[] buffer, int offset, int length) {
		// A disabled stream reports the full length as written, so callers see no error.
		if (enabled) {
			if (target == null) {
				// Only logged: the send is still attempted with a null target and the outcome is
				// left to the subclass.
				logger.warn("Write called without a target!");
			}
			if (buffer != null) {
				// Transforms even before DTLS is ready; a null result means nothing can be sent
				// yet.
				RawPacket inPkt = ((DtlsPacketTransformer) transformer).transform(buffer, offset, length);
				if (logger.isDebugEnabled() && !transformer.isReady()) {
					logger.info("DTLS isn't ready yet. Transformer: {}", transformer);
				}
				if (inPkt != null) {
					// send the packet
					try {
						// send the raw packet
						int sent = sendToTarget(inPkt, target);
						// Only a positive count is added to bytesSent and refreshes the
						// connection's send time.
						if (sent > 0) {
							// check the sent amount
							if (sent < inPkt.getLength()) {
								logger.warn("Sent amount: {} was less than the packet size: {}", sent, inPkt.getLength());
							}
							bytesSent += sent;
							// update rtc connection to prevent idle disconnect
							rtcConnection.updateSendPacketTime(System.currentTimeMillis());
						}
						// Zero or negative counts from the subclass are passed straight back to
						// the caller.
						return sent;
					} catch (ClosedChannelException cce) {
						if (logger.isDebugEnabled()) {
							logger.warn("Closed exception on send", cce);
						}
						// we've been closed, ensure our enabled flag is off and the target is null
						close();
					} catch (Throwable t) {
						// Any other failure also falls through to return length and leaves the
						// stream enabled.
						logger.warn("Exception on send", t);
					}
				} else {
					logger.warn("Failed to send packet: {}, transformer ready? {}", inPkt, transformer.isReady());
					// -1 only when the transformer yields no packet or the buffer is null.
					return -1;
				}
			} else {
				logger.warn("Write called with null buffer!");
				return -1;
			}
		}
		return length;
	}

	/**
	 * @return whether the DTLS transformer is ready
	 */
	public boolean isDTLSReady() {
		return transformer.isReady();
	}
}
