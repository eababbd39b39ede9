package com.veldano.webrtc.codec;

import com.veldano.webrtc.model.VideoContextInfo;

import java.awt.Dimension;

import org.jcodec.codecs.h264.mp4.AvcCBox;
import org.jitsi.impl.neomedia.format.VideoMediaFormatImpl;
import org.slf4j.Logger;

/**
 * Base class for the video decoders used by the model.
 * 
 * 
 */
public abstract class RTMPVideoCodec implements VideoDecoder {

	/**
	 * Logger
	 */
    protected Logger log;

	protected AvcCBox avcCBox;
	
	protected int fps;

	protected int packetizationMode;

	/**
	 * One instance per decoder. getWidth and getHeight need a size set on it first.
	 */
	protected VideoContextInfo videoInfo = new VideoContextInfo();

	protected OwnerInterface owner;

	/**
	 * Release all resources held.
	 */
	@Override
	public abstract void close();

	/**
	 * Get the information
	 *
	 * @return the videoInfo
	 */
	public VideoContextInfo getVideoInfo() {
		return videoInfo;
	}

	/**
	 * Get the width from the info holder.
	 *
	 * @return the width
	 */
	@Override
	public int getWidth() {
		return videoInfo.getSize().width;
	}

	/**
	 * Get the height from the info holder.
	 *
	 * @return the height
	 */
	@Override
	public int getHeight() {
		return videoInfo.getSize().height;
	}

	/** {@inheritDoc} */
	@Override
	public float getFps() {
		return fps;
	}

	/**
	 * Set the mode
	 *
	 * @param mode
	 *            the mode to set
	 */
	public void setPacketizationMode(int mode) {
		this.packetizationMode = mode;
	}

	
	@Override
	public void test() {
		
		
	}

	
	/**
	 * Holder for the codec that owns this one and can reinitialise it at a new size.
	 */
	public void setOwner(OwnerInterface owner) {
		this.owner = owner;
	}

	/**
	 * Interface for codecs who have children
	 *
	 *
	 */
	public interface OwnerInterface {

		/**
		 * re-init with the given size
		 */
		public void reinit(Dimension dimension);
		
		/**
		 * set the format
		 */
		public void setFormat(VideoMediaFormatImpl format);
		
		/**
		 * get the format
		 */
		public VideoMediaFormatImpl getFormat();
	}
}
