package com.veldano.webrtc.util;

import java.util.Arrays;
import java.util.Map;

import org.red5.net.websocket.WebSocketScope;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * Helpers for the WebSocket side: JSON conversion and the scope path "/&lt;app&gt;[/&lt;room
 * path&gt;]".
 */
public final class WebSocketUtils {

	private static final Gson GSON = new Gson();

	private WebSocketUtils() {
	}

	/**
	 * Adds each entry of the map to the JSON object; nested maps and lists become JSON objects and
	 * arrays.
	 * 
	 * @param target
	 * @param map
	 */
	public static void serializeMap(JsonObject target, Map<String, Object> map) {
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			target.add(entry.getKey(), GSON.toJsonTree(entry.getValue()));
		}
	}

	/**
	 * @return the first segment of the scope's path
	 */
	public static String getAppName(WebSocketScope scope) {
		return segments(scope)[0];
	}

	/**
	 * @return whether the scope's path goes below the application
	 */
	public static boolean isRoomPath(WebSocketScope scope) {
		return segments(scope).length > 1;
	}

	/**
	 * @return the scope's path below the application, for example "room1/sub" for "/live/room1/sub"
	 */
	public static String removeAppName(WebSocketScope scope) {
		String[] segments = segments(scope);
		return String.join("/", Arrays.copyOfRange(segments, 1, segments.length));
	}

	private static String[] segments(WebSocketScope scope) {
		return scope.getPath().replaceAll("^/+|/+$", "").split("/+");
	}

}
