package com.veldano.cluster.streams;

import java.util.Map;

/**
 * The provision of an adaptive stream: a guid shared by all its variants, and its parameters
 * (for example "codecs").
 */
public class Provision {

	private final String guid;

	private final Map<String, Object> parameters;

	public Provision(String guid, Map<String, Object> parameters) {
		this.guid = guid;
		this.parameters = parameters;
	}

	public String getGuid() {
		return guid;
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

	@Override
	public String toString() {
		return "Provision [guid=" + guid + ", parameters=" + parameters + "]";
	}

}
