/*
 * Callbacks a side-stream subscriber receives: variant switches, REMB bitrate and receiver-report
 * feedback, plus queries for keyframe requests and standby mode.
 */
package com.veldano.webrtc.stream;

import com.veldano.io.rtcp.RTCPRRPacket;
import com.veldano.override.ISideStreamSubscriber;

public interface RTCSideStreamSubscriber extends ISideStreamSubscriber {

	public void switchingTo(RTCSideStream trackVariant);

	public boolean isRequestingPLI();
	
	public boolean isSubscriberModeStandby();
	
	public void onREMB(long targetBitrate, long ts);
	
	public long getRtcRembValue();
	
	public void onRR(RTCPRRPacket rr);

}
