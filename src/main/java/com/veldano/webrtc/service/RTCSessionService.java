package com.veldano.webrtc.service;

import com.veldano.media.rtp.RTPCodecEnum;
import com.veldano.media.sdp.SessionDescription;
import com.veldano.override.ProStream;
import com.veldano.webrtc.RTCConnection;
import com.veldano.webrtc.plugin.WebRTCPlugin;
import com.veldano.webrtc.session.RTCStreamSession;
import com.veldano.webrtc.stream.IRTCStream;
import com.veldano.webrtc.stream.RTCBroadcastStream;
import com.veldano.webrtc.stream.RTCSourceStream;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.red5.codec.AACAudio;
import org.red5.codec.AVCVideo;
import org.red5.codec.StreamCodecInfo;
import org.red5.logging.Red5LoggerFactory;
import org.red5.net.websocket.util.IdGenerator;
import org.red5.server.BaseConnection;
import org.red5.server.api.Red5;
import org.red5.server.api.scope.IBroadcastScope;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.scope.ScopeType;
import org.red5.server.api.service.IStreamSecurityService;
import org.red5.server.api.stream.IBroadcastStream;
import org.red5.server.api.stream.IStreamPublishSecurity;
import org.red5.server.messaging.IPipeConnectionListener;
import org.red5.server.stream.ClientBroadcastStream;
import org.red5.server.stream.IProviderService;
import org.red5.server.stream.ProviderService;
import org.red5.server.util.ScopeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;

/**
 * RTCSessionService factory and lifecycle
 *
 *
 */
public class RTCSessionService implements IRTCSessionService {

	// logger
	static Logger log = LoggerFactory.getLogger(RTCSessionService.class);

	// set of active sessions
	CopyOnWriteArraySet<RTCStreamSession> sessions = new CopyOnWriteArraySet<>();

	/**
	 * Must be set before start(), which reads its name for the logger. SessionReaper also reads it
	 * on every run.
	 */
	IScope applicationScope;

	/**
	 * Cached pool: each task, including every long-running ScheduledTask, holds its own thread.
	 */
	private ExecutorService executor = Executors.newCachedThreadPool();

	/**
	 * Set once on the first add(). The reaper then runs until the executor is shut down.
	 */
	private Future<?> reaperFuture;

	/**
	 * Max time for stream creation in ms
	 */
	private int maxStreamCreationMs = 60_000;

	/**
	 * Max time for ICE agent connection to complete.
	 */
	private int maxIceTimeoutMs = 5_000;
	
	/**
	 * Debug stream flag.
	 */
	private boolean debugStreams;
	
	/**
	 * Preferred audio encoding. 
	 */
	RTPCodecEnum rtcOutAudioCodec = RTPCodecEnum.OPUS;

	/**
	 * Preferred video encoding.
	 */
	RTPCodecEnum rtcOutVideoCodec = RTPCodecEnum.H264_PMODE1;

	/**
	 * Packetization mode
	 */
	String packetizationMode;

	/**
	 * ICE agent sleep period in milliseconds.
	 */
	private long iceAgentSleepPeriod = 100L;
	
	/**
	 * Send periodic PLI to publisher.
	 */
	private boolean sendPeriodicPli = true;

	/**
	 * H.264 profile level name.
	 */
	private String h264Profile;

	/**
	 * Generates a unique request id.
	 * 
	 * @return String request id
	 */
	public static String generateRequestId() {
		// Long.toHexString reads the id as unsigned, so a negative id gives 16 hex digits and
		// never a minus sign.
		return Long.toHexString(IdGenerator.generateId());
	}

	/**
	 * Start the service.
	 */
	public void start() {
		log.debug("Starting stream manager");
		// The logger is static, so this swaps it for every instance and for SessionReaper and
		// ScheduledTask, which log through it.
		log = Red5LoggerFactory.getLogger(RTCSessionService.class, applicationScope.getName());
		log.trace("Started on: {}", applicationScope);
	}

	/**
	 * Stop the service.
	 */
	public void stop() {
		if (executor != null) {
			try {
				// shutdownNow interrupts running tasks, which ends ScheduledTask loops, and so the
				// reaper, at their next sleep.
				List<Runnable> notRun = executor.shutdownNow();
				if (log.isDebugEnabled()) {
					if (!notRun.isEmpty()) {
						log.debug("{} tasks were queued at shutdown\n{}", notRun.size(), notRun);
					}
				} else {
					log.debug("StreamManager tasks queued at shutdown: {}", notRun.size());
				}
			} catch (Throwable e) {
				log.warn("Exception on stop", e);
			} finally {
				// Nulled even on failure, so a second stop() does nothing. submitTask,
				// submitScheduledTask and subscriber setup need the executor and must not run
				// after this.
				executor = null;
			}
		}
	}

	/**
	 * Add a session.
	 * 
	 * @param session
	 *            to add
	 */
	public synchronized void add(RTCStreamSession session) {
		log.trace("add: {}", session);
		// A duplicate session is not re-added, and its handler is left as it was.
		if (sessions.add(session)) {
			log.debug("Session added: {}", session);
			// set ourself as the handler
			session.setHandler(this);
		} else {
			log.debug("Session NOT added: {}", session);
		}
		// start the reaper task
		if (reaperFuture == null) {
			// The first check comes 32 s after the first add, then every 5 s plus the reaper's own
			// run time.
			reaperFuture = submitScheduledTask(new SessionReaper(this), 32_000L, 5_000L);
		}
	}

	/**
	 * Remove a session.
	 * 
	 * @param session
	 *            to remove
	 * @return true if removed, false otherwise
	 */
	public boolean remove(RTCStreamSession session) {
		log.trace("remove: {}", session);
		return sessions.remove(session);
	}

	/**
	 * Setup a subscriber with the provided id and stream name, along with other
	 * options.
	 * 
	 * @param conn objects
	 * @param stream 
	 * @param requestId
	 * @param options
	 *            the list of options sent by the client.
	 */
	public void setupRTCSubscriber(final RTCConnection conn, final ProStream stream, final String requestId, final Object... options) {
		log.info("Setup RTC Subscriber, stream: {} options: {} request id: {} id: {}",
				stream.getBroadcastStreamPublishName(), Arrays.toString(options), requestId,
				conn.getClient().getId());
		// get the stream handler
		RTCStreamSession session = getStreamSessionForRequest(requestId);
		// A repeated request id reuses the existing session and does nothing more. A new session
		// is put on the connection before its task is queued, because SubscriberSetupTask starts
		// it through conn.getSession().
		if (session == null) {
			// create the broadcast stream
			RTCBroadcastStream rtcStream = new RTCBroadcastStream(stream, requestId);
			// set stream parts and other attributes
			rtcStream.setConnection(conn);
			// create a track session for the stream
			session = new RTCStreamSession(rtcStream, stream);
			// debug the new session
			log.debug("Stream session (new): {}", session);
			// set on connection
			conn.setSession(session);
			// add it to the fold
			add(session);
			// queue the stream creation
			session.setCreationFuture(executor.submit(new SubscriberSetupTask(this, requestId, rtcStream, options, conn)));
			// Blocks the calling thread up to maxStreamCreationMs (60 s by default) while setup
			// runs on the executor. A timeout does not cancel the task.
			try {
				// await creation to complete or exceed the max wait time
				session.getCreationFuture().get(maxStreamCreationMs, TimeUnit.MILLISECONDS);
				log.debug("Subscriber session creation completed: {}", session);
			} catch (CancellationException e) {
			} catch (Throwable e) {
				// Timeouts and setup failures land here and are only logged when debug is on. A
				// cancellation is dropped silently above.
				if (log.isDebugEnabled()) {
					log.warn("Exception canceling future, cancelled? {}", session.getCreationFuture().isCancelled(),
							e);
				}
			} finally {
				// Any session not started by now, whether by timeout, failure or cancellation, is
				// dropped from the set and stopped.
				if (session != null && !session.isStarted()) {
					log.warn("Session not started yet for {}", requestId);
					// kill the session
					if (remove(session)) {
						log.debug("Removed session");
					}
					log.debug("Stopping session: {}", requestId);
					session.stop();
				}
			}
			log.debug("Stream creation - exit");
		} else {
			log.debug("Session already exists for {}", requestId);
		}
	}

	/**
	 * Setup a publisher in the provided scope with the provided name and sdp
	 * description object. The new stream is registered with the scope provider
	 * allowing published subscribable playback.
	 * 
	 * @param conn objects
	 * @param name of stream
	 * @param offer SessionDescription
	 * @throws Exception if publish fails
	 */
	public void setupRTCPublisher(final RTCConnection conn, final String name, final SessionDescription offer) throws Exception {
		log.debug("setupRTCPublisher: {}\nConnection: {}", name, conn);
		// Characters matching safeStreamRegEx are stripped before trimming, so the stream name can
		// differ from the requested name. The connection is thread-local from here until the end
		// of the method.
		String streamName = name.replaceAll(WebRTCPlugin.safeStreamRegEx, "").trim();
		// set connection local
		Red5.setConnectionLocal(conn);
		// create source / track stream
		RTCSourceStream stream = new RTCSourceStream(conn.getScope(), streamName);
		// set stream parts and other attributes
		stream.setConnection(conn);
		// Inject the ClientBroadcastStream
		ClientBroadcastStream bcs = stream.getFlashStream();

		// Encoder DEBUG
		StreamCodecInfo codecTest = (StreamCodecInfo) bcs.getCodecInfo();
		// The codec info is set to AAC and AVC whenever the offer carries that media kind,
		// whichever codecs the offer lists.
		boolean hasAudio = offer.hasAudio();
		if (hasAudio) {
			codecTest.setAudioCodec(new AACAudio());
			codecTest.setHasAudio(true);
		}
		boolean hasVideo = offer.hasVideo();
		if (hasVideo) {
			codecTest.setVideoCodec(new AVCVideo());
			codecTest.setHasVideo(true);
		}
		if (log.isDebugEnabled()) {
			log.debug("Publisher stream: {} = {}  a {}  v {}", new Object[] { codecTest, bcs.getCodecInfo(), hasAudio, hasVideo });
		}
		// Set the stream on the connection (for disconnect / cleanup)
		conn.setStream(bcs);
		// create a track session for the stream
		RTCStreamSession session = new RTCStreamSession(stream, bcs);
		// set the client sdp
		stream.setOffer(offer);
		// pass this back to the RTC source stream
		stream.setSendPeriodicPLI(sendPeriodicPli);
		// adjust the output device type if debugging
		if (debugStreams) {
			// Only set when debugStreams is true; otherwise the stream keeps its default device
			// type.
			stream.setOutputDeviceType("raw");
		}
		// add the session to the fold
		add(session);
		// start all if we're okay to proceed
		session.start(conn.getUserAgentEnum());
		// register the stream for publish
		if (registerPublishStream(conn, bcs)) {
			// debug the stream
			log.debug("Successfully registered for publishing: {}", bcs.getPublishedName());
			// set on connection
			conn.setSession(session);
		} else {
			// debug
			log.info("Failed to register for publishing: {}", bcs.getPublishedName());
			// kill the session
			session.stop();
		}
		// no longer the "local" connection
		Red5.setConnectionLocal(null);
		// debug
		log.debug("Stream creation - exit");
	}

	/**
	 * Registers the stream for broadcast on the current scope.
	 * 
	 * @param conn objects
	 * @param stream
	 * @return true if success, false otherwise
	 */
	private boolean registerPublishStream(final RTCConnection conn, final ClientBroadcastStream stream) {
		// False when the provider refuses the stream or a publish security handler refuses it.
		boolean result = false;
		// get the publish name
		String publishName = stream.getName();
		IScope scope = conn.getScope();
		// check for existing registration
		IProviderService providerService = (IProviderService) scope.getContext().getBean("providerService");
		if (providerService.registerBroadcastStream(scope, publishName, stream)) {
			// Register stream
			log.debug("Stream registered: {}", stream.getPublishedName());
			result = true;
			// get the scope
			IBroadcastScope bsScope = scope.getBroadcastScope(publishName);
			// set the stream on the scope
			bsScope.setClientBroadcastStream(stream);
			// add the scope as a child
			((BaseConnection) conn).registerBasicScope(bsScope);
			// debug
			log.debug("Scope: {} registered with connection: {}", bsScope.getPath(), conn.getSessionId());
			// get the connection and set it as "the" connection
			stream.setConnection(conn);
			// Iterate through security to check sub-classed stream publish types
			IStreamSecurityService security = (IStreamSecurityService) ScopeUtils.getScopeService(scope,
					IStreamSecurityService.class);
			if (security != null) {
				Set<IStreamPublishSecurity> handlers = security.getStreamPublishSecurity();
				for (IStreamPublishSecurity handler : handlers) {
					// The first refusing handler decides: the client gets a JSON error message and
					// the remaining handlers are not asked. The publish type checked is always
					// "live".
					if (!handler.isPublishAllowed(scope, publishName, "live")) {
						conn.writeMessage(String.format(
								"{\"data\":{\"type\":\"error\",\"message\":\"Session publish disallowed for %s\"}}",
								publishName));
						result = false;
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Cleanup stream session for a stream.
	 * 
	 * @param stream
	 *            broadcast stream
	 */
	public void cleanupStreamSession(IBroadcastStream stream) {
		// A null stream, or one with no matching session, is ignored.
		if (stream != null) {
			// cleanup any matching stream
			RTCStreamSession session = getStreamSessionForName(stream.getPublishedName());
			if (session != null) {
				cleanupStreamSession(session);
			}
		}
	}

	/**
	 * Cleanup the session associated with the stopped stream.
	 * 
	 * @param session
	 *            stop stream session
	 */
	public void cleanupStreamSession(RTCStreamSession session) {
		// Only the caller that actually removes the session stops it, so competing cleanups stop
		// it once.
		if (remove(session)) {
			session.stop();
		}
	}

	/**
	 * Gets the session for a particular broadcast stream name.
	 * 
	 * @param name
	 *            of stream
	 * @return stream session
	 */
	public RTCStreamSession getStreamSessionForName(String name) {
		RTCStreamSession rval = null;
		for (RTCStreamSession session : sessions) {
			// Matches either the published name or the RTC stream name, and the first match in set
			// order wins.
			if (session.getFlashStream().getPublishedName().equals(name) || session.getRtcStream().getName().equals(name)) {
				rval = session;
				break;
			}
		}
		if (rval == null) {
			log.debug("Publisher closed abruptly, or session not found for cleanup {}", name);
		}
		return rval;
	}

	/**
	 * Gets the session for a particular broadcast stream.
	 * 
	 * @param requestId
	 * @return session
	 */
	public RTCStreamSession getStreamSessionForRequest(String requestId) {
		if (log.isDebugEnabled()) {
			log.debug("Get session for {}\n{}", requestId, sessions);
		}
		for (RTCStreamSession session : sessions) {
			IRTCStream stream = session.getRtcStream();
			// Only subscriber sessions carry a request id, so publisher sessions are skipped.
			if (stream instanceof RTCBroadcastStream) {
				if (((RTCBroadcastStream) stream).getId().equals(requestId)) {
					log.debug("Session found for request: {}", session);
					return session;
				}
			}
		}
		log.info("Session not found for {}", requestId);
		return null;
	}

	/**
	 * Removes a listener from a particular broadcast stream.
	 * 
	 * @param name
	 *            of stream
	 * @param scope context
	 * @param listener to be removed
	 */
	public void removeListener(String name, IScope scope, IPipeConnectionListener listener) {
		// get the provider service
		IProviderService providerService = (IProviderService) ScopeUtils.getScopeService(scope,
				IProviderService.class, ProviderService.class);
		// get all local broadcast streams
		Set<String> keys = providerService.getBroadcastStreamNames(scope);
		// if our local set of names contains the desired name
		if (keys.contains(name)) {
			// The loop only looks for the one key already known to be present; the other keys are
			// just logged.
			log.debug("Number of local streams {}", keys.size());
			// loop through keys
			for (String key : keys) {
				log.debug("Scope stream: {}", key);
				//check for key match 
				if (key.equals(name)) {
					// get the scope
					IBroadcastScope spoutScope = scope.getBroadcastScope(name);
					// check for listener
					if (listener != null) {
						spoutScope.removePipeConnectionListener(listener);
					}
                    break;
				}
			}
		}
	}

	/**
	 * Gets the ProStream for a particular broadcast stream.
	 * 
	 * @param name
	 *            of stream
	 * @param scope
	 *            of stream.
	 * @param listener pipe connection listener
	 * @return the ProStream associated with this name.
	 */
	@Override
	public ProStream getFlashStream(String name, IScope scope, IPipeConnectionListener listener) {
		// Returns null when no broadcast scope has that name. A found stream must be a ProStream
		// or the cast throws.
		ProStream stmResult = null;
		// get all local broadcast streams
		Set<String> keys = scope.getBasicScopeNames(ScopeType.BROADCAST);
		// if our local set of names contains the desired name
		if (keys.contains(name)) {
			log.debug("Number of local streams {}", keys.size());
			// loop through keys
			for (String key : keys) {
				log.debug("Scope stream: {}", key);
				// check for key match
				if (key.equals(name)) {
					// get the scope
					IBroadcastScope spoutScope = scope.getBroadcastScope(name);
					// check for listener
					if (listener != null) {
						// add it
						spoutScope.addPipeConnectionListener(listener);
					}
					// get the stream
                    stmResult = (ProStream) spoutScope.getClientBroadcastStream();
					break;
				}
			}
		}
		// return the result - may be null if not found
		return stmResult;
	}

	/**
	 * Submit normal q'd task
	 *
	 * @param task
	 * @return task future
	 */
	public Future<?> submitTask(Runnable task) {
		return executor.submit(task);
	}

	/**
	 * Submit scheduled task
	 *
	 * @param task
	 * @param initialDelay
	 * @param period
	 * @return task future
	 */
	public Future<?> submitScheduledTask(Runnable task, long initialDelay, long period) {
		// This is not a ScheduledExecutorService. ScheduledTask does its own sleeping and keeps
		// one pooled thread busy for its whole life.
		final ScheduledTask scheduledTask = new ScheduledTask(this, initialDelay, period, task);
		return executor.submit(scheduledTask);
	}

	/**
	 * @param maxStreamCreationMs
	 *            the maxStreamCreation to set
	 */
	public void setMaxStreamCreationMs(int maxStreamCreationMs) {
		// Caps how long setupRTCSubscriber blocks its caller.
		this.maxStreamCreationMs = maxStreamCreationMs;
	}

	/**
	 * Return the max allowed time for ICE agent connection to complete.
	 *
	 * {@inheritDoc}
	 */
	public int getMaxICETimeoutMs() {
		return maxIceTimeoutMs;
	}

	/**
	 * @param maxIceTimeoutMs
	 *            the maxIceTimeout, in millis, to set
	 */
	public void setMaxICETimeoutMs(int maxIceTimeoutMs) {
		this.maxIceTimeoutMs = maxIceTimeoutMs;
	}

	/**
	 * @return the applicationScope
	 */
	public IScope getApplicationScope() {
		return applicationScope;
	}

	/**
	 * @param applicationScope
	 *            the applicationScope to set
	 */
	public void setApplicationScope(IScope applicationScope) throws BeansException {
		this.applicationScope = applicationScope;
	}

	/**
	 * @return the outAudioCodec
	 */
	public RTPCodecEnum getRtcOutAudioCodec() {
		return rtcOutAudioCodec;
	}

	/**
	 *
	 * @param codecName
	 */
	public void setRtcOutAudioCodec(String codecName) {
		this.rtcOutAudioCodec = RTPCodecEnum.getByEncodingName(codecName);
	}

	/**
	 * @return the outVideoCodec
	 */
	public RTPCodecEnum getRtcOutVideoCodec() {
		return rtcOutVideoCodec;
	}

	/**
	 *
	 * @param codecName
	 */
	public void setRtcOutVideoCodec(String codecName) {
		this.rtcOutVideoCodec = RTPCodecEnum.getByEncodingName(codecName);
	}

	/**
	 * 
	 * @return packetization mode
	 */
	public String getPacketizationMode() {
		return packetizationMode;
	}

	/**
	 * Sets the packetization mode
	 * 
	 * @param packetizationMode
	 */
	public void setPacketizationMode(String packetizationMode) {
		this.packetizationMode = packetizationMode;
	}

	/**
	 * @param debugStreams
	 *            the debugStreams to set
	 */
	public void setDebugStreams(boolean debugStreams) {
		this.debugStreams = debugStreams;		
	}

	/**
	 * True to use the raw output device type on publisher streams.
	 *
	 * {@inheritDoc}
	 */	
	public boolean isDebugStreams() {
		return this.debugStreams;
	}

	/**
	 * Returns the ice agent sleep period. Values are measured in milliseconds.
	 * 
	 * @return rx interval
	 */
	public long getIceAgentSleepPeriod() {
		return iceAgentSleepPeriod;
	}

	/**
	 * Sets the ice agent sleep period.
	 * 
	 * @param iceAgentSleepPeriod
	 *            new rx interval value, in millis
	 */
	public void setIceAgentSleepPeriod(long iceAgentSleepPeriod) {
		this.iceAgentSleepPeriod = iceAgentSleepPeriod;
	}

	/**
	 * Gets the send periodic pli status.
	 * 
	 * @return sendPeriodicPli
	 */
	public boolean isSendPeriodicPLI() {
		return sendPeriodicPli;
	}

	/**
	 * Sets send periodic pli property.
	 * 
	 * @param sendPeriodicPli
	 */
	public void setSendPeriodicPLI(boolean sendPeriodicPli) {
		this.sendPeriodicPli = sendPeriodicPli;
	}

	/**
	 * @return the h264Profile
	 */
	public String getH264Profile() {
		return h264Profile;
	}

	/**
	 * Should contain the desired h264 profile level; blank values are ignored.
	 * 
	 * @param h264Profile
	 *            the h264Profile to set
	 */
	public void setH264Profile(String h264Profile) {
		// Null, empty and whitespace-only values are ignored, and the previous profile is kept.
		if (StringUtils.isNoneBlank(h264Profile)) {
			this.h264Profile = h264Profile;
		}
	}

}
