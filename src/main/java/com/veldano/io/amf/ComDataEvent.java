/*
 * Wraps one StreamData frame as a STREAM_DATA event with no source listener, so the frame can be
 * dispatched to event listeners and read back through getObject.
 */
package com.veldano.io.amf;

import com.veldano.io.amf.classes.StreamData;

import org.red5.server.api.event.IEvent;
import org.red5.server.api.event.IEventListener;

/**
 * An event that carries one StreamData frame.
 */
public class ComDataEvent implements IEvent {

	private final StreamData data;

	public ComDataEvent(StreamData data) {
		this.data = data;
	}

	@Override
	public Type getType() {
		return Type.STREAM_DATA;
	}

	@Override
	public Object getObject() {
		return data;
	}

	@Override
	public boolean hasSource() {
		return false;
	}

	@Override
	public IEventListener getSource() {
		return null;
	}

}
