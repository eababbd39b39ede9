/*
 * Sends one JSON metadata object, in its string form, over the signal channel of each subscriber
 * of the owner stream, with the thread renamed for the stream while it runs.
 */
package com.veldano.webrtc.stream;

import com.google.gson.JsonObject;
import com.veldano.webrtc.RTCConnection;

import java.util.Iterator;

class MetaDataPusher implements Runnable {

	final JsonObject metaData;
	
	final FlashToRTCTransformerStream stream;
	
	MetaDataPusher(FlashToRTCTransformerStream owner, JsonObject meta) {
		stream = owner;
		metaData = meta;
	}
	
	@Override
	public void run() {
		String currentThreadName = Thread.currentThread().getName();
		Thread.currentThread().setName(String.format("MetaPusher@%s", stream.streamName));
		Iterator<RTCBroadcastStream> subscribers = stream.subscribers.iterator();
		RTCBroadcastStream subscriberStream; 
		RTCConnection connection;
		while (subscribers.hasNext()) {
			subscriberStream = subscribers.next();
			connection = subscriberStream.conn;
			// Subscribers without a connection, or whose connection has no signal channel, are
			// skipped.
			if (connection != null) {
				if (connection.hasSignalChannel()) {
					connection.writeMessage(metaData.toString());
				}
			}
		}
		Thread.currentThread().setName(currentThreadName);
	}
	
}
