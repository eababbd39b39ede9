package com.veldano.io.rtp.transform;

/**
 * An output stream which holds a <tt>PacketTransformer</tt> of RTP and RTCP packets.
 */
public interface TransformOutputStream {

	PacketTransformer getTransformer();

	void setTransformer(PacketTransformer transformer);

}
