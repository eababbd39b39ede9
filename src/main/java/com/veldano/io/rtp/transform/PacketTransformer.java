package com.veldano.io.rtp.transform;

/**
 * Transforms RTP and RTCP packets to and from their protected form.
 */
public interface PacketTransformer {

	/**
	 * @return true once the keys are available
	 */
	boolean isReady();

}
