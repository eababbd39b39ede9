package com.veldano.jmfext.procesor;

import com.veldano.io.rtp.transform.srtp.SrtpControl;

import org.jitsi.service.neomedia.RawPacket;

/**
 * Receives the RTP and RTCP packets that a connector's receive thread has decrypted.
 */
public interface IProRTPInputProcessor {

	void packetReceived(RawPacket packet);

	SrtpControl getSrtpControl();

}
