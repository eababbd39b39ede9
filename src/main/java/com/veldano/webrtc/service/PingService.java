package com.veldano.webrtc.service;

import com.veldano.webrtc.RTCConnection;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.red5.server.api.scope.IScope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the RTC connections of an application scope alive: it pings each one over its signal
 * channel at a fixed period and closes those that have gone idle.
 */
public class PingService implements IPingService {

	private static Logger log = LoggerFactory.getLogger(PingService.class);

	private CopyOnWriteArraySet<RTCConnection> connections = new CopyOnWriteArraySet<>();

	private IScope applicationScope;

	private ScheduledExecutorService executor;

	/**
	 * Time between two pings, in milliseconds.
	 */
	private static final long PING_INTERVAL = 5000L;

	@Override
	public void start() {
		log.debug("start {}", applicationScope != null ? applicationScope.getName() : null);
		if (executor == null) {
			executor = Executors.newSingleThreadScheduledExecutor();
			executor.scheduleWithFixedDelay(this::pingAll, PING_INTERVAL, PING_INTERVAL, TimeUnit.MILLISECONDS);
		}
	}

	@Override
	public void stop() {
		log.debug("stop");
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
		connections.clear();
	}

	/**
	 * Pings every connection held and closes the idle ones.
	 */
	void pingAll() {
		for (RTCConnection conn : connections) {
			try {
				if (conn.isIdle()) {
					log.debug("Closing idle connection: {}", conn);
					remove(conn);
					conn.close();
				} else {
					conn.ping();
				}
			} catch (Exception e) {
				log.warn("Exception pinging {}", conn, e);
			}
		}
	}

	public void add(RTCConnection conn) {
		connections.add(conn);
	}

	public void remove(RTCConnection conn) {
		connections.remove(conn);
	}

	public void setApplicationScope(IScope applicationScope) {
		this.applicationScope = applicationScope;
	}

}
