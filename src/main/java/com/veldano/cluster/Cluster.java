package com.veldano.cluster;

/**
 * The cluster this server belongs to. None is configured here: the server stands alone.
 */
public class Cluster {

	private final Configuration configuration = new Configuration();

	public Configuration getConfiguration() {
		return configuration;
	}

	public static class Configuration {

		/**
		 * @return whether an intercom links this server to other nodes; never, with no cluster
		 */
		public boolean isUsingIntercom() {
			return false;
		}

	}

}
