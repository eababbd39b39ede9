package com.veldano.plugin;

import com.veldano.cluster.Cluster;

import java.io.IOException;

import org.red5.server.plugin.Red5Plugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * The base of the server's plug-ins. The host's start and stop are handed on to the plug-in with
 * a Spring context of its own, a child of the host's context.
 */
public abstract class VeldaNoPlugin extends Red5Plugin {

	private static Logger log = LoggerFactory.getLogger(VeldaNoPlugin.class);

	private static final Cluster cluster = new Cluster();

	/**
	 * The validated licence; null while none is validated.
	 */
	protected String valid;

	private FileSystemXmlApplicationContext pluginContext;

	@Override
	public void doStart() throws Exception {
		log.debug("Starting {}", getName());
		pluginContext = new FileSystemXmlApplicationContext(new String[0], true, context);
		doStartProPlugin(pluginContext);
		activateCluster();
	}

	@Override
	public void doStop() throws Exception {
		log.debug("Stopping {}", getName());
		doStopProPlugin();
		if (pluginContext != null) {
			pluginContext.close();
		}
	}

	/**
	 * @return the cluster of this server
	 */
	public static Cluster getCluster() {
		return cluster;
	}

	public abstract void doStartProPlugin(FileSystemXmlApplicationContext context) throws IOException;

	public abstract void doStopProPlugin() throws Exception;

	/**
	 * Applies the cluster's settings to the plug-in.
	 */
	public abstract void activateCluster();

	public abstract void setValidatedLicense(String license);

}
