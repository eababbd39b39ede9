package com.veldano.server.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.io.amf.Output;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.Notify;
import org.junit.jupiter.api.Test;

public class VeldaNoIOTest {

	@Test
	public void parsesMetaDataThatRed5Encoded() {
		// as Red5 stores a publisher's onMetaData: the action, then the parameters as an AMF0 map
		Map<Object, Object> params = new HashMap<>();
		params.put("videoBR", 256.0);
		params.put("audioBR", "128");
		IoBuffer buf = IoBuffer.allocate(64);
		buf.setAutoExpand(true);
		Output out = new Output(buf);
		out.writeString("onMetaData");
		out.writeMap(params);
		buf.flip();
		Map<String, Object> meta = VeldaNoIO.parseMetaData(new Notify(buf, "onMetaData"));
		assertEquals(256.0, meta.get("videoBR"));
		assertEquals("128", meta.get("audioBR"));
		assertEquals(2, meta.size());
		// a second reader gets the same
		assertEquals(meta, VeldaNoIO.parseMetaData(new Notify(buf, "onMetaData")));
	}

	@Test
	public void rebuildsMetaDataWithStreamingMode() {
		// MuxMaster starts from a stream that may have no metadata yet
		Map<String, Object> meta = VeldaNoIO.parseMetaData(null);
		meta.put("streamingMode", "Video/Audio");
		Notify notify = VeldaNoIO.createNotify("onMetaData", meta);
		assertEquals("onMetaData", notify.getAction());
		assertEquals(Notify.TYPE_STREAM_METADATA, notify.getHeader().getDataType());
		assertEquals(meta, VeldaNoIO.parseMetaData(notify));
	}

	@Test
	public void copyHasItsOwnBuffer() throws Exception {
		AudioData audio = new AudioData(IoBuffer.wrap(new byte[] { (byte) 0xaf, 1, 2, 3 }));
		audio.setTimestamp(40);
		AudioData copy = (AudioData) VeldaNoIO.copy(audio);
		// FlashToRTCTransformerStream reads the copy's header bytes
		assertEquals((byte) 0xaf, copy.getData().get());
		assertEquals(0, audio.getData().position());
		assertEquals(40, copy.getTimestamp());
	}

}
