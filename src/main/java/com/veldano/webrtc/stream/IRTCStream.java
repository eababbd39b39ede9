/*
 * Declares how a session is set up from SDP, started and stopped; in RTCSourceStream, init must
 * run before start, and start blocks until ICE completes or times out.
 */
package com.veldano.webrtc.stream;

import com.veldano.media.sdp.SDPUserAgent;
import com.veldano.media.sdp.SessionDescription;
import com.veldano.override.ProStream;

import java.util.List;

import org.red5.server.api.scope.IScope;

/**
 * Contract of one RTC media session (ICE, SDP and lifecycle), for publishers and subscribers.
 */
public interface IRTCStream {

	/**
	 * RTCSourceStream throws here when the offer carries no supported audio or video codec.
	 */
	void init(SDPUserAgent agent) throws Exception;

	/**
	 * In RTCSourceStream, only the first call does any work; later calls return false.
	 */
	boolean start();

	void stop();

	String getName();

	List<String> getLocalCandidates();

	void setRemoteProperties(SessionDescription remoteSdp);

	void setRemoteCandidates(int mlineIndex, String candidate);

	IScope getScope();

	ProStream getFlashStream();

	void setTrickleComplete();

	boolean isTrickleComplete();

	boolean isIceController();

	void setSubscriberModeStandby(boolean standby);

	boolean isSubscriberModeStandby();

	SessionDescription getSdp();

	String getLocalSdp();

}
