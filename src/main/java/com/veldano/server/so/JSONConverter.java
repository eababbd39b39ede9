/*
 * Builds the JSON text sent to websocket clients and turns client JSON back into plain Java
 * values. Each toJson method fills a JsonObject with a "type" of status or sharedobject and passes
 * it to wrap, which nests it under a "data" key. The get method walks a parsed element
 * recursively, so nested objects and arrays come back as nested maps and lists.
 */
package com.veldano.server.so;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.red5.server.net.rtmp.status.Status;
import org.red5.server.so.ISharedObjectEvent;

/**
 * Turns status and shared object messages into the JSON sent to websocket clients, and JSON from
 * the clients into Java maps, lists and values.
 */
public class JSONConverter {

	/**
	 * Used only to turn shared object event values of any type into a JSON tree.
	 */
	private static final Gson gson = new Gson();

	public static String toJson(String channel, Status status) {
		JsonObject data = new JsonObject();
		data.addProperty("type", "status");
		data.addProperty("channel", channel);
		// A status field whose getter returns null is written as JSON null rather than left out.
		data.addProperty("code", status.getCode());
		data.addProperty("level", status.getLevel());
		data.addProperty("description", status.getDescription());
		data.addProperty("details", status.getDetails());
		data.addProperty("clientid", status.getClientid());
		return wrap(data);
	}

	public static String toJson(String name, int version, boolean persistent, ConcurrentLinkedQueue<ISharedObjectEvent> events) {
		JsonObject data = new JsonObject();
		data.addProperty("type", "sharedobject");
		data.addProperty("name", name);
		data.addProperty("version", version);
		data.addProperty("persistent", persistent);
		JsonArray list = new JsonArray();
		for (ISharedObjectEvent event : events) {
			JsonObject item = new JsonObject();
			// String.valueOf gives the type's text, or "null" instead of an exception when the
			// type is missing.
			item.addProperty("type", String.valueOf(event.getType()));
			item.addProperty("key", event.getKey());
			// toJsonTree walks the value whatever its class, and a null value becomes JSON null.
			item.add("value", gson.toJsonTree(event.getValue()));
			list.add(item);
		}
		data.add("events", list);
		return wrap(data);
	}

	/**
	 * For example, a status becomes {"data":{"type":"status","channel":...}}.
	 */
	private static String wrap(JsonObject data) {
		JsonObject message = new JsonObject();
		message.add("data", data);
		return message.toString();
	}

	/**
	 * @return a Map for an object, a List for an array, a Boolean, Double or String for a value,
	 *         and null for JSON null
	 */
	public static Object get(JsonElement element) {
		// A missing element and JSON null both give null.
		if (element == null || element.isJsonNull()) {
			return null;
		}
		if (element.isJsonObject()) {
			// LinkedHashMap keeps the members in the order the JSON object has them.
			Map<String, Object> map = new LinkedHashMap<>();
			element.getAsJsonObject().entrySet().forEach(entry -> map.put(entry.getKey(), get(entry.getValue())));
			return map;
		}
		if (element.isJsonArray()) {
			List<Object> list = new ArrayList<>();
			element.getAsJsonArray().forEach(item -> list.add(get(item)));
			return list;
		}
		JsonPrimitive value = element.getAsJsonPrimitive();
		if (value.isBoolean()) {
			return value.getAsBoolean();
		}
		if (value.isNumber()) {
			// Every number comes back as a Double, so 3 becomes 3.0.
			return value.getAsDouble();
		}
		return value.getAsString();
	}

}
