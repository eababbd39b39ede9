package com.veldano.server.stream;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.red5.server.api.IConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes and tracks the connections of the registered connection types, as far as the validated
 * licence allows.
 */
public class VeldaNoConnManager {

	private static Logger log = LoggerFactory.getLogger(VeldaNoConnManager.class);

	/**
	 * The number of connections the validated licence allows. No licence is validated in this
	 * build, so it allows none.
	 */
	private static final int LICENSED_CONNECTIONS = 0;

	private static final Set<Class<?>> connectionTypes = new CopyOnWriteArraySet<>();

	private static final Set<IConnection> connections = ConcurrentHashMap.newKeySet();

	public static void add(Class<?> connectionType) {
		log.debug("Adding connection type: {}", connectionType);
		connectionTypes.add(connectionType);
	}

	/**
	 * @return a new connection of the registered type, or null when the type is not registered or
	 *         the licence allows no more connections
	 */
	public static IConnection createProConnection(Class<?> connectionType) {
		if (!connectionTypes.contains(connectionType)) {
			log.warn("Connection type is not registered: {}", connectionType);
			return null;
		}
		if (connections.size() >= LICENSED_CONNECTIONS) {
			log.info("The licence allows no more connections ({} open)", connections.size());
			return null;
		}
		try {
			IConnection conn = (IConnection) connectionType.getDeclaredConstructor().newInstance();
			connections.add(conn);
			return conn;
		} catch (Exception e) {
			log.warn("Connection creation failed for {}", connectionType, e);
			return null;
		}
	}

	public static void removeConnection(IConnection conn) {
		connections.remove(conn);
	}

}
