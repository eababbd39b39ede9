package com.veldano.webrtc.codec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldano.jmfext.renderer.rtmp.RTMPVideoRenderer;
import com.veldano.override.ProStream;
import com.veldano.webrtc.model.MediaSample;
import com.veldano.webrtc.stream.MuxMaster;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.media.Buffer;

import org.jitsi.utils.MediaType;
import org.junit.jupiter.api.Test;
import org.red5.server.api.stream.IStreamPacket;
import org.red5.server.net.rtmp.event.VideoData;

/**
 * H.264 round trip: the FLV tags of a real stream are split into RTP payloads (single NAL units
 * and FU-A fragments) by the pass-through decoder, and the RTMP video renderer joins them back
 * into the same FLV AVC tags.
 */
public class H264PassThruVideoDecoderTest {

    private final List<IStreamPacket> packets = new ArrayList<>();

    private final RTMPVideoRenderer renderer = RTMPVideoRenderer.build(new MuxMaster(new ProStream()) {
        @Override
        public int addPacket(IStreamPacket packet) {
            packets.add(packet);
            return 1;
        }
    });

    private final H264PassThruVideoDecoder decoder = new H264PassThruVideoDecoder();

    private List<MediaSample> split(byte[] tag, long time) {
        return decoder.addData(MediaSample.build(time, tag, MediaType.VIDEO, tag[1] == 0), true);
    }

    @Test
    public void tagsSurviveFragmentationAndRendering() throws Exception {
        int mtu = H264PassThruVideoDecoder.AdjustedMTUSize;
        H264PassThruVideoDecoder.AdjustedMTUSize = 20;
        List<byte[]> tags = FlvTags.read("avc.flv", 9);
        // the end of sequence tag carries no NAL unit
        tags.removeIf(tag -> tag[1] == 2);
        int payloads = 0;
        try {
            for (int i = 0; i < tags.size(); i++) {
                byte[] tag = tags.get(i);
                for (MediaSample sample : split(tag, i * 100)) {
                    Buffer buffer = sample.toBuffer(false);
                    renderer.process(buffer);
                    payloads++;
                }
            }
        } finally {
            H264PassThruVideoDecoder.AdjustedMTUSize = mtu;
        }
        // SPS, PPS, the IDR unit in two fragments, two P units
        assertEquals(6, payloads);
        assertEquals(tags.size(), packets.size());
        for (int i = 0; i < tags.size(); i++) {
            byte[] tag = tags.get(i);
            byte[] rendered = new byte[((VideoData) packets.get(i)).getData().remaining()];
            ((VideoData) packets.get(i)).getData().get(rendered);
            assertEquals(Math.max(0, i - 1) * 100, packets.get(i).getTimestamp());
            if (i == 1) {
                // the key frame loses its SEI unit: its IDR unit ends both tags
                assertEquals(0x17, rendered[0]);
                assertEquals(5 + 32, rendered.length);
                assertArrayEquals(Arrays.copyOfRange(tag, tag.length - 32, tag.length), Arrays.copyOfRange(rendered, 5, rendered.length));
            } else {
                assertArrayEquals(tag, rendered);
            }
        }
    }

    /**
     * Rendering starts at a key frame with its parameter sets (here from a STAP-A packet), and a
     * fragmented unit whose first fragment was lost is not sent; a key frame after delta frames
     * gets the parameter sets again.
     */
    @Test
    public void renderingWaitsForWholeKeyFrame() throws Exception {
        int mtu = H264PassThruVideoDecoder.AdjustedMTUSize;
        H264PassThruVideoDecoder.AdjustedMTUSize = 20;
        List<byte[]> tags = FlvTags.read("avc.flv", 9);
        try {
            // the parameter sets come in one STAP-A packet
            List<MediaSample> config = split(tags.get(0), 0);
            byte[] sps = config.get(0).bufferAsBytes(), pps = config.get(1).bufferAsBytes();
            Buffer stapA = new Buffer();
            stapA.setData(ByteBuffer.allocate(5 + sps.length + pps.length).put((byte) 0x78).putShort((short) sps.length).put(sps)
                    .putShort((short) pps.length).put(pps).array());
            stapA.setLength(5 + sps.length + pps.length);
            renderer.process(stapA);
            renderer.process(split(tags.get(2), 100).get(0).toBuffer(false));
            List<MediaSample> keyFrame = split(tags.get(1), 200);
            renderer.process(keyFrame.get(3).toBuffer(false));
            assertEquals(0, packets.size());
            renderer.process(split(tags.get(3), 300).get(0).toBuffer(false));
            List<MediaSample> again = split(tags.get(1), 400);
            // SPS and PPS copies, then the two fragments; the copies are left out here
            assertEquals(4, again.size());
            for (MediaSample sample : again.subList(2, 4)) {
                renderer.process(sample.toBuffer(false));
            }
        } finally {
            H264PassThruVideoDecoder.AdjustedMTUSize = mtu;
        }
        assertEquals(2, packets.size());
        byte[] header = new byte[tags.get(0).length];
        packets.get(0).getData().get(header);
        assertArrayEquals(tags.get(0), header);
        assertEquals(0x17, packets.get(1).getData().get(0));
        assertEquals(0, packets.get(1).getTimestamp());
    }

}
