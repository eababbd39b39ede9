package com.veldano.webrtc.stream;

import com.veldano.media.rtp.RTPCodecEnum;
import com.veldano.override.ISideStream;

import org.jitsi.service.neomedia.device.MediaDevice;

/**
 * A side stream that offers track variants, between which RTC subscribers can be switched.
 */
public interface RTCSideStream extends ISideStream {

	/**
	 * Switch the output stream to a variant for the given subscriber.
	 * @param id Track Id
	 * @param sub Subscriber of the RTC stream
	 */
	public void switchToVariant(int id, RTCSideStreamSubscriber sub);

	/**
	 * 
	 * @param id Track Id
	 */
	public long hasVariant(int id);
	
	int getProvisionLevel();
	
	/**
	 * Returns the media device for the stream audio.
	 * @return MediaDevice
	 */
	public MediaDevice getAudioDevice();

	public MediaDevice getVideoDevice();
	
	public RTCAudioOutputDevice getAudioDeviceWrapper();

	public RTCVideoOutputDevice getVideoDeviceWrapper();

	/**
	 * Get the audio codec used for audio/video source.
	 * @return RTPCodecEnum
	 */
	public RTPCodecEnum getAudioCodec();

	/**
	 * Get the video codec used for audio/video source.
	 * @return RTPCodecEnum
	 */
	public RTPCodecEnum getVideoCodec();
	
	public long getBitrate();

	/**
	 * Hands a broadcast subscriber to this side stream.
	 */
	void cueSubscriber(RTCBroadcastStream sideStreamSubscriber);

}
