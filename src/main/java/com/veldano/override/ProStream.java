package com.veldano.override;

import com.veldano.override.internal.SideStreamFactory;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.server.api.event.IEvent;
import org.red5.server.api.event.IEventDispatcher;
import org.red5.server.api.event.IEventListener;
import org.red5.server.messaging.AbstractPipe;
import org.red5.server.messaging.IConsumer;
import org.red5.server.messaging.InMemoryPushPushPipe;
import org.red5.server.messaging.PipeConnectionEvent;
import org.red5.server.net.rtmp.event.Notify;
import org.red5.server.net.rtmp.event.VideoData;
import org.red5.server.stream.ClientBroadcastStream;
import org.red5.server.stream.PlayEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's broadcast stream, with the side streams made for it by the registered
 * SideStreamFactory instances, an event receiver and broadcaster for the side streams, and the
 * average video bitrate.
 */
public class ProStream extends ClientBroadcastStream {

	private static final Logger log = LoggerFactory.getLogger(ProStream.class);

	private static final List<SideStreamFactory> sideStreamFactories = new CopyOnWriteArrayList<>();

	/**
	 * The pipe and consumer that side streams name when they report a subscriber; no media flows
	 * through them.
	 */
	public static final AbstractPipe NULL_SUBSCRIBER_PIPE = new InMemoryPushPushPipe();

	public static final IConsumer NULL_CONSUMER = (source, pipe, message) -> {
	};

	private final Map<String, ISideStream> sideStreams = new ConcurrentHashMap<>();

	private final Set<ISideStream> attached = ConcurrentHashMap.newKeySet();

	private final EventRelay receiver = new EventRelay();

	private final EventRelay broadcaster = new EventRelay();

	/**
	 * Players that have subscribed and not yet sent the stored metadata, configurations and key frame
	 * (Red5 sets their playback start after these): a live packet that reaches one first becomes its
	 * start, and Red5 then drops those, stamped 0, as too early.
	 */
	private final Set<PlayEngine> joiningPlayers = ConcurrentHashMap.newKeySet();

	private long firstVideoTime = -1;

	private long videoBytes;

	public static void addSideStreamFactory(SideStreamFactory factory) {
		sideStreamFactories.add(factory);
	}

	/**
	 * Starts publishing and makes one side stream per factory.
	 */
	@Override
	public void startPublishing() {
		super.startPublishing();
		for (SideStreamFactory factory : sideStreamFactories) {
			try {
				ISideStream sideStream = factory.create(getScope(), getPublishedName(), this);
				if (sideStream != null) {
					sideStreams.put(sideStream.getId(), sideStream);
				}
			} catch (Exception e) {
				log.warn("Side stream creation failed for {}", getPublishedName(), e);
			}
		}
		log.debug("Side streams of {}: {}", getPublishedName(), sideStreams.keySet());
	}

	/**
	 * Returns the side stream registered under the id, attaching it to this stream on first use;
	 * null when there is none.
	 */
	public synchronized ISideStream getSideStream(String id) {
		ISideStream sideStream = sideStreams.get(id);
		if (sideStream != null && attached.add(sideStream)) {
			sideStream.onAttach(this);
		}
		return sideStream;
	}

	@Override
	public void close() {
		sideStreams.values().forEach(sideStream -> {
			if (attached.remove(sideStream)) {
				sideStream.onRemove();
			}
		});
		sideStreams.clear();
		super.close();
	}

	@Override
	public void dispatchEvent(IEvent event) {
		if (event instanceof VideoData && !closed) {
			IoBuffer data = ((VideoData) event).getData();
			if (data != null) {
				if (firstVideoTime < 0) {
					firstVideoTime = System.currentTimeMillis();
				}
				videoBytes += data.limit();
			}
		}
		// live packets wait for the joining players, up to 100 ms each
		for (PlayEngine player : joiningPlayers) {
			for (int i = 0; i < 100 && player.getPlaybackStart() == 0; i++) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
			joiningPlayers.remove(player);
		}
		super.dispatchEvent(event);
	}

	@Override
	public void onPipeConnectionEvent(PipeConnectionEvent event) {
		super.onPipeConnectionEvent(event);
		if (event.getType() == PipeConnectionEvent.EventType.CONSUMER_CONNECT_PUSH && event.getConsumer() instanceof PlayEngine
				&& ((PlayEngine) event.getConsumer()).getPlaybackStart() == 0) {
			joiningPlayers.add((PlayEngine) event.getConsumer());
		}
	}

	/**
	 * Keeps the metadata at time 0: a player that joins gets it first, then the video configuration
	 * and key frame at time 0, which Red5 drops when the metadata's time is later.
	 */
	@Override
	public void setMetaData(Notify metaData) {
		metaData.setTimestamp(0);
		super.setMetaData(metaData);
	}

	/**
	 * @return the video bits per second received since the first video packet
	 */
	public double getAverageVideoBitrate() {
		long elapsed = System.currentTimeMillis() - firstVideoTime;
		return (firstVideoTime < 0 || elapsed <= 0) ? 0 : videoBytes * 8000.0 / elapsed;
	}

	/**
	 * @return the events that reach this stream from other servers
	 */
	public EventRelay getReceiver() {
		return receiver;
	}

	/**
	 * @return the events this stream sends on to other servers
	 */
	public EventRelay getBroadcaster() {
		return broadcaster;
	}

	/**
	 * Hands each dispatched event to its listeners.
	 */
	public static class EventRelay implements IEventDispatcher {

		private final Set<IEventListener> listeners = new CopyOnWriteArraySet<>();

		public void addEventListener(IEventListener listener) {
			listeners.add(listener);
		}

		@Override
		public void dispatchEvent(IEvent event) {
			listeners.forEach(listener -> listener.notifyEvent(event));
		}

	}

}
