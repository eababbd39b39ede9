/*
 * Makes a 2048-bit RSA key and a self-signed certificate at construction, or shares those of a
 * base control, and publishes the certificate's SHA-256 fingerprint for the SDP. Its
 * DtlsPacketTransformer runs the handshake with peers that are given this control, and it reads
 * the setup role and the srtpDisabled flag from here. For those peers the control offers the
 * credentials (getSigner, getDecryptor) and the check against the remote fingerprints
 * (verifyRemoteCertificate). The handshake begins once both start and setConnector have been
 * called, in either order. After setMultistream, the control works through the master's
 * transformer and leaves closing it to the master.
 */
package com.veldano.io.rtp.transform.dtls;

import com.veldano.io.rtp.AbstractRTPConnector;
import com.veldano.io.rtp.transform.PacketTransformer;
import com.veldano.io.rtp.transform.TransformEngine;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.bc.BcX509v3CertificateBuilder;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;
import org.bouncycastle.tls.AlertDescription;
import org.bouncycastle.tls.Certificate;
import org.bouncycastle.tls.HashAlgorithm;
import org.bouncycastle.tls.SignatureAlgorithm;
import org.bouncycastle.tls.SignatureAndHashAlgorithm;
import org.bouncycastle.tls.TlsContext;
import org.bouncycastle.tls.TlsCredentialedDecryptor;
import org.bouncycastle.tls.TlsCredentialedSigner;
import org.bouncycastle.tls.TlsFatalAlert;
import org.bouncycastle.tls.crypto.TlsCertificate;
import org.bouncycastle.tls.crypto.TlsCryptoParameters;
import org.bouncycastle.tls.crypto.impl.bc.BcDefaultTlsCredentialedDecryptor;
import org.bouncycastle.tls.crypto.impl.bc.BcDefaultTlsCredentialedSigner;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;
import org.jitsi.utils.MediaType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DTLS-SRTP control of one media transport, or of the bundle when it is the master session. It
 * holds a self-signed RSA certificate, whose SHA-256 fingerprint goes into the SDP, and it is the
 * transform engine of its connector.
 */
public class DtlsControlImpl implements DtlsControl, TransformEngine {

	private static final Logger log = LoggerFactory.getLogger(DtlsControlImpl.class);

	private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

	private static final String HASH_FUNCTION = "sha-256";

	private final boolean srtpDisabled;

	private final AsymmetricCipherKeyPair keyPair;

	private final byte[] certificate;

	private final String localFingerprint;

	/**
	 * Each control, the copy constructor's included, first gets its own transformer built with
	 * itself. setMultistream replaces it.
	 */
	private DtlsPacketTransformer transformer = new DtlsPacketTransformer(this);

	private Map<String, String> remoteFingerprints;

	/**
	 * ACTPASS is the default, and the transformer handshakes as client for any setup but PASSIVE.
	 */
	private volatile Setup setup = Setup.ACTPASS;

	private boolean master;

	private boolean multistream;

	private volatile boolean started;

	private MediaType mediaType;

	/**
	 * @param srtpDisabled true to key DTLS only and pass RTP unprotected
	 */
	public DtlsControlImpl(boolean srtpDisabled) {
		this.srtpDisabled = srtpDisabled;
		// Public exponent 65537, 2048-bit modulus, and certainty 80 for the prime tests.
		SecureRandom random = new SecureRandom();
		RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
		generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(0x10001), random, 2048, 80));
		keyPair = generator.generateKeyPair();
		try {
			// Issuer and subject are the same name, which makes the certificate self-signed.
			X500Name name = new X500Name("CN=WebRTC");
			long now = System.currentTimeMillis();
			// The serial is the creation time in ms. Validity runs from one day before now to 30
			// days after, with 86400000 ms to a day.
			X509v3CertificateBuilder builder = new BcX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 30L * 86400000L), name, keyPair.getPublic());
			AlgorithmIdentifier sigAlg = new DefaultSignatureAlgorithmIdentifierFinder().find(SIGNATURE_ALGORITHM);
			// The digest is derived from the signature algorithm, which here gives SHA-256.
			AlgorithmIdentifier digAlg = new DefaultDigestAlgorithmIdentifierFinder().find(sigAlg);
			certificate = builder.build(new BcRSAContentSignerBuilder(sigAlg, digAlg).build(keyPair.getPrivate())).getEncoded();
			localFingerprint = fingerprint(HASH_FUNCTION, certificate);
		} catch (Exception e) {
			// Any failure becomes an unchecked exception, so no control exists without a
			// certificate.
			throw new IllegalStateException("Certificate generation failed", e);
		}
	}

	/**
	 * Creates a control that uses the certificate of another, so that both media lines carry one
	 * fingerprint.
	 *
	 * @param base the control whose certificate is shared
	 */
	public DtlsControlImpl(DtlsControlImpl base) {
		// No key is generated. The key, certificate and fingerprint are shared by reference, while
		// setup, remote fingerprints and flags start at their defaults.
		this.srtpDisabled = base.srtpDisabled;
		this.keyPair = base.keyPair;
		this.certificate = base.certificate;
		this.localFingerprint = base.localFingerprint;
	}

	public static String getSignatureAlgorithm() {
		return SIGNATURE_ALGORITHM;
	}

	/**
	 * @return the fingerprint of a DER certificate as upper case hex pairs joined by colons
	 */
	static String fingerprint(String hashFunction, byte[] der) throws GeneralSecurityException {
		// Upper-casing maps SDP names to JCA names, so sha-1 becomes SHA-1. An unknown name throws
		// NoSuchAlgorithmException.
		byte[] digest = MessageDigest.getInstance(hashFunction.toUpperCase(Locale.ROOT)).digest(der);
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			if (sb.length() > 0) {
				sb.append(':');
			}
			// Each byte becomes two upper-case hex digits, so 0x0A 0xFF gives 0A:FF. SHA-256 gives
			// 32 pairs.
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * Shares the DTLS session of the master control (bundle).
	 */
	public void setMultistream(DtlsControlImpl master) {
		// From now on, start, setConnector and getRTPTransformer all act on the master's
		// transformer.
		transformer = master.transformer;
		multistream = true;
	}

	public void setMasterSession(boolean master) {
		this.master = master;
	}

	public void setMediaType(MediaType mediaType) {
		this.mediaType = mediaType;
	}

	boolean isSrtpDisabled() {
		return srtpDisabled;
	}

	/**
	 * Checks the first certificate of the peer against the fingerprints of the remote SDP.
	 */
	void verifyRemoteCertificate(Certificate remote) throws IOException {
		// Reading the field once keeps a concurrent setRemoteFingerprints from changing the map
		// during the check.
		Map<String, String> fingerprints = remoteFingerprints;
		// A missing or empty chain, or no fingerprints set, falls through to the alert.
		if (remote != null && !remote.isEmpty() && fingerprints != null) {
			byte[] der = remote.getCertificateAt(0).getEncoded();
			for (Map.Entry<String, String> entry : fingerprints.entrySet()) {
				try {
					// One matching entry is enough, and the case-insensitive compare accepts
					// lower-case hex.
					if (fingerprint(entry.getKey(), der).equalsIgnoreCase(entry.getValue())) {
						return;
					}
				} catch (GeneralSecurityException e) {
					// An entry with an unsupported hash is skipped, and the other entries are
					// still tried.
					log.debug("Unsupported hash function: {}", entry.getKey());
				}
			}
		}
		log.warn("Remote certificate does not match the fingerprints: {} ({})", fingerprints, mediaType);
		// The fatal alert aborts the handshake.
		throw new TlsFatalAlert(AlertDescription.bad_certificate);
	}

	private Certificate getChain(BcTlsCrypto crypto) throws IOException {
		// The chain holds only this control's certificate.
		return new Certificate(new TlsCertificate[] { crypto.createCertificate(certificate) });
	}

	TlsCredentialedSigner getSigner(TlsContext context, BcTlsCrypto crypto) throws IOException {
		// Fixed to SHA-256 with RSA, the same as the certificate's own signature.
		SignatureAndHashAlgorithm algorithm = new SignatureAndHashAlgorithm(HashAlgorithm.sha256, SignatureAlgorithm.rsa);
		return new BcDefaultTlsCredentialedSigner(new TlsCryptoParameters(context), crypto, keyPair.getPrivate(), getChain(crypto), algorithm);
	}

	/**
	 * @return the credentials of the RSA key exchange suites (TLS_RSA_*)
	 */
	TlsCredentialedDecryptor getDecryptor(BcTlsCrypto crypto) throws IOException {
		return new BcDefaultTlsCredentialedDecryptor(crypto, getChain(crypto), keyPair.getPrivate());
	}

	@Override
	public void setRemoteFingerprints(Map<String, String> remoteFingerprints) {
		this.remoteFingerprints = remoteFingerprints;
	}

	@Override
	public void setSetup(Setup setup) {
		this.setup = setup;
	}

	@Override
	public Setup getSetup() {
		return setup;
	}

	@Override
	public String getLocalFingerprint() {
		return localFingerprint;
	}

	@Override
	public String getLocalFingerprintHashFunction() {
		return HASH_FUNCTION;
	}

	@Override
	public boolean isStarted() {
		return started;
	}

	@Override
	public boolean isMaster() {
		return master;
	}

	@Override
	public TransformEngine getTransformEngine() {
		return this;
	}

	@Override
	public PacketTransformer getRTPTransformer() {
		return transformer;
	}

	/**
	 * Starts the handshake; with no connector yet, it starts when the connector is set.
	 */
	@Override
	public void start() {
		log.debug("start {} setup: {} master: {}", mediaType, setup, master);
		// Setting the flag first lets a later setConnector start the handshake.
		started = true;
		// A repeated start is harmless, because the transformer creates its handshake thread only
		// once.
		if (transformer.hasConnector()) {
			transformer.start();
		}
	}

	@Override
	public void setConnector(AbstractRTPConnector connector) {
		transformer.setConnector(connector);
		// Before start, the connector is only stored.
		if (started) {
			transformer.start();
		}
	}

	/**
	 * Ends the DTLS session, unless it is shared with the master control.
	 */
	@Override
	public void cleanup(Object user) {
		log.debug("cleanup {} for {}", mediaType, user);
		// A multistream control leaves the shared session open for the master's cleanup.
		if (!multistream) {
			transformer.close();
		}
	}

}
