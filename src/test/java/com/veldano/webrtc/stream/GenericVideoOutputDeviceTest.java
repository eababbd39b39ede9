package com.veldano.webrtc.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldano.jmfext.media.protocol.rtp.VP8MediaDevice;
import com.veldano.jmfext.util.BufferUtil;
import com.veldano.jmfext.util.MediaExecutor;
import com.veldano.webrtc.codec.AVCifCauldron;
import com.veldano.webrtc.codec.FlvTags;
import com.veldano.webrtc.model.MediaSample;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.media.Buffer;

import org.jitsi.impl.neomedia.codec.video.vp8.DePacketizer.VP8PayloadDescriptor;
import org.jitsi.service.libjitsi.LibJitsi;
import org.jitsi.utils.MediaType;
import org.junit.jupiter.api.Test;

/**
 * The VP8 output of a side stream: the H.264 of an RTMP publish (a 64x48 stream) comes out as a
 * VP8 key frame of the same size.
 */
public class GenericVideoOutputDeviceTest {

	@Test
	public void h264IsTranscodedToVP8() throws Exception {
		LibJitsi.start();
		MediaExecutor.start();
		List<Buffer> packets = new CopyOnWriteArrayList<>();
		GenericVideoOutputDevice output = new GenericVideoOutputDevice(new IBufferHandler() {
			@Override
			public void audioBufferReceived(Buffer audioBuffer) {
			}

			@Override
			public void videoBufferReceived(Buffer videoBuffer) {
				packets.add(videoBuffer);
			}
		});
		output.setDecoder(new AVCifCauldron());
		long time = 0;
		// samples as the transformer stream makes them from FLV video tags
		for (byte[] tag : FlvTags.read("avc.flv", 9)) {
			MediaSample sample = MediaSample.build(time += 40, tag, MediaType.VIDEO, tag[1] == 0);
			if (tag[0] == 0x17) {
				sample.setFlags(16);
			}
			output.process(sample);
		}
		for (int i = 0; i < 50 && packets.stream().noneMatch(BufferUtil::isLastPacket); i++) {
			Thread.sleep(100);
		}
		((VP8MediaDevice) output.getDevice()).destroy();
		output.close();
		assertTrue(!packets.isEmpty() && BufferUtil.isCriticalFrame(packets.get(0)));
		byte[] data = (byte[]) packets.get(0).getData();
		int frame = packets.get(0).getOffset() + VP8PayloadDescriptor.getSize(data, packets.get(0).getOffset(), packets.get(0).getLength());
		// key frame header: 3 bytes of frame tag, the start code, then 14-bit width and height
		assertEquals(0x2a019d, (data[frame + 3] & 0xFF) | (data[frame + 4] & 0xFF) << 8 | (data[frame + 5] & 0xFF) << 16);
		assertEquals(64, (data[frame + 6] & 0xFF | (data[frame + 7] & 0xFF) << 8) & 0x3FFF);
		assertEquals(48, (data[frame + 8] & 0xFF | (data[frame + 9] & 0xFF) << 8) & 0x3FFF);
	}

}
