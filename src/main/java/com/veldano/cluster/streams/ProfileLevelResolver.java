package com.veldano.cluster.streams;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells which variant level of its provision a stream is: 1 is the top, higher levels have lower
 * bitrates. Resolvers register in levelResolvers; none is configured here.
 */
public interface ProfileLevelResolver {

	List<ProfileLevelResolver> levelResolvers = new CopyOnWriteArrayList<>();

	int getLevel(String app, String streamName);

}
