/*
 * Holds the PacketTransformer for a TransformOutputStream owner, which can delegate its getter and
 * setter here. The transformer is null until it is set.
 */
package com.veldano.io.rtp.transform;

/**
 * Holds the transformer on behalf of a <tt>TransformOutputStream</tt>.
 */
public class TransformOutputStreamImpl {

	private final TransformOutputStream owner;

	private PacketTransformer transformer;

	public TransformOutputStreamImpl(TransformOutputStream owner) {
		this.owner = owner;
	}

	public PacketTransformer getTransformer() {
		return transformer;
	}

	public void setTransformer(PacketTransformer transformer) {
		this.transformer = transformer;
	}

}
