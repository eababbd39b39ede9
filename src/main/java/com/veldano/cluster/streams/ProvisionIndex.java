package com.veldano.cluster.streams;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A source of stream provisions. Sources register in providers; none is configured here.
 */
public interface ProvisionIndex {

	List<ProvisionIndex> providers = new CopyOnWriteArrayList<>();

	/**
	 * @return the provision of the stream, or null when this source has none
	 */
	Provision resolveProvision(String appContextPath, String streamName);

}
