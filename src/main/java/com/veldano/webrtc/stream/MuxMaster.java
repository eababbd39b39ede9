package com.veldano.webrtc.stream;

import com.veldano.jmfext.renderer.rtmp.RTMPAudioSystem;
import com.veldano.override.ProStream;
import com.veldano.server.stream.VeldaNoIO;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.red5.server.api.event.IEvent;
import org.red5.server.api.stream.IStreamPacket;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.Notify;
import org.red5.server.net.rtmp.event.VideoData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interleaves queued audio, video and notify packets into the ProStream. It sends a fresh
 * onMetaData whenever the set of flowing media types changes.
 */
public class MuxMaster {

	private static Logger logger = LoggerFactory.getLogger(MuxMaster.class);

	private final ProStream proStream;

	private ConcurrentLinkedQueue<AudioData> audioQueue = new ConcurrentLinkedQueue<AudioData>();

	private ConcurrentLinkedQueue<VideoData> videoQueue = new ConcurrentLinkedQueue<VideoData>();

	private ConcurrentLinkedQueue<Notify> notifyQueue = new ConcurrentLinkedQueue<Notify>();

	/**
	 * These mark media types that are currently flowing. A type silent longer than the jitter
	 * tolerance is marked absent.
	 */
	private boolean hasVideo, hasAudio, hasNotify;

	public String streamName;

	private long lastVideoTime, lastAudioTime;

	private boolean metaDataDirty;

	/**
	 * Timestamp of the last dispatched packet. Generated metadata is stamped with it so it sits in
	 * sequence.
	 */
	private int lastTimestamp = 0;

	private boolean initialized;
	
	private boolean videoBehind;

	public MuxMaster(ProStream proStream) {
		this.streamName = proStream.getPublishedName();
		this.proStream = proStream;
	}

	/**
	 * Add packets to muxer and return number of items queued for the packet's media type.
	 * One thread at a time, so that the stream gets the packets in the order they are polled.
	 * 
	 * @param packet
	 * @return
	 * @throws Exception
	 */
	public synchronized int addPacket(IStreamPacket packet) throws Exception {
		int pendingItems = 0;
		if (packet instanceof VideoData) {
			lastVideoTime = System.currentTimeMillis();
			// will force updating metadata
			if (!hasVideo) {
				metaDataDirty = true;
			}
			// More than 10 queued video packets mark video as behind. From then on, polling drains
			// video first while more than 4 remain.
			if (videoQueue.size() > 10) {
				videoBehind = true;
				logger.warn("rtc pub sync contract");
			}
			hasVideo = videoQueue.add((VideoData) packet) || !videoQueue.isEmpty();
			pendingItems = videoQueue.size();
		} else if (packet instanceof AudioData) {
			lastAudioTime = System.currentTimeMillis();
			// will force updating metadata
			if (!hasAudio) {
				metaDataDirty = true;
			}
			hasAudio = audioQueue.add((AudioData) packet) || !audioQueue.isEmpty();
			pendingItems = audioQueue.size();
		} else if (packet instanceof Notify) {
			hasNotify = notifyQueue.add((Notify) packet) || !notifyQueue.isEmpty();
		}
		IStreamPacket outPacket = null;
		long now = System.currentTimeMillis();
		// Dispatches everything ready now, not only the packet just added. Notify packets report 0
		// pending.
		while ((outPacket = pollNextPacket(now)) != null) {
			// sync the last timestamp
			lastTimestamp = outPacket.getTimestamp();
			proStream.dispatchEvent((IEvent) outPacket);
		}
		return pendingItems;
	}

	private synchronized IStreamPacket pollNextPacket(long now) {
		// force set now
		if (!initialized) {
			initialized = true;
			if (hasVideo) {
				lastVideoTime = System.currentTimeMillis();
			}
			if (hasAudio) {
				lastAudioTime = System.currentTimeMillis();
			}
		}
		IStreamPacket outPacket = null;
		// An empty queue reads as Long.MAX_VALUE, so it never wins a comparison.
		long nto = (notifyQueue.size() > 0) ? notifyQueue.peek().getTimestamp() : Long.MAX_VALUE;
		long ato = (audioQueue.size() > 0) ? audioQueue.peek().getTimestamp() : Long.MAX_VALUE;
		long vto = (videoQueue.size() > 0) ? videoQueue.peek().getTimestamp() : Long.MAX_VALUE;
		// update av flags
		if (now - lastVideoTime > RTMPAudioSystem.JITTER_TOL_IN && hasVideo) {
			hasVideo = false;
			metaDataDirty = true;
		}
		if (now - lastAudioTime > RTMPAudioSystem.JITTER_TOL_IN && hasAudio) {
			hasAudio = false;
			metaDataDirty = true;
		}
		// throw a new metadata packet if infos have changed
		if (metaDataDirty) {
			// The dirty flag is cleared before the build, so a failed build falls through to
			// normal packets and is not retried until the next change.
			try {
				outPacket = createMetaDataNotify();
			} catch (Exception e) {
				outPacket = null;
			}
		}
		if (outPacket == null) {
			if (videoBehind && videoQueue.size() > 4) {
				// drain the video backlog first
				outPacket = videoQueue.poll();
			} else {
				// if we have a lt value, pluck it
				if ((nto < Long.MAX_VALUE) && (nto <= ato && nto <= vto)) {
					// notify is smallest timestamp
					outPacket = notifyQueue.poll();
				} else {
					// video is next
					if (vto < Long.MAX_VALUE) {
						// Video goes before audio whatever their timestamps. Only notify is
						// ordered by timestamp.
						outPacket = videoQueue.poll();
					} else if (ato < Long.MAX_VALUE) {
						// audio is next
						outPacket = audioQueue.poll();
					}
				}
			}
		}
		return outPacket;
	}

	/**
	 * Momentarily disable video from proxy
	 */
	public void muteVideo() {
		// Sends metadata directly, outside the poll lock, stamped with the last dispatched
		// timestamp.
		hasVideo = false;
		proStream.dispatchEvent((IEvent) createMetaDataNotify());
	}

	/**
	 * Momentarily disable audio from proxy
	 */
	public void muteAudio() {
		hasAudio = false;
		proStream.dispatchEvent((IEvent) createMetaDataNotify());
	}

	/**
	 * Get stream name
	 * 
	 * @return
	 */
	public String getPublishedName() {
		return proStream.getPublishedName();
	}

	/**
	 * Get stream created time (in ms)
	 * 
	 * @return
	 */
	public long getCreationTime() {
		return proStream.getCreationTime();
	}

	/**
	 * Get internal ProStream used to proxy
	 * 
	 * @return
	 */
	public ProStream getProStream() {
		return proStream;
	}

	/**
	 * Build metadata notify with most recent flags.
	 * 
	 * @return
	 */
	private IStreamPacket createMetaDataNotify() {
		metaDataDirty = false;
		// Starts from the stream's current metadata and replaces only streamingMode.
		Map<String, Object> currentMeta = VeldaNoIO.parseMetaData(proStream.getMetaData());
		// check our state
		String mode;
		if (hasAudio && hasVideo) {
			mode = "Video/Audio";
		} else {
			// For example, audio alone gives "Audio", and neither type gives "Empty".
			mode = hasAudio ? "Audio" : (hasVideo ? "Video" : "Empty");
		}
		logger.debug("state change  {}", mode);
		currentMeta.put("streamingMode", mode);
		Notify newNotify = VeldaNoIO.createNotify("onMetaData", currentMeta);
		newNotify.setTimestamp(lastTimestamp);
		return newNotify;
	}

	/**
	 * Only sets the flag. No metadata is sent for this change.
	 */
	public void activateAudio() {
		hasAudio = true;
	}

	public void activateVideo() {
		hasVideo = true;
	}

}
