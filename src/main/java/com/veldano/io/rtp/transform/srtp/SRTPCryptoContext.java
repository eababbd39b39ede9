package com.veldano.io.rtp.transform.srtp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jitsi.service.neomedia.RawPacket;
import org.jitsi.srtp.SrtcpCryptoContext;
import org.jitsi.srtp.SrtpContextFactory;
import org.jitsi.srtp.SrtpCryptoContext;
import org.jitsi.srtp.SrtpErrorStatus;
import org.jitsi.srtp.SrtpPolicy;
import org.jitsi.utils.logging2.LoggerImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SRTP and SRTCP crypto contexts of one direction (AES counter mode, HMAC-SHA1), one per SSRC,
 * derived from a master key and salt.
 */
public class SRTPCryptoContext {

	private static final Logger log = LoggerFactory.getLogger(SRTPCryptoContext.class);

	/**
	 * Whether received packets are checked for replay.
	 */
	private static volatile boolean checkReplay = true;

	private final SrtpContextFactory factory;

	private final Map<Long, SrtpCryptoContext> rtpContexts = new ConcurrentHashMap<>();

	private final Map<Long, SrtcpCryptoContext> rtcpContexts = new ConcurrentHashMap<>();

	/**
	 * @param sender true to protect, false to unprotect
	 * @param masterKey the 16 byte master key
	 * @param masterSalt the 14 byte master salt
	 * @param authTagLength the SRTP authentication tag length in bytes (10 or 4)
	 */
	public SRTPCryptoContext(boolean sender, byte[] masterKey, byte[] masterSalt, int authTagLength) {
		SrtpPolicy srtpPolicy = new SrtpPolicy(SrtpPolicy.AESCM_ENCRYPTION, masterKey.length, SrtpPolicy.HMACSHA1_AUTHENTICATION, 20, authTagLength, masterSalt.length);
		// SRTCP always carries an 80 bit tag
		SrtpPolicy srtcpPolicy = new SrtpPolicy(SrtpPolicy.AESCM_ENCRYPTION, masterKey.length, SrtpPolicy.HMACSHA1_AUTHENTICATION, 20, 10, masterSalt.length);
		srtpPolicy.setReceiveReplayEnabled(checkReplay);
		srtcpPolicy.setReceiveReplayEnabled(checkReplay);
		factory = new SrtpContextFactory(sender, masterKey, masterSalt, srtpPolicy, srtcpPolicy, new LoggerImpl(SRTPCryptoContext.class.getName()));
	}

	public static void setCheckReplay(boolean checkReplay) {
		SRTPCryptoContext.checkReplay = checkReplay;
	}

	/**
	 * Protects an RTP or RTCP packet in place.
	 *
	 * @return false when it cannot be protected
	 */
	public boolean transform(RawPacket pkt) {
		return process(pkt, true);
	}

	/**
	 * Authenticates and decrypts an SRTP or SRTCP packet in place.
	 *
	 * @return false when it fails authentication, replay check or parsing
	 */
	public boolean reverseTransform(RawPacket pkt) {
		return process(pkt, false);
	}

	private synchronized boolean process(RawPacket pkt, boolean forward) {
		try {
			SrtpErrorStatus status;
			// with rtcp-mux, the packet types 192 to 223 are RTCP
			int pt = pkt.getBuffer()[pkt.getOffset() + 1] & 0xff;
			if (pt >= 192 && pt <= 223) {
				long ssrc = RawPacket.getRTCPSSRC(pkt);
				SrtcpCryptoContext context = rtcpContexts.get(ssrc);
				if (context == null) {
					context = factory.deriveControlContext((int) ssrc);
					rtcpContexts.put(ssrc, context);
				}
				status = forward ? context.transformPacket(pkt) : context.reverseTransformPacket(pkt);
			} else {
				long ssrc = pkt.getSSRCAsLong();
				SrtpCryptoContext context = rtpContexts.get(ssrc);
				if (context == null) {
					context = factory.deriveContext((int) ssrc, 0);
					rtpContexts.put(ssrc, context);
				}
				status = forward ? context.transformPacket(pkt) : context.reverseTransformPacket(pkt, false);
			}
			if (status != SrtpErrorStatus.OK) {
				log.debug("SRTP {} failed: {}", forward ? "protect" : "unprotect", status);
				return false;
			}
			return true;
		} catch (Exception e) {
			log.debug("SRTP exception", e);
			return false;
		}
	}

	/**
	 * Releases the contexts.
	 */
	public void close() {
		rtpContexts.clear();
		rtcpContexts.clear();
		factory.close();
	}

}
