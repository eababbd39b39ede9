package com.veldano.io.rtp.transform.dtls;

import com.veldano.io.rtp.transform.srtp.SrtpControl;

import java.util.Locale;
import java.util.Map;

/**
 * DTLS-SRTP control: the local certificate fingerprint, the setup role and the check of the remote
 * fingerprint.
 */
public interface DtlsControl extends SrtpControl {

	/**
	 * The values of the SDP setup attribute.
	 */
	enum Setup {
		ACTIVE, ACTPASS, PASSIVE;

		@Override
		public String toString() {
			return name().toLowerCase(Locale.ROOT);
		}
	}

	/**
	 * @param remoteFingerprints hash function name to fingerprint, as the remote SDP gives them
	 */
	void setRemoteFingerprints(Map<String, String> remoteFingerprints);

	void setSetup(Setup setup);

	Setup getSetup();

	String getLocalFingerprint();

	String getLocalFingerprintHashFunction();

}
