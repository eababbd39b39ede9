/*
 * Checks WebSocketUtils on WebSocketScope paths and on Gson output. "/live" is the application
 * "live" with no room, while "/live/room1/sub" keeps the same application, counts as a room path
 * and leaves "room1/sub" once the application is removed. serializeMap writes numbers, booleans,
 * strings and a list of maps into the JsonObject.
 */
package com.veldano.webrtc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.red5.net.websocket.WebSocketScope;

import com.google.gson.JsonObject;

public class WebSocketUtilsTest {

	@Test
	public void scopePathsSplitIntoApplicationAndRoom() {
		WebSocketScope scope = new WebSocketScope();
		scope.setPath("/live");
		assertEquals("live", WebSocketUtils.getAppName(scope));
		assertFalse(WebSocketUtils.isRoomPath(scope));
		scope.setPath("/live/room1/sub");
		assertEquals("live", WebSocketUtils.getAppName(scope));
		assertTrue(WebSocketUtils.isRoomPath(scope));
		assertEquals("room1/sub", WebSocketUtils.removeAppName(scope));
	}

	@Test
	public void metadataMapBecomesJson() {
		JsonObject json = new JsonObject();
		WebSocketUtils.serializeMap(json, Map.of("width", 640.0, "canSeekToEnd", false, "encoder", "Lavf", "trackinfo", List.of(Map.of("language", "eng"))));
		// The double 640.0 is read back through getAsInt as 640.
		assertEquals(640, json.get("width").getAsInt());
		assertFalse(json.get("canSeekToEnd").getAsBoolean());
		assertEquals("Lavf", json.get("encoder").getAsString());
		assertEquals("eng", json.getAsJsonArray("trackinfo").get(0).getAsJsonObject().get("language").getAsString());
	}

}
