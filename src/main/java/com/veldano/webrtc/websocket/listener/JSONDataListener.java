/*
 * Handles WebRTC signalling over WebSocket. On connect it resolves or creates a scope for the
 * request path, builds an RTCConnection from the socket's headers and query parameters, and stores
 * it in the socket session under "rtc.connection". It then passes the outcome of the application
 * connect to a task on MediaExecutor. Text frames are parsed as JSON and dispatched by reflection:
 * the first request key that names a method declared on the runtime class is invoked with the
 * connection and the whole request, and each handler reads its own key for the stream or peer
 * name. Handlers drive stream sessions through the session service, exchange SDP and ICE
 * candidates, relay peer-to-peer and shared object messages, and reply by writing JSON strings to
 * the connection. Disconnect closes any p2p session, publish and subscriber wrapper before closing
 * the connection.
 */
package com.veldano.webrtc.websocket.listener;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veldano.jmfext.util.MediaExecutor;
import com.veldano.media.rtp.RTPCodecEnum;
import com.veldano.media.sdp.SDPFactory;
import com.veldano.media.sdp.SessionDescription;
import com.veldano.override.ProStream;
import com.veldano.server.so.JSONConverter;
import com.veldano.server.stream.VeldaNoConnManager;
import com.veldano.server.stream.VeldaNoIO;
import com.veldano.server.stream.rtsp.handlers.MobileLiveWrapper;
import com.veldano.webrtc.RTCConnection;
import com.veldano.webrtc.plugin.WebRTCPlugin;
import com.veldano.webrtc.service.IRTCSessionService;
import com.veldano.webrtc.session.RTCStreamSession;
import com.veldano.webrtc.stream.IRTCStream;
import com.veldano.webrtc.stream.RTCBroadcastStream;
import com.veldano.webrtc.stream.RTCSourceStream;
import com.veldano.webrtc.stream.RTCStream;
import com.veldano.webrtc.util.WebSocketUtils;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;
import net.minidev.json.parser.ParseException;

import org.apache.commons.lang3.StringUtils;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoService;
import org.apache.mina.core.service.IoServiceListener;
import org.ice4j.Transport;
import org.red5.io.amf.Output;
import org.red5.net.websocket.WebSocketConnection;
import org.red5.net.websocket.listener.WebSocketDataListener;
import org.red5.net.websocket.model.MessageType;
import org.red5.net.websocket.model.WSMessage;
import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.IConnection;
import org.red5.server.api.Red5;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.scope.IScopeHandler;
import org.red5.server.api.scope.ScopeType;
import org.red5.server.api.service.IStreamSecurityService;
import org.red5.server.api.stream.IStreamPlaybackSecurity;
import org.red5.server.exception.ClientRejectedException;
import org.red5.server.net.rtmp.codec.RTMP;
import org.red5.server.net.rtmp.event.Notify;
import org.red5.server.net.rtmp.message.Header;
import org.red5.server.scope.GlobalScope;
import org.red5.server.scope.Scope.Builder;
import org.red5.server.scope.WebScope;
import org.red5.server.stream.ClientBroadcastStream;
import org.red5.server.util.ScopeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Handles JSON messages received over WebSocket and provides rtc connections.
 */
public class JSONDataListener extends WebSocketDataListener implements InitializingBean, ApplicationContextAware {

    static Logger logger = LoggerFactory.getLogger(JSONDataListener.class);

    private ApplicationContext applicationContext;

    /**
     * Application scope, set in afterPropertiesSet and used in onWSConnect as the parent under
     * which per-path child scopes are resolved or created.
     */
    private IScope scope;

    /**
     * Set only when the context holds a "web.scope" bean. While it is null, onWSConnect skips the
     * application connect and the ConnectTask, and onWSDisconnect skips appDisconnect.
     */
    private MultiThreadedApplicationAdapter appAdapter;

    /**
     * Looked up lazily from the application scope's "service.session" handler on the first
     * connect. The message handlers and the disconnect cleanup use it, so they rely on at least
     * one connect having run first.
     */
    private IRTCSessionService sessionService;

    /**
     * Listens to service events
     */
    private IoServiceListener serviceListener;

    /**
     * Static, so one value is shared by every instance of this listener; it is written only
     * through setAggressiveConnectionCleanup.
     */
    static boolean aggressiveConnectionCleanup = false;

    /**
     * Registers "json" as the protocol this listener serves. onWSConnect only logs whether the
     * client's Sec-WebSocket-Protocol header names it and does not refuse clients that leave it
     * out.
     */
    public JSONDataListener() {
        super();
        setProtocol("json");
    }

    /**
     * Spring calls setApplicationContext before this method, so applicationContext is already set
     * when it is read here.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        // With a "web.scope" bean the listener joins that scope and its "web.handler" adapter.
        // Otherwise it builds its own application scope named "webrtc" under the global scope, and
        // appAdapter stays null.
        if (applicationContext.containsBean("web.scope")) {
            scope = (WebScope) applicationContext.getBean("web.scope");
            logger.debug("Linked to app scope: {}", scope);
            appAdapter = (MultiThreadedApplicationAdapter) applicationContext.getBean("web.handler");
            logger.debug("Linked to app: {}", appAdapter);
        } else {
            GlobalScope globalScope = (GlobalScope) applicationContext.getBean("global.scope");
            // A new GlobalScope is used only when the bean lookup yields null.
            if (globalScope == null) {
                globalScope = new GlobalScope();
            }
            // Build the scope
            Builder scopeBuilder = new Builder(globalScope, ScopeType.APPLICATION, "webrtc", false);
            scope = scopeBuilder.build();
            logger.debug("Built app scope {}", scope);
        }
    }

    /**
     * Runs once per socket. It registers the service listener, resolves the scope, creates the
     * RTCConnection, and performs the application connect before handing the result to a pooled
     * task, or submits a RejectTask when no connection can be created.
     */
    @Override
    public void onWSConnect(WebSocketConnection connection) {
        logger.debug("Connect: {}", connection);
        // Synchronized on the listener so that two sockets connecting at the same moment cannot
        // both register a SocketServiceListener on the MINA service; later connects find the field
        // set and skip this step.
        synchronized (this) {
            if (serviceListener == null) {
                IoService service = connection.getSession().getService();
                serviceListener = new SocketServiceListener(this);
                service.addListener(serviceListener);
            }
        }
        // Not synchronized, so racing first connects may each do the lookup; the field is only
        // ever assigned the scope's "service.session" handler.
        if (sessionService == null) {
            sessionService = (IRTCSessionService) scope.getServiceHandler("service.session");
            logger.debug("Stream session service: {}", sessionService);
        }
        // Informational only: whatever the header lists, the connection continues.
        if (connection.getHeaders().containsKey("Sec-WebSocket-Protocol")) {
            String protocols = (String) connection.getHeaders().get("Sec-WebSocket-Protocol");
            if (protocols.indexOf("json") != -1) {
                logger.debug("JSON enabled");
            } else {
                logger.debug("JSON is not in the connections protocol list");
            }
        }
        // Worked example: with an app scope named "webrtc" and a path of "/webrtc/room1" that
        // resolveScope cannot find, indexOf("/webrtc") is 0, so the path becomes substring(6 + 2),
        // which is "room1". A child scope named "room1" is then created and looked up.
        String path = connection.getPath();
        // check if we have a scope for the path
        IScope scope = ScopeUtils.resolveScope(this.scope, path);
        // if there is no scope, see if we came in on the root scope
        int pos = -1;
        if (scope == null) {
            if ((pos = path.indexOf('/' + this.scope.getName())) == 0) {
                // strip the app name from the path
                path = path.substring(this.scope.getName().length() + 2);
            }
            // If creation fails, the local scope stays null and is passed to doInit that way; the
            // path already has the app name stripped.
            if (this.scope.createChildScope(path)) {
                logger.debug("Scope created for {}", path);
                scope = this.scope.getScope(path);
            } else {
                logger.debug("Scope creation failed");
            }
        }

        logger.debug("App scope: {} Scope: {}", this.scope, scope);

        // get connection parameters
        Map<String, Object> headers = connection.getHeaders();
        logger.debug("Headers: {}", headers);

        Map<String, Object> params = connection.getQuerystringParameters();
        logger.debug("Query Str params: {}", params);

        Object[] args = new Object[0];

        // The peer id starts as the hex form of the socket id; for example, id 255 gives "ff", and
        // a query parameter id=cam1 turns it into "ff-cam1".
        String id = Long.toHexString(connection.getId());
        // Each query parameter becomes a "key=value" string in args, in the map's iteration order.
        // These strings are the connect arguments passed to doInit.
        if (params != null && !params.isEmpty()) {
            // Store original uri params as array then add to inputs strings
            args = new Object[params.size()];
            int a = 0;
            for (Entry<String, Object> entry : params.entrySet()) {
                String key = entry.getKey();
                char firstChar = key.charAt(0);
                // A leading '?' or '&' is stripped so that the first parameter and any later ones
                // match the same key names, such as "id".
                if (firstChar == '?' || firstChar == '&') {
                    key = key.substring(1);
                }
                if ("id".equals(key)) {
                    id = id.concat("-").concat((String) entry.getValue());
                    logger.debug("Id: {}", id);
                }
                args[a] = key + '=' + entry.getValue();
                a++;
            }
        }

        // Look up RTC connection to see if license allows for one more...
        RTCConnection conn = (RTCConnection) VeldaNoConnManager.createProConnection(RTCConnection.class);
        if (conn != null) {
            logger.info("created {}   {}", id, conn.getSessionId());
            // associate the connection locally
            Red5.setConnectionLocal(conn);
            // set the peerId attribute
            conn.setAttribute("peerId", id);
            if (headers.containsKey("User-Agent")) {
                conn.setUserAgent(headers.get("User-Agent").toString());
            }
            // The remote host and port come from the MINA session rather than from headers, so
            // they describe the actual socket peer.
            InetSocketAddress remote = (InetSocketAddress) connection.getSession().getRemoteAddress();
            conn.setHost(connection.getHost());
            conn.setPath(path);
            conn.setRemoteAddress(remote.getAddress().getHostAddress());
            conn.setRemotePort(remote.getPort());
            conn.setSignalChannel(connection);
            // got a connection
            if (headers != null) {
                // add the query string parameters
                if (params != null) {
                    // Query parameters are merged into the header map, so a parameter overrides a
                    // header with the same key. The map then carries the WEBSOCKET object encoding
                    // into conn.setup.
                    headers.putAll(params);
                }
                headers.put("objectEncoding", IConnection.Encoding.WEBSOCKET);
                conn.setup(connection.getHost(), path, headers);
            }
            // do initalize
            conn.doInit(id, scope, args);
            // set local attribute anew
            connection.getSession().setAttribute("rtc.connection", conn);
            if (appAdapter != null) {
                // Counts connect failures for ConnectTask: a ClientRejectedException adds 1 and
                // leaves connected false, which adds 1 more for a total of 2. A connect that
                // returns false gives 1, and a successful connect gives 0.
                int smells = 0;
                boolean connected = false;
                try {
                    // associate the connection locally
                    Red5.setConnectionLocal(conn);
                    // perform application connect
                    connected = conn.connect();
                } catch (ClientRejectedException e) {
                    logger.warn("Reason: {} cause: {}", e.getReason(), e.getCause());
                    smells++;
                } finally {
                    // remove local association
                    Red5.setConnectionLocal(null);
                }
                smells += connected ? 0 : 1;

                // Submit connect to pool
                MediaExecutor.submit(new ConnectTask(this, conn, smells));

            }
            logger.info("Connect: {}", conn);
        } else {
            // disconnect if we passed the connection limit
            logger.debug("Server license limit has been reached, connection rejected");
            // Submit close (disconnect) to pool
            MediaExecutor.submit(new RejectTask(this, connection));
        }
    }

    /**
     * Reverses onWSConnect in order: it marks the state as disconnecting, closes any p2p session,
     * cleans up a publish and a subscriber wrapper, runs the application disconnect, closes the
     * connection, and marks it disconnected.
     */
    @Override
    public void onWSDisconnect(WebSocketConnection connection) {
        // Dumps the calling stack only at trace level, to show which path triggered the
        // disconnect.
        if (logger.isTraceEnabled()) {
            StackTraceElement[] stacktraceRef = Thread.currentThread().getStackTrace();
            StringBuilder stacktrace = new StringBuilder("Stacktrace from onWSDisconnect\n");
            for (StackTraceElement stackElem : stacktraceRef) {
                stacktrace.append("\t").append(stackElem.toString()).append("\n");
            }
            logger.trace(stacktrace.toString());
        }
        logger.debug("Disconnect: {}", connection);
        // check for connection from session
        RTCConnection conn = (RTCConnection) connection.getSession().getAttribute("rtc.connection");
        if (conn != null) {
            conn.getState().setState(RTMP.STATE_DISCONNECTING);
            RTCStreamSession session = conn.getSession();
            try {
                // handleP2P stores the same P2PSession on both peers. Closing it here and removing
                // this side's attribute detaches only this connection; the other peer keeps its
                // reference.
                if (conn.hasAttribute("p2p-session")) {
                    P2PSession p2pSession = (P2PSession) conn.getAttribute("p2p-session");
                    if (p2pSession != null) {
                        p2pSession.close();
                    }
                    conn.removeAttribute("p2p-session");
                }

                // associate the connection locally
                Red5.setConnectionLocal(conn);

                if (session != null) {
                    // close stream
                    if (conn.hasAttribute("publish.active")) {
                        try {
                            sessionService.cleanupStreamSession(session.getFlashStream());
                        } catch (Exception e) {
                            logger.warn("close stream ext");
                        }
                    }
                    // The wrapper is the subscriber created in subscribe. It is released through
                    // the application adapter of the connection's own scope and cleared from the
                    // session, so a second disconnect does not release it again.
                    if (session.getMobileWrapper() != null) {
                        // remove mobileLiveWrapper
                        MobileLiveWrapper wrapper = session.getMobileWrapper();
                        if (wrapper != null) {
                            IScope scope = conn.getScope();
                            if (scope != null) {
                                if (scope.getHandler() instanceof MultiThreadedApplicationAdapter) {
                                    ((MultiThreadedApplicationAdapter) scope.getHandler()).streamSubscriberClose(wrapper);
                                    session.setMobileWrapper(null);
                                }
                            }
                        }
                    }
                }

                // appDisconnect runs only for a connection that is not yet closed, such as one
                // that was not closed by a CLOSE frame or by a failed handler.
                if (appAdapter != null && !conn.isClosed()) {
                    appAdapter.appDisconnect(conn);
                }
                conn.close("WebSocket closed");

                conn.getState().setState(RTMP.STATE_DISCONNECTED);
                logger.debug("closed connection ");
            } finally {
                // disassociate from IConnection
                Red5.setConnectionLocal(null);
            }
        } else {
            logger.warn("RTCConnection was not found in the session");
        }
    }

    /**
     * Reachable by the "send" key. Its value must itself be a JSON string with "method" and
     * "data". A map-shaped data value is AMF-encoded after the method name and dispatched as a
     * Notify into the session's flash stream; any other shape, or a session with no flash stream,
     * is ignored.
     */
    public void send(RTCConnection conn, JSONObject message) {
        JsonElement messageJson = new JsonParser().parse(message.getAsString("send"));

        JsonObject json_message = messageJson.getAsJsonObject();

        // Requires a session and a "data" member; "method" is read without a check, so a request
        // that lacks it fails here.
        if (conn.getSession() != null && json_message != null && json_message.has("data")) {
            String method = json_message.get("method").getAsString();

            Object dataObject = JSONConverter.get(messageJson.getAsJsonObject().get("data"));

            if (dataObject instanceof Map) {
                ClientBroadcastStream flashStream = conn.getSession().getFlashStream();
                if (flashStream != null) {
                    // Starts at 56 bytes with auto-expand on, so larger maps grow the buffer
                    // instead of overflowing it.
                    IoBuffer buf = IoBuffer.allocate(56);
                    buf.setAutoExpand(true);
                    Output out = new Output(buf);
                    out.writeString(method);
                    out.writeMap((Map) dataObject);
                    // Flip sets the limit to the bytes written and rewinds the position, so the
                    // Notify reads the encoded method and map from the start.
                    out.buf().flip();
                    Notify notify = new Notify(out.buf());
                    notify.setHeader(new Header());

                    notify.setAction(method);
                    // Stream id 1 is fixed for every injected event.
                    notify.getHeader().setStreamId(1);

                    // "onMetaData" is typed as stream metadata and any other method as a plain
                    // notify.
                    if (method.equals("onMetaData")) {
                        notify.getHeader().setDataType(Notify.TYPE_STREAM_METADATA);
                    } else {
                        notify.getHeader().setDataType(Notify.TYPE_NOTIFY);
                    }

                    // Stamped with the flash stream's current timestamp so the event lines up with
                    // the media at the time it is dispatched.
                    notify.setTimestamp(flashStream.getCurrentTimestamp());

                    flashStream.dispatchEvent(notify);
                }
            }
        }
    }

    /**
     * Control frames are answered directly. Text payloads that look like JSON are parsed and
     * dispatched by key to a handler method, and each handler runs with the connection bound to
     * the Red5 thread-local.
     */
    @Override
    public void onWSMessage(WSMessage message) {
        RTCConnection conn = null;
        try {
            // get connection from session
            conn = (RTCConnection) message.getConnection().getSession().getAttribute("rtc.connection");

            // associate the connection locally
            Red5.setConnectionLocal(conn);

            // set the current bytes read
            conn.receivedBytesRead(message.getPayload().limit());

            MessageType messageType = message.getMessageType();
            // PING, PONG and CLOSE return before any JSON handling: a ping is answered with a
            // pong, a pong is recorded as a received ping, and a close closes the connection.
            switch (messageType) {
                case PING:
                    logger.trace("Ping received from: {} {}", conn.getId(), conn.getDuty());
                    conn.pong(message);
                    return;
                case PONG:
                    logger.trace("Pong received from: {} {}", conn.getId(), conn.getDuty());
                    conn.pingReceived(null);
                    return;
                case CLOSE:
                    logger.trace("Close received, closing websocket connection: {} {}", conn.getId(), conn.getDuty());
                    conn.close();
                    return;
                default: {

                    String data = new String(message.getPayload().array()).trim();
                    if (logger.isDebugEnabled()) {
                        logger.debug("onWSMessage: {}\nConnection: {}", data, conn);
                    }
                    // A quick check before parsing: the text must contain both '{' and ':'. For
                    // example, "hello" and "{}" are both skipped without error.
                    if (data.indexOf('{') == -1 || data.indexOf(':') == -1) {
                        logger.debug("Message doesnt seem to contain JSON content, skipping");
                        return;
                    }

                    // json-smart's permissive mode accepts relaxed JSON syntax that strict parsing
                    // would reject.
                    JSONParser parser = new JSONParser(JSONParser.DEFAULT_PERMISSIVE_MODE);
                    try {
                        JSONObject request = (JSONObject) parser.parse(data);
                        // Mute requests skip the reflective lookup and go straight to the
                        // connection.
                        if (request.containsKey("mute")) {
                            // check for mute - quicker processing
                            conn.mute(request);
                            return;
                        } else {
                            // getDeclaredMethods on the runtime class lists only methods declared
                            // on that exact class, including private ones, and no inherited ones.
                            // A matching method must take (RTCConnection, JSONObject); any other
                            // signature throws at invoke and the catch closes the connection.
                            List<Method> methods = Arrays.asList(this.getClass().getDeclaredMethods());
                            // only the first key matching a method is handled
                            keys: for (String key : request.keySet()) {
                                for (Method m : methods) {
                                    if (key.equals(m.getName())) {
                                        logger.debug("Found match for {}", key);

                                        try {
                                            // Needed because the handlers are protected and
                                            // private; reflection cannot call them otherwise.
                                            if (!m.isAccessible()) {
                                                m.setAccessible(true);
                                            }
                                            logger.trace("Invoking: {} params: {} {}", key, conn, request);

                                            m.invoke(this, conn, request);
                                        } catch (Throwable t) {
                                            logger.warn("WebSocket method invocation exception", t);
                                            conn.close();
                                        } finally {
                                            // disassociate from IConnection
                                            Red5.setConnectionLocal(null);
                                        }
                                        break keys;
                                    }
                                }
                            }
                        }
                    } catch (ParseException e) {
                        // Malformed JSON is only logged, and the connection stays open.
                        logger.warn("Exception parsing JSON", e);
                    }
                }
            }
        } catch (Exception err) {
            logger.error("Exception in onWSMessage", err);
        } finally {
            // disassociate from IConnection
            Red5.setConnectionLocal(null);
        }
    }

    /** Client methods . . .  **/

    /*
     * Available
     * @param {JSONObject} data - incoming object
     */
    protected void isAvailable(RTCConnection conn, JSONObject data) {
        // The error reply is the default. It is replaced only when the connection has a scope and
        // the lookup finishes, and the finally block writes whichever string is current, so every
        // call gets exactly one reply.
        String isAvailableStr = "{\"isAvailable\":false,\"data\":{\"type\":\"error\",\"message\":\"isAvailable failed\"}}";
        try {
            String stream = (String) data.get("isAvailable");
            IScope scope = conn.getScope();
            if (scope != null) {
                logger.debug("Is {} available at {}?", stream, scope.getPath());
                // A stream counts as available when the session service finds a flash stream by
                // that name in the connection's scope. The reply then reads, for example,
                // {"isAvailable":true,"streamName":"cam1"}.
                boolean available = sessionService.getFlashStream(stream, scope, null) != null;
                isAvailableStr = String.format("{\"isAvailable\":%s,\"streamName\":\"%s\"}", available, stream);
            } else {
                logger.debug("Connection not yet connected or is disconnected: {}", conn);
            }
        } catch (Exception err) {
            logger.warn("Exception encoding string", err);
        } finally {
            conn.writeMessage(isAvailableStr);
        }
    }

    /*
     * Publish
     * @param {JSONObject} data - incoming object
     */
    protected void publish(RTCConnection conn, JSONObject data) {
        // The stream name is the value of the "publish" key itself. The session must already
        // exist, since handleOffer creates it through setupRTCPublisher.
        String stream = (String) data.get("publish");
        if (!StringUtils.isEmpty(stream)) {
            // clean up the stream name
            stream = stream.replaceAll(WebRTCPlugin.safeStreamRegEx, "").trim();

            if (!StringUtils.isEmpty(stream)) {

                // Are we recording
                String mode = (String) data.get("mode");
                logger.debug("Stream mode: {}", mode);
                // Only "record" and "append" set record.type; any other mode leaves an earlier
                // value in place.
                if ("record".equals(mode)) {
                    conn.setAttribute("record.type", "record");
                } else if ("append".equals(mode)) {
                    conn.setAttribute("record.type", "append");
                }
                logger.debug("Record: {} mode: {}", conn.isRecord(), mode);
                RTCStreamSession session = conn.getSession();
                if (session != null) {
                    try {
                        // flash->rtc
                        if (session.isFlashToRTC()) {
                            logger.debug("Publish flash source to rtc");
                            conn.writeMessage(String.format("{\"data\":{\"type\":\"error\",\"message\":\"Publish flash stream disallowed: %s\"}}", stream));
                        } else {
                            logger.debug("Publish rtc source to flash");
                            IRTCStream rtcStream = session.getRtcStream();
                            // A publisher session holds an RTCSourceStream. The PLI interval is
                            // set before start so that it applies from the first packets.
                            RTCSourceStream sourceStream = (RTCSourceStream) rtcStream;
                            sourceStream.setPliInterval(WebRTCPlugin.getPliInterval());
                            // start the session
                            if (sourceStream.start()) {
                                // The status reply includes the scope's context path, which relies
                                // on the connection having a scope at this point.
                                conn.writeMessage(String.format("{\"data\":{\"type\":\"status\",\"context\":\"%s\",\"message\":\"%s starting\"}}", conn.getScope().getContextPath(), stream));
                            } else {
                                conn.writeMessage(String.format("{\"data\":{\"type\":\"error\",\"message\":\"Session start failed for %s\"}}", stream));
                            }
                        }
                    } catch (Exception e) {
                        // Any exception during start is reported to the client, with its message
                        // as the detail.
                        logger.warn("Exception starting stream: {}", stream, e);
                        conn.writeMessage(String
                                .format("{\"data\":{\"type\":\"error\",\"message\":\"An exception occured starting %s\",\"detail\":\"%s\"}}", stream, e.getMessage()));
                    }
                } else {
                    conn.writeMessage(String.format("{\"data\":{\"type\":\"error\",\"message\":\"Session for %s was not found\"}}", stream));
                }
            } else {
                conn.writeMessage(
                        String.format("{\"data\":{\"type\":\"error\",\"message\":\"Invalid stream name\"}}", stream));
            }
        } else {
            conn.writeMessage(String.format("{\"data\":{\"type\":\"error\",\"message\":\"Invalid stream name\"}}", stream));
        }

    }

    /*
     * Unpublish
     * @param {JSONObject} data - incoming JSON-encoded string
     */
    protected void unpublish(RTCConnection conn, JSONObject data) {
        String stream = (String) data.get("unpublish");

        RTCStreamSession session = conn.getSession();
        if (session != null) {
            // The status is written before teardown; after it, unpublished is signalled, the
            // session stopped and the connection's streams released, in that order.
            conn.writeMessage(String.format("{\"data\":{\"type\":\"status\",\"message\":\"%s stopping\"}}", stream));
            conn.notifyUnpublished(true);
            session.stop();
            conn.releaseStreams();
        } else {
            conn.writeMessage(String.format("{\"data\":{\"type\":\"error\",\"message\":\"Session for %s was not found\"}}", stream));
        }
    }

    /*
     * Subscribe
     * @param {JSONObject} data - incoming JSON-encoded object
     */
    protected void subscribe(RTCConnection conn, JSONObject data) {
        // Expects the session set up by requestOffer. Only flash-to-RTC sessions may subscribe; an
        // RTC-to-RTC request is refused.
        String stream = (String) data.get("subscribe");
        RTCStreamSession session = conn.getSession();
        if (session != null) {
            try {
                IScope scope = conn.getScope();
                // Throwing here sends the connection the generic "exception occured" reply from
                // the outer catch.
                if (scope == null) {
                    throw new Exception("Cannot subscribe to null scope");
                } else if (logger.isDebugEnabled()) {
                    logger.debug("Subscribe on scope: {}", scope);
                }
                // flash/rtmp/h264->rtc
                if (session.isFlashToRTC()) {
                    String requestId = (String) data.get("requestId");
                    logger.debug("Subscribe to flash source request id: {}  {}", requestId, session.getRtcStream());
                    IRTCStream rtcStream = session.getRtcStream();
                    IScopeHandler handler = scope.getHandler();
                    if (handler instanceof MultiThreadedApplicationAdapter) {
                        MultiThreadedApplicationAdapter adapter = (MultiThreadedApplicationAdapter) handler;
                        // to ensure proper stream usage, use a wrapper subscriber
                        MobileLiveWrapper wrapper = new MobileLiveWrapper(conn, rtcStream.getFlashStream());
                        wrapper.setBroadcastStreamPublishName(stream);
                        wrapper.setClientBufferDuration(20);

                        session.setMobileWrapper(wrapper);

                        // start
                        try {
                            adapter.streamSubscriberStart(wrapper);
                        } catch (Exception rex) {
                            // A failed subscriber start is only logged; the RTC stream start below
                            // is still attempted.
                            logger.warn("Exception starting subscriber", rex);
                        }

                    }

                    // After a successful start, the source's metadata, if any, follows the status
                    // as a message with type "metadata", the notify's action as method, and the
                    // parsed map under data.
                    if (rtcStream.start()) {
                        conn.writeMessage(String.format("{\"data\":{\"type\":\"status\",\"message\":\"%s starting\"}}", stream));
                        try {
                            // Metadata errors are only logged, because the "starting" status has
                            // already been sent.
                            ClientBroadcastStream cbs = (ClientBroadcastStream) sessionService.getFlashStream(stream, scope, null);
                            Notify notification = cbs.getMetaData();
                            if (notification != null) {
                                Map meta = VeldaNoIO.parseMetaData(notification);
                                JsonObject json = new JsonObject();
                                JsonObject data_json = new JsonObject();
                                WebSocketUtils.serializeMap(data_json, meta);
                                json.add("data", data_json);
                                json.addProperty("type", "metadata");
                                json.addProperty("method", notification.getAction());
                                conn.writeMessage(json.toString());
                            }
                        } catch (Exception e) {
                            logger.warn("Exception handling metadata", e);
                        }
                    } else {
                        conn.writeMessage(String.format("{\"data\":{\"type\":\"error\",\"message\":\"Session start failed for %s\"}}", stream));
                    }
                } else {
                    conn.writeMessage(String
                            .format("{\"data\":{\"type\":\"error\",\"message\":\"Subscribe to RTC stream disallowed: %s\"}}", stream));
                }
            } catch (Exception e) {
                logger.warn("Exception starting stream subscribe: {}", stream, e);
                conn.writeMessage(String
                        .format("{\"data\":{\"type\":\"error\",\"message\":\"An exception occured starting %s\",\"detail\":\"%s\"}}", stream, e.getMessage()));
            }
        } else {
            conn.writeMessage(String.format("{\"data\":{\"type\":\"error\",\"message\":\"Session for %s was not found\"}}", stream));
        }

    }

    /*
     * Unsubscribe
     * @param {JSONObject} data - incoming JSON-encoded object
     */
    protected void unsubscribe(RTCConnection conn, JSONObject data) {
        String stream = (String) data.get("unsubscribe");
        RTCStreamSession session = conn.getSession();
        if (session != null) {
            try {
                String requestId = (String) data.get("requestId");
                logger.debug("Unsubscribe from: {} for: {}", requestId, stream);
                // Stops and cleans up the RTC stream when present. releaseStreams runs even when
                // the session has no RTC stream.
                IRTCStream rtcStream = session.getRtcStream();
                if (rtcStream != null) {
                    rtcStream.stop();
                    conn.writeMessage(String.format("{\"data\":{\"type\":\"status\",\"message\":\"%s stopping\"}}", stream));
                    sessionService.cleanupStreamSession(session);
                }
                conn.releaseStreams();
            } catch (Exception e) {
                logger.warn("Exception stopping stream: {}", stream, e);
                conn.writeMessage(String
                        .format("{\"data\":{\"type\":\"error\",\"message\":\"An exception occured stopping %s\",\"detail\":\"%s\"}}", stream, e.getMessage()));
            }
        } else {
            conn.writeMessage(String.format("{\"data\":{\"type\":\"error\",\"message\":\"Session for %s was not found\"}}", stream));
        }
    }

    /*
     * Calls setup with the incoming offer from the client
     * @param {JSONObject} data - incoming JSON-encoded object
     */
    protected void handleOffer(RTCConnection conn, JSONObject data) {
        // The value of "handleOffer" is the stream name. The transport comes from "transport",
        // falling back to the plugin default, and is set before the session is built so that the
        // publisher uses it.
        String streamName = (String) data.get("handleOffer");
        // set the transport
        conn.setTransport(Transport.parse(
                (String) data.getOrDefault("transport", WebRTCPlugin.getDefaultTransport())));

        RTCSourceStream stream = null;
        try {
            // parse the offer
            SessionDescription sd = SDPFactory
                    .createSessionDescription((String) ((JSONObject) ((JSONObject) data.get("data")).get("sdp")).get("sdp"));
            if (logger.isDebugEnabled()) {
                logger.info("Offer: {}", sd.toString());
            }
            // setup remote peer
            sessionService.setupRTCPublisher(conn, streamName, sd);

            RTCStreamSession session = conn.getSession();
            // get the stream from the session
            if (session != null) {
                stream = (RTCSourceStream) session.getRtcStream();
                // get the sdp
                String answer = stream.getLocalSdp();
                if (logger.isDebugEnabled()) {
                    logger.info("Answer: {}", answer.toString());
                }
                // send the answer
                conn.writeMessage(String.format("{\"data\":{\"sdp\":{\"type\":\"answer\", \"sdp\":\"%s\"}}}", answer));
                // check for edge
                if (!conn.isEdge())
                    // send local candidates
                    sendLocalCandidates(conn, stream);
            }

        } catch (Exception e) {
            logger.warn("Exception handling offer", e);
            // This reply uses the exception's toString, which includes its class name, unlike
            // handleAnswer, which sends only the message.
            conn.writeMessage(String.format("{\"data\":{\"type\":\"error\",\"message\":\"%s\"}}", e));
            // A stream that got far enough to be created is stopped, so a failed offer does not
            // leave it running.
            if (stream != null)
                stream.stop();
        }

    }

    /*
     * Handles the incoming answer from the client
     *
     * @param {JSONObject} data - incoming JSON-encoded object
     */
    protected void handleAnswer(RTCConnection conn, JSONObject data) {
        String streamName = (String) data.get("handleAnswer");
        String requestId = (String) data.get("requestId");
        if (logger.isDebugEnabled()) {
            logger.debug("Handle answer from: {} for: {}", requestId, streamName);
        }
        // get pre-existing streaming session
        RTCStreamSession session = conn.getSession();
        // update the peer configuration with the incoming answer
        try {
            // Relies on the broadcast stream created by requestOffer. A null session or a stream
            // of another type throws here, and the exception message is returned to the client.
            RTCBroadcastStream stream = (RTCBroadcastStream) session.getRtcStream();
            // get the sdp
            SessionDescription sd = SDPFactory
                    .createSessionDescription((String) ((JSONObject) ((JSONObject) data.get("data")).get("sdp")).get("sdp"));
            if (logger.isDebugEnabled()) {
                logger.info("Answer: {}", sd.toString());
            }
            // set the answer
            stream.setAnswer(sd);
        } catch (Exception e) {
            logger.warn("Exception handling answer", e);
            conn.writeMessage(String.format("{\"data\":{\"type\":\"error\",\"message\":\"%s\"}}", e.getMessage()));
        }

    }

    /*
     * Handles the incoming trickle candidate
     * @param {JSONObject} data - incoming JSON-encoded object
     */
    protected void handleCandidate(RTCConnection conn, JSONObject data) {

        String streamName = (String) data.get("handleCandidate");
        // get session
        RTCStreamSession session = conn.getSession();
        if (session != null) {
            try {
                IRTCStream stream = session.getRtcStream();
                // get the candidate
                JSONObject candidate = (JSONObject) ((JSONObject) data.get("data")).get("candidate");
                // log the candidate
                logger.debug("Candidate: {}", candidate);
                if (candidate != null) {
                    String candidateStr = (String) candidate.get("candidate");
                    if (StringUtils.isNotBlank(candidateStr)) {
                        // sdpMLineIndex must be present as a number; otherwise the call throws,
                        // and the catch only logs it.
                        stream.setRemoteCandidates(candidate.getAsNumber("sdpMLineIndex").intValue(), candidateStr);
                        // Only logs that trickle completion had already been marked; the candidate
                        // is still applied above.
                        if (conn.getBoolAttribute("trickleComplete")) {
                            logger.debug("Trickle marked completed for {}", streamName);
                        }
                    } else {
                        logger.debug("Trickle complete for {}", streamName);
                        conn.setAttribute("trickleComplete", true);
                        conn.writeMessage("{\"data\":{\"type\":\"status\",\"code\":\"NetConnection.ICE.TrickleCompleted\"}}");
                    }
                }
            } catch (Exception e) {
                logger.warn("Exception handling candidate: {}", data.toJSONString(), e);
            }
        } else {
            logger.debug("No session found for {}", streamName);
        }
    }

    /*
     * Sets up a subscriber session for the requested stream and sends the offer.
     * @param {JSONObject} data - incoming JSON-encoded object
     */
    protected void requestOffer(RTCConnection conn, JSONObject data) throws Exception {

        // Creates a subscriber session for an existing stream when the request carries a
        // requestId, then sends the local SDP offer and candidates. Playback security handlers may
        // refuse the request first.
        String streamName = (String) data.get("requestOffer");
        // set the transport
        conn.setTransport(Transport.parse(
                (String) data.getOrDefault("transport", WebRTCPlugin.getDefaultTransport())));
        // is bundle
        boolean bundle = (boolean) data.getOrDefault("bundle", Boolean.TRUE);
        // get audio and video codecs
        String audioCodec = (data.containsKey("audioEncoding")) ? data.getAsString("audioEncoding")
                : sessionService.getRtcOutAudioCodec().getEncodingName();
        RTPCodecEnum audEnc = RTPCodecEnum.getByEncodingName(audioCodec);
        logger.debug("Requested audio encoding - {} {}", audioCodec, audEnc.getDescription());
        // get encoding
        String videoCodec = (data.containsKey("videoEncoding")) ? data.getAsString("videoEncoding")
                : sessionService.getRtcOutVideoCodec().getEncodingName();
        RTPCodecEnum vidEnc = RTPCodecEnum.getByEncodingName(videoCodec);
        logger.debug("Requested video encoding - {} {}", videoCodec, vidEnc.getDescription());

        // requestId is for supplying a pre-gathered request id
        String requestId = data.containsKey("requestId") ? ((String) data.get("requestId")) : null;
        logger.debug("Request id: {}", requestId);

        if (logger.isTraceEnabled()) {
            // get connection scope
            IScope scope = conn.getScope();
            logger.trace("Request for offer on scope: {}", scope.getName());
        }

        IScope scope = conn.getScope();

        // Every registered playback handler must allow the stream. The first refusal writes an
        // error and then throws, and the dispatcher in onWSMessage catches that throw and closes
        // the connection.
        IStreamSecurityService security = (IStreamSecurityService) ScopeUtils.getScopeService(scope,
                IStreamSecurityService.class);
        if (security != null) {
            Set<IStreamPlaybackSecurity> handlers = security.getStreamPlaybackSecurity();
            for (IStreamPlaybackSecurity handler : handlers) {
                if (!handler.isPlaybackAllowed(scope, streamName, 0, 0, true)) {
                    conn.writeMessage(String.format("{\"data\":{\"type\":\"error\",\"message\":\"Session playback disallowed for %s\"}}", streamName));
                    throw new Exception("Playback is not allowed by handler for " + streamName);
                }
            }
        }

        // next retrieve the stream from the scope
        if (sessionService.getFlashStream(streamName, scope, null) != null) {
            RTCStreamSession session = conn.getSession();
            logger.debug("Stream session: {}", session);
            // if we have a requestId, see if a stream session exists
            if (requestId != null) {
                // if a session doesnt exist, create and store one
                if (session == null) {
                    ProStream flashStream = sessionService.getFlashStream(streamName, scope, null);

                    sessionService.setupRTCSubscriber(conn, flashStream, requestId, bundle, audEnc, vidEnc);
                    //here we are sending the response with  requestId
                    conn.writeMessage(String.format("{\"requestId\":\"%s\", \"data\":{\"type\":\"status\",\"message\":\"Stream is registered\"}}", requestId));
                    session = conn.getSession();
                    if (session == null) {
                        conn.writeMessage("{\"data\":{\"type\":\"error\",\"message\":\"Stream creation failed\"}}");
                        return;
                    }
                }
                try {
                    String offer = null;
                    RTCBroadcastStream stream = (RTCBroadcastStream) session.getRtcStream();
                    // A stream whose local SDP is still null gets a "try again later" error
                    // instead of an offer, so the client may call requestOffer again with the same
                    // requestId.
                    if (stream != null && (offer = stream.getLocalSdp()) != null) {
                        if (logger.isDebugEnabled()) {
                            logger.info("Offer: {}", offer);
                        }
                        // send the created offer
                        conn.writeMessage(String.format("{\"data\":{\"sdp\":{\"type\":\"offer\", \"sdp\":\"%s\"}}}", offer));
                        // check for edge
                        if (!conn.isEdge())
                            // send local candidates
                            sendLocalCandidates(conn, stream);
                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.info("Offer not available yet for {}", stream != null ? stream.getId() : null);
                        }
                        conn.writeMessage("{\"data\":{\"type\":\"error\",\"message\":\"Offer is not available, try again later\"}}");
                    }
                } catch (Exception e) {
                    logger.warn("Exception in requestOffer. Session null? {}", session == null, e);
                    conn.writeMessage(String.format("{\"data\":{\"type\":\"error\",\"message\":\"%s\"}}", e.getMessage()));
                }
            } else {
                // A request without a requestId is answered with "Bad request" even though the
                // stream exists.
                logger.debug("Invalid request {} for {}", requestId, streamName);
                conn.writeMessage("{\"data\":{\"type\":\"error\",\"message\":\"Bad request\"}}");
            }
        } else {
            logger.debug("No stream or registration found for {}", streamName);
            conn.writeMessage("{\"data\":{\"type\":\"error\",\"message\":\"No stream or registration\"}}");
        }

    }

    /**
     * Sends local candidates from stream to subscriber
     *
     * @param conn      RTCConnection connection
     * @param rtcStream RTCStream stream
     */
    private void sendLocalCandidates(RTCConnection conn, RTCStream rtcStream) {
        // Each local candidate line carries its media line index after the first '-' and before
        // '@', and the candidate text after '@'. For example, "audio-0@candidate:1 1 udp ..."
        // gives index 0 and the text "candidate:1 1 udp ...". Lines whose index maps to no media
        // id are skipped.
        List<String> candidates = rtcStream.getLocalCandidates();
        if (logger.isTraceEnabled()) {
            logger.trace("Local candidates: {}", candidates);
        }
        if (!candidates.isEmpty()) {
            String streamId = "";
            for (String line : candidates) {
                // media line index follows the '-' before the '@', candidate follows the '@'
                String[] parts = line.split("@");
                int mindex = Integer.valueOf(parts[0].substring(parts[0].indexOf('-') + 1));
                String midstr = rtcStream.getMediaId(mindex);
                logger.debug("Media id: {}", midstr);
                if (midstr != null) {
                    conn.writeMessage(String.format("{\"data\":{\"candidate\":{\"sdpMid\":\"%s\",\"sdpMLineIndex\":%d,\"candidate\":\"%s\"},\"type\":\"candidate\"}}", midstr, mindex, parts[1]));
                }
            }
            logger.debug("Local candidates sent: {}", candidates.size());
            // An empty candidate, which signals the end of candidates, is sent only when this
            // stream is the ICE controller.
            if (rtcStream.isIceController()) {
                // end of candidates
                conn.writeMessage("{\"data\":{\"candidate\":\"\",\"type\":\"candidate\"}}");
            }
        }
    }

    /*
     * Submits a task broadcasting the incoming <"data":>.
     * @param {JSONObject} data - incoming JSON-encoded object
     */
    protected void sendBroadcast(RTCConnection connection, JSONObject data) {

        // The "ts" value must be a JSON integer, since it is cast to Long; the "data" object is
        // serialized back to a JSON string. Delivery happens in a BroadcastTask submitted to the
        // session service, not on this thread.
        String sender = (String) data.get("sendBroadcast");
        long timestamp = (Long) data.get("ts");
        String broadcast_data = null;
        broadcast_data = ((JSONObject) data.get("data")).toJSONString();
        if (logger.isDebugEnabled()) {
            logger.debug("Send broadcast received from {} at {}", sender, timestamp);
            logger.debug("Broadcast data: {}", broadcast_data);
        }
        sessionService.submitTask(new BroadcastTask(this, connection, broadcast_data, timestamp));
    }

    /**
     * A request with "to" is treated as an offer. It is stored on the sender, the peer whose
     * peerId equals "to" is found in the scope, a P2PSession is created or retargeted, attached to
     * both sides, and the data is forwarded. A request without "to" is an answer forwarded through
     * the session already attached by the offering side.
     */
    protected void handleP2P(RTCConnection conn, JSONObject data) {
        try {
            P2PSession p2p_session = (P2PSession) conn.getAttribute("p2p-session");
            JSONObject json_data = (JSONObject) data.get("data");
            String m = json_data.toJSONString();
            // The SDP is parsed for logging and, on the offer path, stored as "offer"; the data
            // forwarded to the peer is the original data JSON text.
            SessionDescription sd = SDPFactory.createSessionDescription((String) ((JSONObject) json_data.get("sdp")).get("sdp"));
            if (logger.isDebugEnabled())
                logger.debug("SDP: {}\nChrome: {} Firefox: {} Edge: {}", new Object[]{sd.toString(), sd.isChrome(), sd.isFirefox(), sd.isEdge()});
            String from = (String) data.get("handleP2P");
            if (data.containsKey("to")) {
                // store the offer
                conn.setAttribute("offer", sd);
                String to = (String) data.get("to");
                logger.debug("Handle offer from: {} to: {}", from, to);

                RTCConnection subscribee_conn = null;
                // Scans the scope's clients other than the sender and takes the first
                // RTCConnection whose peerId equals "to". When none matches, the session is still
                // created with a null peer.
                for (IConnection connection : conn.getScope().getClientConnections()) {
                    if (!conn.equals(connection)) {
                        if (connection instanceof RTCConnection) {
                            if (connection.hasAttribute("peerId") && connection.getStringAttribute("peerId").equals(to)) {
                                subscribee_conn = (RTCConnection) connection;
                                break;
                            }
                        }
                    }
                }

                if (p2p_session == null) {
                    p2p_session = new P2PSession(this, from, conn, to, subscribee_conn);
                } else {
                    p2p_session.setPeer(to, subscribee_conn);
                }

                // Store P2P session on both sides of connection...
                conn.setAttribute("p2p-session", p2p_session);
                if (subscribee_conn != null)
                    subscribee_conn.setAttribute("p2p-session", p2p_session);

                p2p_session.send(to, m);

            } else {
                String id = conn.getStringAttribute("peerId");
                // A connection with no peerId takes it from the request's "from" field before the
                // answer is forwarded.
                if (id == null) {
                    id = (String) data.get("from");
                    conn.setAttribute("peerId", id);
                }
                // answer
                logger.debug("Handle answer from: {} for: {}", id, from);

                // send answer
                p2p_session.send(from, m);
            }

        } catch (Exception e) {
            logger.warn("Exception handling p2p", e);
            conn.writeMessage(String.format("{\"data\":{\"type\":\"error\",\"message\":\"%s\"}}", e));
        }

    }

    /**
     * Forwards the candidate data to the peer named by "handleP2PCandidate" through the
     * connection's P2PSession; without a session the candidate is dropped silently.
     */
    protected void handleP2PCandidate(RTCConnection connection, JSONObject data) {
        String from = (String) data.get("handleP2PCandidate");
        String id = connection.getStringAttribute("peerId");
        JSONObject candidate_data = (JSONObject) data.get("data");
        String candidate_data_json_str = candidate_data.toJSONString();
        if (logger.isDebugEnabled()) {
            logger.debug("Send P2P candidate received from {} to {}", id, from);
        }

        P2PSession p2p_session = (P2PSession) connection.getAttribute("p2p-session");
        if (p2p_session != null) {
            p2p_session.send(from, candidate_data_json_str);
        }
    }

    /**
     * A null connection is ignored. onWSMessage sends "mute" requests straight to conn.mute, so
     * this method is reached only through a direct call.
     */
    public void mute(RTCConnection conn, JSONObject data) {
        logger.debug("mute {}", data.get("mute"));
        if (conn == null)
            return;

        // Inbound mute toggle
        conn.mute(data);
    }

    /**
     * Allocate or create a shared object, followed by allocating per client
     *
     * @param conn IConnection connection
     * @param data JSONObject object data
     */
    protected void sharedObjectGetRemote(RTCConnection conn, JSONObject data) {
        // The request's "sharedObjectGetRemote" value is an object carrying "name". A wrapper the
        // connection already holds is reported as "Aquired" without reconnecting.
        JSONObject so_data = (JSONObject) data.get("sharedObjectGetRemote");
        String name = so_data.getAsString("name");
        SharedObjectWrapper so = null;
        // see if one is held locally
        if ((so = conn.getSharedObjectWrapper(name)) != null) {
            // send success
            conn.sharedObjectStatus(name, "GetRemote", "Aquired");
        } else {
            boolean success = false;
            // try to connect
            so = null;
            // only when the client is connected
            if (conn.getScope() != null && conn.isConnected()) {
                IScopeHandler handler = scope.getHandler();
                if (handler instanceof MultiThreadedApplicationAdapter) {
                    so = new SharedObjectWrapper(conn, (MultiThreadedApplicationAdapter) handler, name);
                    success = so.getSharedObject();
                }
            }
            // send status
            conn.sharedObjectStatus(name, "GetRemote", success ? "Success" : "Fail");
        }
    }

    /**
     * Connect to a shared object. Using connect as its method name as it fits
     * better with the "AS" method that this could/should replace.
     *
     * @param conn IConnection connection
     * @param data JSONObject object data
     */
    protected void sharedObjectConnect(RTCConnection conn, JSONObject data) {
        logger.debug("sharedObjectConnect");
        JSONObject so_data = (JSONObject) data.get("sharedObjectConnect");
        String name = so_data.getAsString("name");
        boolean success = false;
        // look for a shared object on the stack
        SharedObjectWrapper so = null;
        // Succeeds only when the connection already holds the wrapper and its connect returns a
        // non-null result; an unknown name replies "Fail".
        if ((so = conn.getSharedObjectWrapper(name)) != null) {
            // we found the so, so lets see if its actually connected
            if (so.connect() != null) {
                success = true;
            }
        }
        // send status
        conn.sharedObjectStatus(name, "Connect", success ? "Success" : "Fail");
    }

    /**
     * Send a shared object message. Most useful for just sending messages and
     * not updating a clients slot / property.
     *
     * @param conn IConnection connection
     * @param data JSONObject object data
     */
    protected void sharedObjectSend(RTCConnection conn, JSONObject data) {
        JSONObject so_data = (JSONObject) data.get("sharedObjectSend");
        String name = so_data.getAsString("name");
        boolean success = false;
        // look for a shared object on the stack
        SharedObjectWrapper so = null;
        // A found wrapper receives the whole request object and no status is sent. Only an unknown
        // name produces a reply, and that reply is always "Fail".
        if ((so = conn.getSharedObjectWrapper(name)) != null) {
            so.send(so_data);
        } else {
            conn.sharedObjectStatus(name, "Send", success ? "Success" : "Fail");
        }
    }

    /**
     * Provides the ability to perform a clients "setProperty" on the shared
     * object.
     *
     * @param conn IConnection connection
     * @param data JSONObject object data
     */
    protected void sharedObjectSetProperty(RTCConnection conn, JSONObject data) {
        JSONObject so_data = (JSONObject) data.get("sharedObjectSetProperty");
        String name = so_data.getAsString("name");
        boolean success = false;
        // look for a shared object on the stack
        SharedObjectWrapper so = null;
        // The whole request object is passed to setProperty, so the wrapper reads both the
        // property and the value from it.
        if ((so = conn.getSharedObjectWrapper(name)) != null) {
            so.setProperty(so_data);
            success = true;
        }
        // send status
        conn.sharedObjectStatus(name, "SetProperty", success ? "Success" : "Fail");
    }

    /**
     * Removes and closes a shared object held by the connection
     *
     * @param conn IConnection connection
     * @param data JSONObject object data
     */
    protected void sharedObjectClose(RTCConnection conn, JSONObject data) {
        JSONObject so_data = (JSONObject) data.get("sharedObjectClose");
        String name = so_data.getAsString("name");
        boolean success = false;
        SharedObjectWrapper so = null;
        // The wrapper is removed from the connection before it is closed, so a later lookup by the
        // same name finds nothing; an unknown name replies "Fail".
        if ((so = conn.removeSharedObject(name)) != null) {
            so.close();
            success = true;
        }
        // send status
        conn.sharedObjectStatus(name, "Close", success ? "Success" : "Fail");
    }

    /**
     * Set the application context
     */
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Must run before afterPropertiesSet, which reads this context; Spring calls the two in
        // that order.
        this.applicationContext = applicationContext;
    }

    /**
     * Sets whether aggressive connection cleanup on disconnect is enabled.
     *
     * @param enableAggressiveConnectionCleanup
     */
    public static void setAggressiveConnectionCleanup(boolean enableAggressiveConnectionCleanup) {
        // Static, so setting it changes the value for every instance of this listener.
        aggressiveConnectionCleanup = enableAggressiveConnectionCleanup;
    }

    @Override
    public void stop() {
        // Only logs; open connections, scopes and submitted tasks are left as they are.
        logger.debug("stop");
    }
}
