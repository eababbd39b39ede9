/*
 * Creates FlashToRTCTransformerStream side streams using the codecs set on the public fields. When
 * the provision resolver service exists, strict modeling is on and the video codec is VP8,
 * creation is gated: the first provision resolved for the scope's context path and stream name
 * must list vp8 in its codecs parameter, otherwise null is returned. In every other case a stream
 * is always created.
 */
package com.veldano.webrtc.stream;

import com.veldano.cluster.streams.Provision;
import com.veldano.cluster.streams.ProvisionIndex;
import com.veldano.media.rtp.RTPCodecEnum;
import com.veldano.override.ISideStream;
import com.veldano.override.ProStream;
import com.veldano.override.internal.ProvisionResolverService;
import com.veldano.override.internal.SideStreamFactory;

import java.util.Map;
import java.util.Set;

import org.red5.server.api.scope.IScope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SideTransformFactory implements SideStreamFactory {

	private static Logger logger = LoggerFactory.getLogger(SideTransformFactory.class);

	public RTPCodecEnum audioCodec;

	public RTPCodecEnum videoCodec;

	/**
	 * Create / return a new stream based on stream name associated with a
	 * parent scope and prostream.
	 */
	@Override
	public ISideStream create(IScope parent, String name, ProStream pro) throws Exception {
		logger.debug("create - stream: {} prostream: {} parent: {}", name, pro, parent);
		if (ProvisionResolverService.Instance != null && ProvisionResolverService.Instance.isStrictModeling() && RTPCodecEnum.VP8.equals(videoCodec)) {
			Provision p = null;
			// The first provider returning a non-null provision wins; later providers are not
			// asked.
			for (ProvisionIndex idx : ProvisionIndex.providers) {
				p = idx.resolveProvision(parent.getContextPath(), name);
				if (p != null) {
					break;
				}
			}
			if (p != null) {
				Set<Map.Entry<String, Object>> c = p.getParameters().entrySet();
				for (Map.Entry<String, Object> o : c) {
					if ("codecs".equals(o.getKey())) {
						String list = String.valueOf(o.getValue());
						// Case-insensitive substring match on the string form of the value, so
						// "H264,VP8" passes.
						if (list.toLowerCase().contains("vp8")) {
							return new FlashToRTCTransformerStream(audioCodec, videoCodec);
						}
					}
				}
			}
			// Reached when no provision was found or none of its codecs entries mention vp8.
			return null;
		}
		return new FlashToRTCTransformerStream(audioCodec, videoCodec);
	}

}
