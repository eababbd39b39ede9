package com.veldano.io.rtp.transform;

import com.veldano.io.StreamConnector;
import com.veldano.io.rtp.RTPConnectorTCPOutputStream;

/**
 * TCP output stream which holds a <tt>PacketTransformer</tt> of RTP and RTCP
 * packets.
 *
 */
public class TransformTCPOutputStream extends RTPConnectorTCPOutputStream implements TransformOutputStream {

	/**
	 * The actual <tt>TransformOutputStream</tt> implementation which does not
	 * depend on the super class.
	 */
	private final TransformOutputStreamImpl outputStreamImpl = new TransformOutputStreamImpl(this);

	/**
	 * Ctor
	 * 
	 * @param connector Stream connector
	 */
	public TransformTCPOutputStream(StreamConnector connector) {
		// The outputStreamImpl initialiser runs after this call, so the impl exists once
		// construction returns.
		super(connector);
	}

	/**
	 * Gets the <tt>PacketTransformer</tt> of RTP and RTCP packets specified by
	 * this instance.
	 *
	 * @return the <tt>PacketTransformer</tt> of RTP and RTCP packets specified
	 * by this instance
	 */
	@Override
	public PacketTransformer getTransformer() {
		// Read from outputStreamImpl, not from the base class field that addTransformer sets.
		return outputStreamImpl.getTransformer();
	}

	/**
	 * Sets the <tt>PacketTransformer</tt> of RTP and RTCP packets specified by
	 * this instance.
	 *
	 * @param transformer the <tt>PacketTransformer</tt> of RTP and RTCP packets
	 * to be specified by this instance
	 */
	@Override
	public void setTransformer(PacketTransformer transformer) {
		// Stored in outputStreamImpl; the base class field set by addTransformer stays as it is.
		outputStreamImpl.setTransformer(transformer);
	}
}
