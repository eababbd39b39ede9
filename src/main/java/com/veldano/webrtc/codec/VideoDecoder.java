package com.veldano.webrtc.codec;

import com.veldano.webrtc.model.MediaSample;

/**
 * Base interface for all video decoders.
 * 
 * 
 */
public interface VideoDecoder {
	/**
	 * Empty byte array.
	 * <p>
	 * Used to return an empty buffer
	 */
	public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

	/**
	 * Return the width for the decoder
	 * 
	 * @return
	 */
	public int getWidth();

	/**
	 * Return the height for the decoder
	 * 
	 * @return
	 */
	public int getHeight();

	/**
	 * Returns the frames per second from the decoder.
	 */
	public float getFps();

	/**
	 * Release all resources held.
	 */
	public void close();
	
	/**
	 * Decode the given media sample.
	 * 
	 * @param mediaSample
	 */
	public void decode(MediaSample mediaSample);


	/**
	 * FOR TESTING PURPOSES
	 */
	public void test();
}
