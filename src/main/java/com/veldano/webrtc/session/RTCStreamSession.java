package com.veldano.webrtc.session;

import com.veldano.media.sdp.SDPUserAgent;
import com.veldano.server.stream.rtsp.handlers.MobileLiveWrapper;
import com.veldano.webrtc.service.IRTCSessionService;
import com.veldano.webrtc.stream.IRTCStream;
import com.veldano.webrtc.stream.RTCBroadcastStream;
import com.veldano.webrtc.stream.RTCSourceStream;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.red5.server.api.stream.IBroadcastStream;
import org.red5.server.stream.ClientBroadcastStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A session object for RTC streams. Keeps and driver operations for stream interactions.
 */
public class RTCStreamSession {

	private static Logger logger = LoggerFactory.getLogger(RTCStreamSession.class);

	private final ClientBroadcastStream flashStream;

	private final IRTCStream rtcStream;

	/**
	 * Creation time in epoch milliseconds. It is part of both equality and the hash, so two
	 * sessions on the same flash stream differ when created at different times.
	 */
	private final long created = System.currentTimeMillis();

	/**
	 * Lets init run once per start and lets teardown run once per stop, even when start or stop is
	 * called again.
	 */
	private AtomicBoolean started = new AtomicBoolean(false);

	private IRTCSessionService handler;

	private MobileLiveWrapper mobileWrapper;

	private Future<?> creationFuture;

	/**
	 * Creates a streams session enclosing a RTC stream and FLash stream.
	 * This allows a Flash subcriber to see and hear an RTC publisher.
	 * @param rtcStream RTC stream
	 * @param flashStream Flash stream
	 */
	public RTCStreamSession(IRTCStream rtcStream, ClientBroadcastStream flashStream) {
		logger.debug("RTCStreamSession - rtc stream: {} flash stream: {}", rtcStream, flashStream);
		this.rtcStream = rtcStream;
		this.flashStream = flashStream;
	}

	/**
	 * Initializes the RTC stream with participant/agent info and preps the stream for delivery/ingest.
	 * 
	 * @param agent
	 */
	public void start(SDPUserAgent agent) {
		logger.debug("start {}", rtcStream);
		// only block multiple calls
		if (started.compareAndSet(false, true)) {
			// call init on the stream
			try {
				// If init fails, stop runs while started is still true, so the session is torn
				// down and started ends false.
				rtcStream.init(agent);
			} catch (Exception e) {
				logger.warn("Exception on init", e);
				stop();
			}
			logger.debug("Stream session init finished {}", rtcStream);
		}
	}

	/**
	 * Stops individual streams.
	 */
	public void stop() {
		logger.debug("stop");
		// Only a started session is torn down. A repeated stop, or a stop before start, only logs.
		if (started.compareAndSet(true, false)) {
			// Cancels pending creation work, interrupting it if it is running, before the streams
			// are stopped.
			if (creationFuture != null && !creationFuture.isCancelled()) {
				creationFuture.cancel(true);
			}
			// stop rtc stream
			if (rtcStream != null) {
				rtcStream.stop();
			}
			// this is rtc publisher only
			if (isRTCToFlash()) {
				// disassociate
				handler.cleanupStreamSession(this);
				if (flashStream != null) {
					flashStream.stop();
					// disassociate our stream
					flashStream.setConnection(null);
					logger.debug("Closed broadcast stream {}", flashStream.getPublishedName());
				}
			}
		}
		logger.debug("stopped");
	}

	/**
	 * Returns whether or not the stream session has been started.
	 * 
	 * @return boolean
	 */
	public boolean isStarted() {
		return started.get();
	}

	/**
	 * Returns whether or not session is a Flash publisher to RTC subscriber.
	 * 
	 * @return boolean
	 */
	public boolean isFlashToRTC() {
		// A session is in this direction only when the rtc stream is this type. It can match
		// neither direction.
		return (rtcStream instanceof RTCBroadcastStream);
	}

	/**
	 * Returns whether or not session is a RTC publisher to Flash subscriber.
	 * 
	 * @return boolean
	 */
	public boolean isRTCToFlash() {
		return (rtcStream instanceof RTCSourceStream);
	}

	/**
	 * Returns a boolean flag stating if the broadcast stream is the same source as the passed in stream.
	 * 
	 * @param stream
	 *            IBroadcastStream
	 * @return boolean
	 */
	public boolean contains(IBroadcastStream stream) {
		// Dereferences flashStream, so a session built without a flash stream throws here.
		return flashStream.equals(stream);
	}

	/**
	 * Returns the flash stream.
	 * 
	 * @return ClientBroadcastStream
	 */
	public ClientBroadcastStream getFlashStream() {
		return flashStream;
	}

	/**
	 * Returns the RTC stream.
	 * 
	 * @return RTCStream
	 */
	public IRTCStream getRtcStream() {
		return rtcStream;
	}

	/**
	 * Return the time this session was created.
	 * 
	 * @return long
	 */
	public long getCreated() {
		return created;
	}

	public void setHandler(IRTCSessionService handler) {
		this.handler = handler;
	}

	/**
	 * stop cancels this future, so it must be set before stop for pending creation to be
	 * interrupted.
	 */
	public void setCreationFuture(Future<?> creationFuture) {
		this.creationFuture = creationFuture;
	}

	public Future<?> getCreationFuture() {
		return creationFuture;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit time into 32 bits by XOR of its high and low halves.
		result = prime * result + (int) (created ^ (created >>> 32));
		// use the flash streams name as the hash
		result = prime * result + ((flashStream == null) ? 0 : flashStream.getPublishedName().hashCode());
		result = prime * result + ((rtcStream == null) ? 0 : rtcStream.hashCode());
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		RTCStreamSession other = (RTCStreamSession) obj;
		if (created != other.created) {
			return false;
		}
		if (flashStream == null) {
			if (other.flashStream != null) {
				return false;
			}
		} else if (!flashStream.equals(other.flashStream)) {
			return false;
		}
		if (rtcStream == null) {
			if (other.rtcStream != null) {
				return false;
			}
		} else if (!rtcStream.equals(other.rtcStream)) {
			return false;
		}
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "RTCStreamSession [created=" + created + ", rtcStream=" + rtcStream + ", flashStream=" + flashStream + "]";
	}

	public void setMobileWrapper(MobileLiveWrapper mobileWrapper) {
		this.mobileWrapper = mobileWrapper;
	}

	public MobileLiveWrapper getMobileWrapper() {
		return mobileWrapper;
	}

}
