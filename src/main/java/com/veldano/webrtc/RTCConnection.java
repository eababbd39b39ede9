package com.veldano.webrtc;

import com.veldano.jmfext.util.MediaExecutor;
import com.veldano.media.sdp.SDPUserAgent;
import com.veldano.server.so.JSONConverter;
import com.veldano.server.stream.VeldaNoConnManager;
import com.veldano.server.stream.webrtc.IWebRTCConnection;
import com.veldano.webrtc.service.PingService;
import com.veldano.webrtc.session.IKeepAliveRTP;
import com.veldano.webrtc.session.RTCStreamSession;
import com.veldano.webrtc.stream.RTCStream;
import com.veldano.webrtc.websocket.listener.SharedObjectWrapper;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minidev.json.JSONObject;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.ice4j.Transport;
import org.red5.net.websocket.WebSocketConnection;
import org.red5.net.websocket.model.MessageType;
import org.red5.net.websocket.model.WSMessage;
import org.red5.server.ClientRegistry;
import org.red5.server.api.IClientRegistry;
import org.red5.server.api.IConnection.Duty;
import org.red5.server.api.Red5;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.stream.IClientBroadcastStream;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.net.rtmp.codec.RTMP;
import org.red5.server.net.rtmp.event.Ping;
import org.red5.server.net.rtmp.message.Packet;
import org.red5.server.net.rtmp.status.Status;
import org.red5.server.so.ISharedObjectEvent;
import org.red5.server.stream.ClientBroadcastStream;
import org.red5.server.util.ScopeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RTCConnection represents WebRTC particpant connection.
 */
public class RTCConnection extends RTMPConnection implements IWebRTCConnection, IKeepAliveRTP {

	static Logger log = LoggerFactory.getLogger(RTCConnection.class);

	private static final long IDLE_TIMEOUT_MS = 30 * 1000;

	public static final String CONNECTION_TAG = "rtc.connection";

	public static final String SIGNAL_CHANNEL = "signal.channel";

	private static final String STATUS_TEMPLATE = "{\"data\":{\"status\":\"%s\"}}";

	/**
	 * The WeakReference to the ping service; allows it to be garbage collected during shutdown.
	 */
	private WeakReference<PingService> pingServiceRef;
	
	private RTCStreamSession session;
	
	private IScope appScope; 
	
	private Object[] initParams;
	
	private ClientBroadcastStream stream;
	
	private boolean recording;
	
	private AtomicBoolean closed = new AtomicBoolean(false);
	
	private CopyOnWriteArrayList<SharedObjectWrapper> sharedObjectWrappers = new CopyOnWriteArrayList<SharedObjectWrapper>();
	
	private int applicationConnectResult;
	
	private String userAgent = "undefined";
	
	private long lastSendTime = System.currentTimeMillis();
	
	private long lastReceiveTime = lastSendTime;

	private String closeReason = "";
	
	AtomicBoolean rtpActive = new AtomicBoolean();
	
	private boolean pingWarned;

	private Transport transport;
	
	/**
	 * Constructor.
	 */
	public RTCConnection() {
		// There is no MINA session behind this connection. State is set to connected on
		// construction, before connect() runs.
		super(null);
		params = new HashMap<>();
		getState().setState(RTMP.STATE_CONNECTED);
		setAttribute("trickleComplete", false);
	}

	public void doInit(final String uuid, IScope myScope, final Object[] params) {
		log.info("RTCConnection  {} created", uuid);
		this.appScope = myScope;
		this.initParams = params;
		// shutdown scheduler created by super
		if (scheduler != null) {
			log.debug("Scheduler being shutdown");			
			scheduler.shutdown();
			scheduler = null;
		}
		// create a client
		client = new RTCClient(uuid, (ClientRegistry) ScopeUtils.getScopeService(myScope, IClientRegistry.class, ClientRegistry.class));
		
		// Waits up to 10 rounds of 10 ms, about 100 ms, for the ping service to be registered in
		// the scope. An interrupted sleep still uses up a round.
		int maxRetries = 10;
		while (maxRetries > 0) {
			try {
				Thread.sleep(10);
				maxRetries--;
			} catch (InterruptedException e) {
				maxRetries--;
			} finally {
				// The limit check comes before the service check, so the last round skips the
				// lookup; the lookup below runs once more either way.
				if (maxRetries <= 0) {
					log.debug("Loop protection fired in scope readiness wait loop");
					break;
				}
				if (myScope.getServiceHandler("service.pinger") != null)
					break;
				
			}
		}
		// add ourselves to ping service
		log.debug("init ");
		PingService pinger = (PingService) myScope.getServiceHandler("service.pinger");
		if (pinger != null) {
			pinger.add(this);
		} else {
			log.warn("PingService was null, keep-alive may fail; in scope: {}", myScope);
		}
		log.debug("pinger {} ", pinger);
		// this helps get rid of the reference
		pingServiceRef = new WeakReference<>(pinger);
	}

	public boolean connect() {
		if (log.isDebugEnabled()) {
			log.debug("connect {} {}", this.getClient().getId(), appScope);
		}
		
		// The superclass is given an empty array rather than null when no parameters were set.
		if (initParams == null) {
			initParams = new Object[0];
			log.warn("providing empty parameters.");
		}
		
		boolean result = super.connect(appScope, initParams);
		// The result of the superclass connect decides whether the state stays connected or moves
		// to disconnecting.
		if (result) {
			getState().setState(RTMP.STATE_CONNECTED);
		} else {
			getState().setState(RTMP.STATE_DISCONNECTING);
		}
		return result;
	}
	
	public void mute(JSONObject muteObj) {
		JSONObject data = (JSONObject) muteObj.get("mute");
		//make sure we have something to work with
		if (session != null) {
			RTCStream rtcStream = (RTCStream) session.getRtcStream();
			if (rtcStream != null) {
				// When both keys are present, "muteAudio" wins over "mute". Boolean.valueOf gives
				// true only for "true" in any case, so any other value unmutes.
				if (data.containsKey("muteAudio") || data.containsKey("mute")) {
					String muteValue = data.containsKey("muteAudio") ? data.get("muteAudio").toString() : data.get("mute").toString();
					log.debug("mute audio: {}", data);
					if (Boolean.valueOf(muteValue)) {
						rtcStream.muteAudio();
					} else {
						rtcStream.unmuteAudio();
					}
				}
				if (data.containsKey("muteVideo")) {
					// Any value other than "true" in any case unmutes video.
					if (Boolean.valueOf(data.getAsString("muteVideo"))) {
						rtcStream.muteVideo();
					} else {
						rtcStream.unmuteVideo();
					}
				}
			}
		}
	}

	@Override
	public void setStateCode(byte code) {
		log.debug("setStateCode  {}", code);
		// close(String) only records a reason; teardown itself happens through close().
		if (state.equals(RTMP.STATE_CONNECT)) {
			// set code specifically for calling close
			super.setStateCode(code);  
			if (code == RTMP.STATE_DISCONNECTING || code == RTMP.STATE_DISCONNECTED) {
				close("on disconnect state");
			}
		} else {
			super.setStateCode(code);
		}
	}

	public void write(Packet out) {
		log.trace("write: {}", out);
		if (out.getData() != null) {
			writeRaw(out.getData());
		} else {
			log.debug("Packet with null data ignored: {}", out);
		}
	}

	/**
	 * Writes the remaining bytes of the buffer to the signal channel.
	 * 
	 * @param data
	 */
	public void writeRaw(IoBuffer data) {
		log.trace("writeRaw: {}", data);
    Object wsConn = getAttribute(SIGNAL_CHANNEL);
    // A missing channel is expected after close() has removed the attribute, so the write is
    // dropped quietly.
    if (wsConn == null || ! (wsConn instanceof WebSocketConnection)) {
      log.trace("Signal channel not found, probably already closed");
      return;
    }
    
    try {
      // Copies only position to limit and moves the buffer position to its limit.
      byte[] bytes = new byte[data.remaining()];
      data.get(bytes);
      ((WebSocketConnection) wsConn).send(bytes);
    } catch(Exception ex) {
      log.warn("Exception on writing to {}", wsConn, ex);
    }
	}

	public void writeMessage(String message) {
	  if (log.isDebugEnabled()) {
	    log.debug("writeMessage: {} to {}", message, client != null ? client.getId() : null);
	  }
		Object wsConn = getAttribute(SIGNAL_CHANNEL);
		if (wsConn instanceof WebSocketConnection) {
			try {
			  ((WebSocketConnection) wsConn).send(message);
			} catch(Exception ex) {
			  log.warn("Exception on sending message to {} via {}", (client != null ? client.getId() : null), wsConn, ex);
			}
		} else {
			log.info("Signal channel not found");
		}
	}

	/**
	 * Please use PingService
	 */
	protected void onInactive() {
		// do nothing...use PingService
	}
	
	public void ping() {
		log.trace("ping");
		Object wsConn = this.getSignalChannel();
    if (wsConn instanceof WebSocketConnection) {
      try {
        IoSession session = ((WebSocketConnection) wsConn).getSession();
        if (session.isConnected()) {
          // Written as a websocket PING frame straight to the MINA session, bypassing send().
          session.write(org.red5.net.websocket.model.Packet.build("PING!".getBytes(), MessageType.PING));
          if (log.isTraceEnabled()) {
            log.trace("Sent ping");
          }
        } else {
          byte stateCode = getStateCode();
          // Warns only once per connection; the flag is never reset.
          if (!pingWarned) {
            pingWarned = true;
            log.warn("Cannot ping on signal channel, session {}, not connected. Connection state: {}", getClient().getId(), RTMP.states[stateCode]);
          }
        }
      } catch(Exception ex) {
        log.warn("Exception on ping to {}", wsConn);
      }
    }
	}
	
	public void pong(WSMessage pong) {
		log.trace("pong");
		Object wsConn = this.getSignalChannel();
		if (wsConn instanceof WebSocketConnection) {
      try {
        ((WebSocketConnection) wsConn).getSession().write(org.red5.net.websocket.model.Packet.build(pong.getPayload().array(), MessageType.PONG));
        if (log.isTraceEnabled()) {
          log.trace("Sent pong");
        }
      } catch(Exception ex) {
        log.warn("Exception on pong to {}", wsConn);
      }
		}
	}
	
	public void pingReceived(Ping pong) {
		log.trace("Ping received from {}", client != null ? client.getId() : null);
	}
	
	
	/** {@inheritDoc} */
  public void status(Status status, int channel) {
    if (status != null) {
      // get json string equiv
      writeMessage(JSONConverter.toJson("channel-" + channel, status));
    }
  }

  /** {@inheritDoc} */
  public void sendSharedObjectMessage(String name, int version, boolean persistent,
      ConcurrentLinkedQueue<ISharedObjectEvent> events) {
    log.debug("send so message");
    writeMessage(JSONConverter.toJson(name, version, persistent, events));
  }

  /** {@inheritDoc} */
	public long getReadBytes() {
		Object conn = getSignalChannel();
		// Returns -1 when there is no signal channel.
		return conn != null ? ((WebSocketConnection) conn).getSession().getReadBytes()
				: -1;
	}

  /** {@inheritDoc} */
	public long getWrittenBytes() {
		Object conn = getSignalChannel();
		return conn != null ? ((WebSocketConnection) conn).getSession().getWrittenBytes()
				: -1;
	}
	
  /** {@inheritDoc} */
	public void closeSignalChannel() {   
	  try {
      PingService ps = null;
      // If the weak reference was never filled or has been cleared, the service is looked up in
      // the connection scope instead.
      if (pingServiceRef != null && pingServiceRef.get() != null) {
        ps = pingServiceRef.get();
      } else if (scope != null) {
        ps = (PingService) scope.getServiceHandler("service.pinger");
      }
      if (ps != null) {
        ps.remove(this);
      }
	  } catch (Exception e) {
	    
	  } finally {
	    pingServiceRef.clear();
	  }
	  
		//send final status
		try {
		  WebSocketConnection wsConn = getSignalChannel();
		  if (wsConn != null) {
        // send close status message
        writeMessage("{\"data\":{\"type\":\"status\",\"code\":\"NetConnection.Connect.Closed\"}}");
        // get rid of the transport outside this connection
        setSignalChannel(null);
		    // close the connection
        wsConn.close();

		  }
		} catch (Exception e) {
			log.warn("Exception closing signal channel", e);
		}   
		//close shared object wrappers
		for (SharedObjectWrapper sowrapper : sharedObjectWrappers) {
			sowrapper.close();
		}
		//clear
		sharedObjectWrappers.clear();
	}
	
	/**
	 * Called when an exception occurs on the media stream connection.
	 */
	public void mediaSocketCatastrophe() {
		log.error("media Socket Closed ");
		// The reason is recorded first so the close log reports it.
		close("Media Socket Closed");
		close();
	}

	/**
	 * Sets the reason reported when the connection is closed.
	 * 
	 * @param reason
	 */
	public void close(String reason) {
		closeReason = reason;
	}

	/**
	 * Closes the current connection.
	 */
	@Override
	public void close() {
		// Teardown runs at most once even if idle checks, the delayed close task and socket
		// failures call this together; only the final state update below runs on every call.
		if (closed.compareAndSet(false, true)) {
			log.debug("close {}", client.getId());
			// The connection-local is set so that super.close() and the scope disconnect see this
			// connection as current; it is reset after removal from the manager.
			Red5.setConnectionLocal(this);
			getState().setState(RTMP.STATE_DISCONNECTING);
			// The signal channel goes first so the client still gets the closed status while the
			// websocket is open, before the media session is stopped.
			closeSignalChannel();
			if (session != null) {
				session.stop();
			}
			super.close();
			try {
				if (scope != null) {
					scope.disconnect(this);
				}
			} catch (Exception e) {
				log.debug("Exception disconnecting from scope", e);
			}
			VeldaNoConnManager.removeConnection(this);
			// reset thread local
			Red5.setConnectionLocal(null);
			long now = System.currentTimeMillis();
			// Times are logged in seconds, so for example 12500 ms shows as 12.5.
			log.info("closed {} for: \"{}\", last receive: {}s last send: {}s", client.getId(), closeReason, (now - lastReceiveTime) / 1000.0, (now - lastSendTime) / 1000.0);
		}
		getState().setState(RTMP.STATE_DISCONNECTED);
	}

	public int getId() {
		// The id comes from the hashCode of the client id string.
		return client.getId().hashCode();
	}

	public RTCStreamSession getSession() {
		return session;
	}

	/**
	 * Sets the stream session for this connection.
	 * 
	 * @param session
	 */
	public void setSession(RTCStreamSession session) {
		// A null session is ignored, so the session is never cleared here; setting the flag also
		// cancels the effect of a pending delayed close.
		if (session != null) {
			this.session = session;
			rtpActive.set(true);
		}
	}

	public void setRemoteAddress(String remoteAddress) {
		this.remoteAddress = remoteAddress;
	}
	
	public void setRemotePort(int port) {
		remotePort = port;
	}

	public void releaseStreams() {
		// Only the call that flips the flag from true to false queues a close task, so repeated
		// byes or releases schedule one task per active session.
		if (rtpActive.compareAndSet(true, false)) {
			MediaExecutor.submit(new DelayedCloseTask(this));
		}
	}

	/**
	 * Sets signal channel (ws handler)
	 * 
	 * @param signalChannel
	 */
	public void setSignalChannel(Object signalChannel) {
		if (signalChannel != null) {
			setAttribute(SIGNAL_CHANNEL, signalChannel);
		} else {
			removeAttribute(SIGNAL_CHANNEL);
		}
	}

	/**
	 * Returns the signal channel (ws handler)
	 * 
	 * @return
	 */
	public WebSocketConnection getSignalChannel() {
		return (WebSocketConnection) getAttribute(SIGNAL_CHANNEL);
	}

	/**
	 * Returns true if there is a signal channel (ws)
	 * 
	 * @return
	 */
	public boolean hasSignalChannel() {
		return hasAttribute(SIGNAL_CHANNEL);
	}

	/**
	 * Checks each channels last transmission time, comparing it to the current time, and return true if elapsed time exceeds the threshold.
	 * 
	 * @return idle true if connection is detected to be idle, or false otherwise
	 */
	public boolean isIdle() {
		long now = System.currentTimeMillis();
		boolean idle = false, sigFail = false;
		// is signal channel open and recently active?		
		Object sig = getSignalChannel();
		if (sig != null) {
			IoSession signal = ((WebSocketConnection) sig).getSession();
			// Websocket read inactivity only goes to the trace log; the idle result depends on
			// media packet times alone.
			sigFail = (now - signal.getLastReadTime()) > IDLE_TIMEOUT_MS;
			if (log.isTraceEnabled()) {
				log.trace("Idle on websocket read time: {}", (now - signal.getLastReadTime()));
			}
		}		
		Duty duty = getDuty();
		// Subscribers are idle when either direction stalls, publishers and undefined duties when
		// receiving stalls, and other duties never. For example, a last receive 31000 ms ago
		// exceeds the 30000 ms limit.
		switch (duty) {
			case SUBSCRIBER:
				// subscribers are idle when either sending or receiving has stalled
				idle = (now - lastSendTime) > IDLE_TIMEOUT_MS;
				idle |= (now - lastReceiveTime) > IDLE_TIMEOUT_MS;
				break;				
			case UNDEFINED:
			case PUBLISHER:
				// publisher
				idle = (now - lastReceiveTime) > IDLE_TIMEOUT_MS;
				break;
			default:
				break;
		}
		if (log.isTraceEnabled()) {
			log.trace("Checking (client: {}) for idle on {}; last recv: {} send: {} signal idle: {}", client != null ? client.getId() : null, duty, (now - lastReceiveTime), (now - lastSendTime), sigFail);
		}
		// The reason tells whether an RTP session was still active when idleness was found.
		if (idle) {
			if (rtpActive.get()) {
				closeReason = "on rtp idle";
			} else {
				closeReason = "on idle";
			}
		}
		return idle;
	}
	
	/** {@inheritDoc} */
	public boolean isConnected() {
		byte state = getState().getState();
		return !(state == RTMP.STATE_DISCONNECTED || state == RTMP.STATE_DISCONNECTING);
	}

	/** {@inheritDoc} */
	@Override
	public void updateReceivePacketTime(long time) {
		// Timestamps only move forward; older or equal times are ignored.
		if (lastReceiveTime < time) {
			lastReceiveTime = time;
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public void updateSendPacketTime(long time) {
		// Timestamps only move forward; older or equal times are ignored.
		if (lastSendTime < time) {
			lastSendTime = time;
		}
	}
	
	/** {@inheritDoc} */
  @Override
  public void onBye() {
    //tear down publisher object
    releaseStreams();
  }
	
	/**
	 * Sets the ICE transport for the associated track.
	 * 
	 * @param transport
	 */
	public void setTransport(Transport transport) {
		this.transport = transport;
	}
	
	/**
	 * Retrieves the ICE transport for the WebRTC connection.
	 * 
	 * @return Associated transport for the connection.
	 */
	public Transport getTransport() {
		return transport;
	}
	
	/**
	 * Sets the app path.
	 * 
	 * @param path
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Returns the transport protocol for this connection which is always 'websocket'
	 */
	public String getProtocol() {
		return "websocket";
	}

	/**
	 * Sets the app host.
	 * 
	 * @param host
	 */
	public void setHost(String host) {
		this.host = host;
	}

	/**
   * Sets the client-broadcast stream.
   * 
   * @param stream
   */
	public void setStream(ClientBroadcastStream stream) {
		this.stream = stream;
		// The stream must not be null; its published name is stored before it is bound to this
		// connection.
		setAttribute("streamName", stream.getPublishedName());
		// set this as the server stream connection, for tx
		stream.setConnection(this);
	}

	/**
   * This class only holds a single stream so id parameter is optional.
   * 
   * @return stream
   */
	@Override
	public IClientBroadcastStream getStreamById(Number id) {
		// Holds a single stream, so the id is ignored.
		return stream;
	}

	/**
	 * Looks up and returns the value of the given header.
	 * 
	 * @param header
	 */
  public String getHeaderString(String header) {
    String val = null;
    Object signalChannel = getAttribute(SIGNAL_CHANNEL);
    if (signalChannel instanceof WebSocketConnection) {
      val = (String) ((WebSocketConnection) signalChannel).getHeaders().get(header);
    }
    return val;
  }
  
  /**
   * Sent to notify the client that stream data exists for playback. This is sent to remote subscribers as a status.
   * 
   * @param streamName
   */
  public void notifyPublished(String streamName) {
		// stream notification
		Status notify = new Status("NetStream.Play.PublishNotify");
		// Sent as client id 1 on channel 2, both fixed.
		notify.setClientid(1);
		notify.setDetails(streamName);
		status(notify, 2);
  }
  
  /**
   * Sends notifications for unpublished and stream stopped recording.
   * 
   * @param sendNotify status
   */
  public void notifyUnpublished(boolean sendNotify) {
  	// The record stop notice, if any, goes out before the unpublish status.
  	if(isRecord()) {
  		// send stream stopped recording notification
			writeMessage(String.format(STATUS_TEMPLATE, "NetStream.Record.Stop"));
  	}
  	// send the unpublish status
		if(sendNotify) {
			writeMessage(String.format(STATUS_TEMPLATE, "NetStream.Unpublish.Success"));
		} else {
			writeMessage(String.format(STATUS_TEMPLATE, "NetStream.Play.UnpublishNotify"));
		}
  }

  /** {@inheritDoc}*/
  public Number getStreamId() {
    // Always 1, matching the single stream this connection holds.
    return 1;
  }

  /** {@inheritDoc}*/
  public boolean isRecord() {
  	boolean result = false;
		String mode = getStringAttribute("record.type");
		// Only the "record" and "append" modes count as recording.
		if (mode != null && ("record".equals(mode) || "append".equals(mode))) {
  		result = true;
		}
		return result;
  }

  /**
   * Set the applicationConnectResult.
   */
	public void setApplicationConnectResult(int result) {
		this.applicationConnectResult = result;
	}
	
	public int getApplicationConnectResult() {
		return applicationConnectResult;
	}
  
	public boolean addSharedObjectWrapper(SharedObjectWrapper sharedObjectWrapper) {
	  
	  return sharedObjectWrappers.add(sharedObjectWrapper);
	}
	
	public SharedObjectWrapper getSharedObjectWrapper(String key) {
		SharedObjectWrapper result = null;
		// The loop does not stop on a match, so with duplicate names the last one wins.
		for (SharedObjectWrapper w : sharedObjectWrappers) {
			if (w.getName().equals(key)) {
				log.debug("looked up and found {}", key);
				result = w;
			}
		}
		log.debug("get  {}", result);

		return result;
	}

	public SharedObjectWrapper removeSharedObject(String name) {
	  SharedObjectWrapper sow = getSharedObjectWrapper(name);
	  if (sow != null) {
	    // Only removes the wrapper from the list; it is not closed.
	    sharedObjectWrappers.remove(sow);
	  }
	  return sow;
	}

	/**
	 * Sends SharedObject status event
	 * 
	 * @param name
	 * @param code
	 * @param message
	 */
  public void sharedObjectStatus(String name, String code, String message) {
    writeMessage(String.format("{\"data\":{\"status\":\"SharedObject.Status.%s\", \"message\":\"%s\", \"name\":\"%s\"}}", code, message, name));
  }

	/**
	 * @return userAgent
	 */
	public String getUserAgent() {
		return userAgent;
	}

	/**
	 * Sets the user-agent and detects the platform type.
	 * 
	 * @param userAgent
	 */
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
		// Platform detection here only feeds the debug log and runs only when debug is on.
		if (log.isDebugEnabled()) {
			String browser = "";
			String os = "";
			if (isAndroid()) {
				os = "Android";
			} else if (isIOS()) {
				os = "iOS";
			} else if (isWin()) {
				os = "Win";
			} else if (isMac()) {
				os = "MacOS";
			} else if (this.isLinux()) {
				os = "Linux";
			}
			if (isOpera()) {
				browser = "Opera";
			} else if (isEdge()) {
				browser = "Edge";
			} else if (isSafari()) {
				browser = "Safari";
			} else if (isChrome()) {
				browser = "Chrome";
			} else if (isFirefox()) {
				browser = "Firefox";
			}
			log.debug("UA: {} on {}", browser, os);
		}		
	}

	/**
	 * Converts the userAgent string into an instance of SDPUserAgent. Note the string must have already been set.
	 * 
	 * @return agent
	 */
	public SDPUserAgent getUserAgentEnum() {
		// The OS is tested first, and the order matters. Android comes before Linux because
		// Android agents also contain "Linux". Within Windows, Opera and Edge come before Chrome
		// because their agents also carry Chrome tokens. Unmatched agents stay undefined.
		SDPUserAgent agent = SDPUserAgent.undefined;
		if (isAndroid()) {
			if (isChrome()) {
				agent = SDPUserAgent.android_chrome;
			} else if (isFirefox()) {
				agent = SDPUserAgent.android_firefox;
			} else if (isOpera()) {
				agent = SDPUserAgent.opera;
			}			
		} else if (isIOS()) {
			// Chrome on iOS reports " CriOS/", which isChrome() accepts.
			if (isChrome()) {
				agent = SDPUserAgent.chrome;
			} else if (isFirefox()) {
				agent = SDPUserAgent.firefox;
			} else if (isOpera()) {
				agent = SDPUserAgent.opera;
			} else if (isSafari()) {
				agent = SDPUserAgent.safari;
			}						
		} else if (isWin()) {
			if (isOpera()) {
				agent = SDPUserAgent.opera;
			} else if (isEdge()) {
				agent = SDPUserAgent.edge;				
			} else if (isSafari()) {
				agent = SDPUserAgent.safari;				
			} else if (isChrome()) {
				agent = SDPUserAgent.chrome;
			} else if (isFirefox()) {
				agent = SDPUserAgent.firefox;
			}			
		} else if (isMac()) {
			if (isSafari()) {
				agent = SDPUserAgent.safari;				
			} else if (isChrome()) {
				agent = SDPUserAgent.chrome;
			} else if (isFirefox()) {
				agent = SDPUserAgent.firefox;
			} else if (isOpera()) {
				agent = SDPUserAgent.opera;
			}						
 		} else if (isLinux()) {
			if (isChrome()) {
				agent = SDPUserAgent.chrome;
			} else if (isFirefox()) {
				agent = SDPUserAgent.firefox;
			} else if (isOpera()) {
				agent = SDPUserAgent.opera;
			}			
 		}
		return agent;		
	}
	
	/**
	 * Returns true if the user agent identifies this connection as coming from an Android-based device.
	 * 
	 * @return true if or false otherwise
	 */
	public boolean isAndroid() {
		return userAgent.contains("Android");
	}

	/**
	 * Returns true if the user agent identifies this connection as coming from an iOS-based device.
	 * 
	 * @return true if or false otherwise
	 */	
	public boolean isIOS() {
		// pre ios 9 UA 
		// "Mozilla/5.0 (iPhone; CPU iPhone OS 8_4_1 like Mac OS X) AppleWebKit/537.51.1 (KHTML, like Gecko) Version/8.0 Mobile/12H321 Safari/13"
		// post ios 9 UA:
		// "Mozilla/5.0 (iPhone; CPU iPhone OS 9_3_1 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13E238 Safari/601.1"
		//
		// as of iOS 10 Safari is no longer reveals either platform (only reports iPhone) nor version of OS on iPhone (appears as iOS on iPad)
		// "Mozilla/5.0 (iPhone; CPU iPhone OS 10_0_2 like Mac OS X) AppleWebKit/602.3.12 (KHTML, like Gecko) Mobile/14A456"
		return userAgent.contains("Mozilla/5.0 (iP");
	}

	/**
	 * Returns true if the user agent identifies this connection as coming from a Windows-based device.
	 * 
	 * @return true if or false otherwise
	 */	
	public boolean isWin() {
		return userAgent.contains("Windows");
	}
	
	/**
	 * Returns true if the user agent identifies this connection as coming from a Linux-based device.
	 * 
	 * @return true if or false otherwise
	 */
	public boolean isLinux() {
		return userAgent.contains("Linux");
	}
	
	/**
	 * Returns true if the user agent identifies this connection as coming from a Mac-based device.
	 * 
	 * @return true if or false otherwise
	 */	
	public boolean isMac() {
		return userAgent.contains("Macintosh");
	}

	/**
	 * Returns true if the user agent identifies this as a Chrome-based browser, including Chrome on iOS.
	 * 
	 * @return true if or false otherwise
	 */	
	public boolean isChrome() {
		// Opera agents carry Chrome tokens, so "OPR/" excludes them.
		return (userAgent.contains(" Chrome/") || userAgent.contains(" Chromium/")  || userAgent.contains(" CriOS/")) && !userAgent.contains("OPR/");
	}

	/**
	 * Returns true if the user agent identifies this as a webview.
	 * 
	 * @return true if or false otherwise
	 */	
	public boolean isWebView() {
		return userAgent.contains(" wv)");
	}

	/**
	 * Returns true if the user agent identifies this as a Firefox-based browser.
	 * 
	 * @return true if or false otherwise
	 */	
	public boolean isFirefox() {
		return userAgent.contains(" Firefox/") || userAgent.contains(" Fennec/") || userAgent.contains(" FxiOS/") || userAgent.contains(" SeaMonkey/");
	}

	/**
	 * Returns true if the user agent identifies this as the Microsoft Edge browser.
	 * 
	 * @return true if or false otherwise
	 */	
	public boolean isEdge() {
		// Edge counts only when a Windows platform token is also present.
		return userAgent.contains("Edge/") && userAgent.contains("(Win");
	}

	/**
	 * Returns true if the user agent identifies this as the Safari browser. But, not Chrome-based.
	 * 
	 * @return true if or false otherwise
	 */	
	public boolean isSafari() {
		// Chrome agents also contain " Safari/" and "AppleWebKit", so " Chrome/" excludes them.
		return userAgent.contains(" Safari/") && userAgent.contains(" Version/") && userAgent.contains("AppleWebKit") && !userAgent.contains(" Chrome/");
	}

	/**
	 * Returns true if the user agent identifies this as the Opera browser. Some versions claim to be Chrome-based.
	 * 
	 * @return true if or false otherwise
	 */
	public boolean isOpera() {
		return (userAgent.contains("Opera/") || userAgent.contains("OPR/"));
	}
	
	/**
	 * Returns true if the x-forwarded-for header is found in the connections websocket request headers, indicating a proxy was used.
	 * 
	 * @return true if or false otherwise
	 */
	public boolean isProxied() {
		return getHeaderString("X-Forwarded-For") != null;
	}

	/**
	 * Sets the stand-by status for subscribers. If false, subscriber playback will begin when data is available, whenever ready.
	 * 
	 * @param subscriberStandby
	 */
	public void subscriberModeStandby(Boolean subscriberStandby) {
		// tell the remote subscriber to go into standby mode
		if (session != null && session.getRtcStream() != null) {
			log.debug("setting standby {}", subscriberStandby);
			session.getRtcStream().setSubscriberModeStandby(subscriberStandby);			
		}
	}

	/**
	 * If true, the subscriber has been put into "standby" mode, and  subscriber playback will not begin until after performing a play-call.
	 * 
	 * @return
	 */
	public boolean subscriberModeStandby() {
		boolean standby = false;
		if (session != null && session.getRtcStream() != null) {
			standby = session.getRtcStream().isSubscriberModeStandby();
		}		
		return standby;
	}
	
	@Override
	public String toString() {
		return "RTCConnection [appScope=" + appScope + ", initParams=" + Arrays.toString(initParams) + ", stream=" + stream + ", record=" + recording + ", closed=" + closed
				+ ", userAgent=" + userAgent + "]";
	}

}
