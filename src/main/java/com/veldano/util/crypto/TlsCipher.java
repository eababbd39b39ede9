/*
 * Lists the DTLS cipher suites that can be configured, each tied to the Bouncy Castle suite number
 * that getId returns.
 */
package com.veldano.util.crypto;

import org.bouncycastle.tls.CipherSuite;

/**
 * The DTLS cipher suites that can be configured, with their IANA ids.
 */
public enum TlsCipher {

	TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256(CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256),
	TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256(CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256),
	TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA(CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA),
	TLS_RSA_WITH_AES_128_CBC_SHA256(CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA256),
	TLS_RSA_WITH_AES_128_CBC_SHA(CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA);

	/**
	 * The suite number from CipherSuite, not the enum's ordinal.
	 */
	private final int id;

	private TlsCipher(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

}
