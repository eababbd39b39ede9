package com.veldano.io.rtcp;

/**
 * The packets of one compound RTCP datagram, in order.
 */
public class RTCPCompoundPacket extends RTCPPacket {

	public RTCPPacket[] packets;

	public RTCPCompoundPacket(RTCPPacket[] packets) {
		this.packets = packets;
	}

}
