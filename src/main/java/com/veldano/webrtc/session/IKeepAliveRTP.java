package com.veldano.webrtc.session;

/**
 * Keep-alive hooks the transport layer feeds with packet send and receive times and bye notices.
 */
public interface IKeepAliveRTP {

	/**
	 * Called by underlying transport layer when a packet is sent.
	 * @param now System time
	 */
	public void updateSendPacketTime(long now);

	/**
	 * Called by underlying transport layer when a packet is received.
	 * @param now System time
	 */
	public void updateReceivePacketTime(long now);

	/**
	 * Called by underlying transport layer when receiving a bye packet.
	 */
	public void onBye();

}
