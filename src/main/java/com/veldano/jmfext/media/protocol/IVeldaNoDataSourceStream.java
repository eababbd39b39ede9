package com.veldano.jmfext.media.protocol;

import com.veldano.webrtc.model.MediaSample;
import com.veldano.webrtc.stream.IBufferHandler;

import java.io.IOException;

import javax.media.protocol.BufferTransferHandler;

/**
 * Defines additional contract for handling different MediaSample types.
 *
 */
public interface IVeldaNoDataSourceStream {
	
	/**
	 * Start this stream source.
	 * @throws IOException Thrown when the stream fails to start.
	 */
	public void start() throws IOException;
	
	/**
	 * Sets the internal buffer handler.
	 * @param bufferHandler Buffer handler
	 */
	public void setBufferHandler(IBufferHandler bufferHandler);
	
	/**
	 * Offers Media Sample to the stream.
	 * @param mediaSample
	 * @return true if queued; false if not.
	 */
	public boolean offer(MediaSample mediaSample);
	
	/**
	 * Returns Buffer Transfer Handler.
	 * @return BufferTransferHandler
	 */
	public BufferTransferHandler getBufferTransferHandler();

}
