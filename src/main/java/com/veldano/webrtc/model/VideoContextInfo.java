package com.veldano.webrtc.model;

import java.awt.Dimension;
import java.nio.ByteBuffer;
import java.util.List;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;

/**
 * What a video decoder learned about an H.264 stream: picture size (set by the decoder, or taken
 * from the SPS), profile-level-id, parameter sets and NAL length size.
 */
public class VideoContextInfo {

	/**
	 * Never null; the decoders change it in place.
	 */
	private final Dimension size = new Dimension();

	/**
	 * profile-level-id as six hex digits, for example "42e01f"
	 */
	private String profile;

	private List<ByteBuffer> sps;

	private List<ByteBuffer> pps;

	private int nalLength;

	public Dimension getSize() {
		return size;
	}

	public String getProfile() {
		return profile;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}

	/**
	 * Keeps the sequence parameter sets and takes the picture size, cropped, from the first.
	 * 
	 * @param sps SPS NAL units without their header byte, as AvcCBox lists them
	 */
	public void setSps(List<ByteBuffer> sps) {
		this.sps = sps;
		if (!sps.isEmpty()) {
			SeqParameterSet set = H264Utils.readSPS(sps.get(0).duplicate());
			int cropUnitY = set.frameMbsOnlyFlag ? 2 : 4;
			size.setSize((set.picWidthInMbsMinus1 + 1) * 16 - 2 * (set.frameCropLeftOffset + set.frameCropRightOffset),
					SeqParameterSet.getPicHeightInMbs(set) * 16 - cropUnitY * (set.frameCropTopOffset + set.frameCropBottomOffset));
		}
	}

	public void setPps(List<ByteBuffer> pps) {
		this.pps = pps;
	}

	public void setNalLength(int nalLength) {
		this.nalLength = nalLength;
	}

	@Override
	public String toString() {
		return "VideoContextInfo [size=" + size.width + "x" + size.height + ", profile=" + profile + ", sps=" + (sps != null ? sps.size() : 0) + ", pps=" + (pps != null ? pps.size() : 0) + ", nalLength=" + nalLength + "]";
	}

}
