package com.veldano.webrtc.service;

import com.veldano.media.rtp.RTPCodecEnum;
import com.veldano.media.sdp.SessionDescription;
import com.veldano.override.ProStream;
import com.veldano.webrtc.RTCConnection;
import com.veldano.webrtc.session.RTCStreamSession;

import java.util.concurrent.Future;

import org.red5.server.api.scope.IScope;
import org.red5.server.api.stream.IBroadcastStream;
import org.red5.server.messaging.IPipeConnectionListener;
import org.springframework.beans.BeansException;

/**
 * The stream manager is responsible for creating and cleaning up stream sessions for
 * subscribers and publishers.
 */
public interface IRTCSessionService {

    // service handler name used for lookups
    static final String SERVICE_NAME = "service.session";

    /**
     * Start stream manager
     */
    void start();

    /**
     * Stop stream manager
     */
    void stop();

    /**
     * Submit normal q'd task
     *
     * @param task
     * @return task future
     */
    Future<?> submitTask(Runnable task);

    /**
     * Submit scheduled q'd task
     *
     * @param task
     * @param initialDelay
     * @param period
     * @return task future
     */
    Future<?> submitScheduledTask(Runnable task, long initialDelay, long period);

    /**
     * Sets the application scope.
     *
     * @param appScope
     * @throws BeansException
     */
    void setApplicationScope(IScope appScope) throws BeansException;

    /**
     * True to use the raw output device type on publisher streams
     *
     * @return true if configured
     */
    boolean isDebugStreams();

    /**
     * Return the max allowed time for ICE agent connection to complete.
     *
     * @return
     */
    int getMaxICETimeoutMs();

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
    ProStream getFlashStream(String name, IScope scope, IPipeConnectionListener listener);

    /**
     * Setup a subscriber with the provided id and stream, along with other options.
     *
     * @param connection
     *            object
     * @param stream
     *            source stream
     * @param requestId
     *            as String
     * @param options
     *            - the list of options sent by the client.
     */
    void setupRTCSubscriber(RTCConnection connection, ProStream stream, String requestId, Object... options);

    /**
     * Setup the incoming publisher stream
     * @param connection object
     * @param name of stream
     * @param description of publisher stream
     * @throws Exception if publish fails
     */
    void setupRTCPublisher(RTCConnection connection, String name, SessionDescription description) throws Exception;

    /**
     * Cleanup stream session for a stream.
     *
     * @param stream
     *            broadcast stream
     */
    void cleanupStreamSession(IBroadcastStream stream);

    /**
     * Cleanup the session associated with the stopped stream.
     *
     * @param session
     *            stop stream session
     */
    void cleanupStreamSession(RTCStreamSession session);

    /**
     * @return the outAudioCodec
     */
    RTPCodecEnum getRtcOutAudioCodec();

    /**
     * @return the outVideoCodec
     */
    RTPCodecEnum getRtcOutVideoCodec();

    /**
     * H.264 profile level name
     * @return h264 profile name
     */
    String getH264Profile();

}
