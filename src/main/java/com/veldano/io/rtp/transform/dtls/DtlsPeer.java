/*
 * Runs the DTLS 1.2 handshake as client or server and agrees on an SRTP protection profile through
 * the use_srtp extension. Once the handshake completes, it exports 60 bytes of keying material.
 * Both roles hand certificate checks, signing and RSA decryption to the DtlsControlImpl they hold.
 * The client offers both profiles and needs exactly one back. The server picks its own most
 * preferred profile among those offered and echoes it. Until the handshake completes,
 * getKeyingMaterial returns null, and getSrtpProfile returns 0 until extensions have been
 * processed.
 */
package com.veldano.io.rtp.transform.dtls;

import com.veldano.webrtc.plugin.WebRTCPlugin;

import java.io.IOException;
import java.util.Hashtable;

import org.bouncycastle.tls.AlertDescription;
import org.bouncycastle.tls.Certificate;
import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.ClientCertificateType;
import org.bouncycastle.tls.DefaultTlsClient;
import org.bouncycastle.tls.DefaultTlsServer;
import org.bouncycastle.tls.ExporterLabel;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.SRTPProtectionProfile;
import org.bouncycastle.tls.TlsAuthentication;
import org.bouncycastle.tls.TlsCredentialedDecryptor;
import org.bouncycastle.tls.TlsCredentialedSigner;
import org.bouncycastle.tls.TlsCredentials;
import org.bouncycastle.tls.TlsExtensionsUtils;
import org.bouncycastle.tls.TlsFatalAlert;
import org.bouncycastle.tls.TlsSRTPUtils;
import org.bouncycastle.tls.TlsServerCertificate;
import org.bouncycastle.tls.TlsUtils;
import org.bouncycastle.tls.UseSRTPData;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;

/**
 * The DTLS 1.2 client and server of a <tt>DtlsPacketTransformer</tt>: use_srtp, the local
 * certificate of the control, the check of the remote fingerprint and the configured cipher
 * suites.
 */
interface DtlsPeer {

	/**
	 * The SRTP protection profiles offered, in order of preference.
	 */
	int[] PROFILES = { SRTPProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_80, SRTPProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_32 };

	/**
	 * The length of the keying material: two 16 byte keys and two 14 byte salts.
	 */
	int KEYING_MATERIAL_LENGTH = 60;

	/**
	 * @return the keys and salts exported when the handshake completed
	 */
	byte[] getKeyingMaterial();

	/**
	 * Returns the negotiated profile, or 0 while no use_srtp extension has been processed yet.
	 */
	int getSrtpProfile();

	/**
	 * @return the cipher suites WebRTCPlugin configured, or null when it configured none
	 */
	static int[] getConfiguredCipherSuites() {
		// A null result makes both peers fall back to the library's default cipher suites.
		return WebRTCPlugin.getDTLSCiphers();
	}

	class Client extends DefaultTlsClient implements DtlsPeer {

		private final DtlsControlImpl control;

		/**
		 * Stays 0 until processServerExtensions accepts the server's answer.
		 */
		private int srtpProfile;

		/**
		 * Null until notifyHandshakeComplete runs.
		 */
		private byte[] keyingMaterial;

		Client(BcTlsCrypto crypto, DtlsControlImpl control) {
			super(crypto);
			this.control = control;
		}

		@Override
		public byte[] getKeyingMaterial() {
			return keyingMaterial;
		}

		@Override
		public void notifyHandshakeComplete() throws IOException {
			super.notifyHandshakeComplete();
			// The export uses the dtls_srtp label and no context. It runs after the superclass
			// call so that the completed handshake's secrets are available.
			keyingMaterial = context.exportKeyingMaterial(ExporterLabel.dtls_srtp, null, KEYING_MATERIAL_LENGTH);
		}

		@Override
		public int getSrtpProfile() {
			return srtpProfile;
		}

		@Override
		protected ProtocolVersion[] getSupportedVersions() {
			return ProtocolVersion.DTLSv12.only();
		}

		@Override
		protected int[] getSupportedCipherSuites() {
			int[] suites = getConfiguredCipherSuites();
			// Keeps only the configured suites that the BcTlsCrypto can actually provide.
			return suites != null ? TlsUtils.getSupportedCipherSuites(getCrypto(), suites) : super.getSupportedCipherSuites();
		}

		@Override
		public Hashtable getClientExtensions() throws IOException {
			Hashtable extensions = TlsExtensionsUtils.ensureExtensionsInitialised(super.getClientExtensions());
			// Offers both profiles in preference order with an empty MKI.
			TlsSRTPUtils.addUseSRTPExtension(extensions, new UseSRTPData(PROFILES, TlsUtils.EMPTY_BYTES));
			return extensions;
		}

		@Override
		public void processServerExtensions(Hashtable serverExtensions) throws IOException {
			super.processServerExtensions(serverExtensions);
			UseSRTPData data = TlsSRTPUtils.getUseSRTPExtension(serverExtensions);
			// The server must answer with exactly one profile; a missing extension, an empty list
			// or several profiles aborts the handshake with illegal_parameter.
			if (data == null || data.getProtectionProfiles().length != 1) {
				throw new TlsFatalAlert(AlertDescription.illegal_parameter);
			}
			srtpProfile = data.getProtectionProfiles()[0];
		}

		@Override
		public TlsAuthentication getAuthentication() throws IOException {
			return new TlsAuthentication() {

				@Override
				public void notifyServerCertificate(TlsServerCertificate serverCertificate) throws IOException {
					// The control checks the server certificate.
					control.verifyRemoteCertificate(serverCertificate.getCertificate());
				}

				@Override
				public TlsCredentials getClientCredentials(CertificateRequest certificateRequest) throws IOException {
					// The control's signer is returned whatever key types the certificate request
					// lists.
					return control.getSigner(context, (BcTlsCrypto) getCrypto());
				}
			};
		}

	}

	class Server extends DefaultTlsServer implements DtlsPeer {

		private final DtlsControlImpl control;

		private int srtpProfile;

		private byte[] keyingMaterial;

		Server(BcTlsCrypto crypto, DtlsControlImpl control) {
			super(crypto);
			this.control = control;
		}

		@Override
		public byte[] getKeyingMaterial() {
			return keyingMaterial;
		}

		@Override
		public void notifyHandshakeComplete() throws IOException {
			super.notifyHandshakeComplete();
			keyingMaterial = context.exportKeyingMaterial(ExporterLabel.dtls_srtp, null, KEYING_MATERIAL_LENGTH);
		}

		@Override
		public int getSrtpProfile() {
			return srtpProfile;
		}

		@Override
		protected ProtocolVersion[] getSupportedVersions() {
			return ProtocolVersion.DTLSv12.only();
		}

		@Override
		protected int[] getSupportedCipherSuites() {
			int[] suites = getConfiguredCipherSuites();
			return suites != null ? TlsUtils.getSupportedCipherSuites(getCrypto(), suites) : super.getSupportedCipherSuites();
		}

		@Override
		public void processClientExtensions(Hashtable clientExtensions) throws IOException {
			super.processClientExtensions(clientExtensions);
			UseSRTPData data = TlsSRTPUtils.getUseSRTPExtension(clientExtensions);
			if (data != null) {
				for (int profile : PROFILES) {
					for (int offered : data.getProtectionProfiles()) {
						// The outer loop runs over PROFILES, so the server's preference wins, and
						// the zero test keeps the first match. If the client offers {_32, _80},
						// the first outer pass matches _80 and later matches are ignored.
						if (srtpProfile == 0 && profile == offered) {
							srtpProfile = profile;
						}
					}
				}
			}
			// A client with no use_srtp extension, or no profile in common, fails with
			// handshake_failure.
			if (srtpProfile == 0) {
				throw new TlsFatalAlert(AlertDescription.handshake_failure);
			}
		}

		@Override
		public Hashtable getServerExtensions() throws IOException {
			Hashtable extensions = TlsExtensionsUtils.ensureExtensionsInitialised(super.getServerExtensions());
			// Reads srtpProfile, so processClientExtensions must already have run.
			TlsSRTPUtils.addUseSRTPExtension(extensions, new UseSRTPData(new int[] { srtpProfile }, TlsUtils.EMPTY_BYTES));
			return extensions;
		}

		@Override
		public CertificateRequest getCertificateRequest() throws IOException {
			// Asks the client for an RSA or ECDSA signing certificate, with the default signature
			// algorithms and no list of authorities.
			short[] types = { ClientCertificateType.rsa_sign, ClientCertificateType.ecdsa_sign };
			return new CertificateRequest(types, TlsUtils.getDefaultSupportedSignatureAlgorithms(context), null);
		}

		@Override
		public void notifyClientCertificate(Certificate clientCertificate) throws IOException {
			// The control checks the client certificate.
			control.verifyRemoteCertificate(clientCertificate);
		}

		@Override
		protected TlsCredentialedSigner getRSASignerCredentials() throws IOException {
			// The control supplies both the RSA signer and the decryptor.
			return control.getSigner(context, (BcTlsCrypto) getCrypto());
		}

		@Override
		protected TlsCredentialedDecryptor getRSAEncryptionCredentials() throws IOException {
			return control.getDecryptor((BcTlsCrypto) getCrypto());
		}

	}

}
