package com.veldano.override;

import org.red5.server.api.stream.IStreamListener;

/**
 * A stream kept beside a broadcast stream, for example a transcoder into RTC codecs. It is made by
 * a SideStreamFactory when the broadcast starts, attached on first use and removed when the
 * broadcast closes.
 */
public interface ISideStream extends IStreamListener {

	/**
	 * @return the id the broadcast stream registers this side stream under
	 */
	String getId();

	/**
	 * Called by the broadcast stream before it hands this side stream to its first subscriber.
	 */
	boolean onAttach(ProStream stream);

	/**
	 * Called by the broadcast stream when it closes.
	 */
	void onRemove();

	void onAddSubscriber(ISideStreamSubscriber subscriber);

	void onRemoveSubscriber(ISideStreamSubscriber subscriber);

}
