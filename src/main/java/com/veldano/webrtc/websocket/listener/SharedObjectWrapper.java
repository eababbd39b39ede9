package com.veldano.webrtc.websocket.listener;

import com.veldano.webrtc.RTCConnection;

import java.util.Collections;
import java.util.List;

import net.minidev.json.JSONObject;

import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.so.ISharedObject;

/**
 * Binds a Red5 shared object to a websocket client. The client gets the shared object's events
 * through RTCConnection.sendSharedObjectMessage.
 */
public class SharedObjectWrapper {

	private final RTCConnection conn;

	private final MultiThreadedApplicationAdapter app;

	private final String name;

	private ISharedObject so;

	public SharedObjectWrapper(RTCConnection conn, MultiThreadedApplicationAdapter app, String name) {
		this.conn = conn;
		this.app = app;
		this.name = name;
	}

	/**
	 * Gets the shared object of the connection's scope, creating it when absent, and registers
	 * this wrapper on the connection.
	 *
	 * @return true if the shared object is held
	 */
	public boolean getSharedObject() {
		IScope scope = conn.getScope();
		so = app.getSharedObject(scope, name);
		if (so == null && app.createSharedObject(scope, name, false)) {
			so = app.getSharedObject(scope, name);
		}
		if (so != null) {
			conn.addSharedObjectWrapper(this);
			return true;
		}
		return false;
	}

	/**
	 * Connects the client to the shared object; it then gets its data and updates.
	 *
	 * @return the shared object, or null on failure
	 */
	public ISharedObject connect() {
		if (so != null && so.addEventListener(conn)) {
			return so;
		}
		return null;
	}

	/**
	 * Sends a message, the handler "method" with the argument "message", to every client of the
	 * shared object.
	 */
	public void send(JSONObject data) {
		if (so != null) {
			List<?> args = data.containsKey("message") ? Collections.singletonList(data.get("message")) : Collections.emptyList();
			so.sendMessage(data.getAsString("method"), args);
		}
	}

	/**
	 * Sets the shared object's property "key" to "value".
	 */
	public void setProperty(JSONObject data) {
		if (so != null) {
			so.beginUpdate(conn);
			so.setAttribute(data.getAsString("key"), data.get("value"));
			so.endUpdate();
		}
	}

	/**
	 * Disconnects the client from the shared object.
	 */
	public void close() {
		if (so != null) {
			so.removeEventListener(conn);
			so = null;
		}
	}

	public String getName() {
		return name;
	}

}
