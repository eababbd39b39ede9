package com.veldano.io.rtp.transform;

/**
 * Groups the transformer of a media transport.
 */
public interface TransformEngine {

	PacketTransformer getRTPTransformer();

}
