package com.veldano.override.internal;

/**
 * Resolves stream provisions. In strict modeling a side stream is made only for the codecs a
 * provision lists. No provisioning service is configured here, so Instance stays null.
 */
public class ProvisionResolverService {

	public static ProvisionResolverService Instance;

	private boolean strictModeling;

	public boolean isStrictModeling() {
		return strictModeling;
	}

}
