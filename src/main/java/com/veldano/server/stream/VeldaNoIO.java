package com.veldano.server.stream;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.io.amf.Input;
import org.red5.io.amf.Output;
import org.red5.io.object.Deserializer;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.event.Notify;
import org.red5.server.net.rtmp.message.Header;
import org.red5.server.stream.IStreamData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and builds stream events: metadata, notifications and copies of media packets.
 */
public class VeldaNoIO {

	private static Logger log = LoggerFactory.getLogger(VeldaNoIO.class);

	public static void error(String message) {
		log.error(message);
	}

	/**
	 * Reads the parameters of a metadata notification: an AMF0 action name followed by its
	 * parameters.
	 *
	 * @return the parameters by name; empty when there are none
	 */
	public static Map<String, Object> parseMetaData(Notify notify) {
		Map<String, Object> metaData = new HashMap<>();
		if (notify != null && notify.getData() != null) {
			IoBuffer data = notify.getData().duplicate();
			data.rewind();
			Input input = new Input(data);
			// the action name
			Deserializer.deserialize(input, Object.class);
			if (data.hasRemaining()) {
				Object params = Deserializer.deserialize(input, Object.class);
				if (params instanceof Map) {
					((Map<?, ?>) params).forEach((key, value) -> metaData.put(String.valueOf(key), value));
				}
			}
		}
		return metaData;
	}

	/**
	 * Builds a stream metadata notification carrying the parameters.
	 */
	public static Notify createNotify(String action, Map<String, Object> params) {
		IoBuffer data = IoBuffer.allocate(256);
		data.setAutoExpand(true);
		Output output = new Output(data);
		output.writeString(action);
		output.writeMap(new HashMap<Object, Object>(params));
		data.flip();
		Notify notify = new Notify(data, action);
		notify.setHeader(new Header());
		notify.getHeader().setDataType(Notify.TYPE_STREAM_METADATA);
		return notify;
	}

	/**
	 * @return a copy of a media or data packet, with its own buffer; any other event itself
	 */
	public static IRTMPEvent copy(IRTMPEvent event) throws IOException, ClassNotFoundException {
		if (event instanceof IStreamData) {
			return (IRTMPEvent) ((IStreamData<?>) event).duplicate();
		}
		return event;
	}

}
