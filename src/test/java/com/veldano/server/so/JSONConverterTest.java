/*
 * Checks both directions of the JSON conversion: Gson trees from clients become plain Java maps,
 * lists and values, and server status and shared-object events become JSON text whose payload sits
 * under "data".
 */
package com.veldano.server.so;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.red5.server.net.rtmp.status.Status;
import org.red5.server.so.ISharedObjectEvent;
import org.red5.server.so.SharedObjectEvent;
import org.junit.jupiter.api.Test;

public class JSONConverterTest {

	@Test
	public void clientDataBecomesMapsListsAndValues() {
		// JSONDataListener.send writes the result into an AMF notify as a map
		Object data = JSONConverter.get(JsonParser.parseString("{\"a\":1,\"b\":[true,\"x\",null],\"c\":{\"d\":2.5}}"));
		// Every JSON number comes back as a Double, so 1 is compared as 1.0; the list uses
		// Arrays.asList because List.of rejects the null element.
		assertEquals(Map.of("a", 1.0, "b", Arrays.asList(true, "x", null), "c", Map.of("d", 2.5)), data);
	}

	@Test
	public void statusAndSharedObjectEventsBecomeJson() {
		JsonObject status = JsonParser.parseString(JSONConverter.toJson("channel-3", new Status("NetStream.Play.Start", Status.STATUS, "playing"))).getAsJsonObject().getAsJsonObject("data");
		assertEquals("channel-3", status.get("channel").getAsString());
		assertEquals("NetStream.Play.Start", status.get("code").getAsString());
		assertEquals("playing", status.get("description").getAsString());
		ConcurrentLinkedQueue<ISharedObjectEvent> events = new ConcurrentLinkedQueue<>();
		events.add(new SharedObjectEvent(ISharedObjectEvent.Type.CLIENT_UPDATE_DATA, "score", 7));
		// Serializes the shared object "game" at version 2 with one CLIENT_UPDATE_DATA event; each
		// event is written as an object holding its key and value.
		JsonObject so = JsonParser.parseString(JSONConverter.toJson("game", 2, false, events)).getAsJsonObject().getAsJsonObject("data");
		assertEquals("game", so.get("name").getAsString());
		assertEquals(2, so.get("version").getAsInt());
		JsonObject event = so.getAsJsonArray("events").get(0).getAsJsonObject();
		assertEquals("score", event.get("key").getAsString());
		assertEquals(7, event.get("value").getAsInt());
	}

}
