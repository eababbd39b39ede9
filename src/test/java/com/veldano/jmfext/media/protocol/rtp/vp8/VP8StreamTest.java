/*
 * Drives VP8Stream from a VP8MediaDevice made by device(), which starts LibJitsi and the executor
 * and collects every video buffer the stream hands its handler. The first test offers one picture
 * and rebuilds the frame from the payloads up to the one marked last; the second restarts a stream
 * stopped at once; the third expects no stream when no size is known.
 */
package com.veldano.jmfext.media.protocol.rtp.vp8;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldano.jmfext.media.protocol.rtp.VP8MediaDevice;
import com.veldano.jmfext.util.BufferUtil;
import com.veldano.jmfext.util.MediaExecutor;
import com.veldano.webrtc.model.MediaSample;
import com.veldano.webrtc.stream.IBufferHandler;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.format.YUVFormat;

import org.jitsi.impl.neomedia.codec.video.vp8.DePacketizer.VP8PayloadDescriptor;
import org.jitsi.impl.neomedia.format.ParameterizedVideoFormat;
import org.jitsi.service.libjitsi.LibJitsi;
import org.jitsi.utils.MediaType;
import org.junit.jupiter.api.Test;

/**
 * VP8 round trip through a VP8 device's stream: YUV pictures are encoded and packetized (RFC
 * 7741), and the payloads of the first frame join back into a VP8 key frame of the picture size.
 */
public class VP8StreamTest {

    @Test
    public void picturesComeOutAsPacketizedKeyFrame() throws Exception {
        List<Buffer> payloads = new CopyOnWriteArrayList<>();
        VP8MediaDevice device = device(payloads);
        VP8Stream stream = (VP8Stream) device.getDataSource().getStream();
        stream.start();
        assertTrue(stream.offer(MediaSample.build(40, picture(), MediaType.VIDEO)));
        // Waits up to 50 × 100 ms = 5 s for a buffer marked as the frame's last packet.
        for (int i = 0; i < 50 && payloads.stream().noneMatch(BufferUtil::isLastPacket); i++) {
            Thread.sleep(100);
        }
        stream.stop();
        device.destroy();
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        int packets = 0;
        for (Buffer payload : payloads) {
            byte[] data = (byte[]) payload.getData();
            // Each payload begins with a VP8 payload descriptor whose size is read from its own
            // bytes; only what follows it is appended to the frame.
            int descriptor = VP8PayloadDescriptor.getSize(data, payload.getOffset(), payload.getLength());
            // Only the first packet carries the start-of-frame bit; every packet is marked
            // critical and stamped 40 ms, the time the sample was offered with.
            assertEquals(packets == 0, VP8PayloadDescriptor.isStartOfFrame(data, payload.getOffset()));
            assertTrue(BufferUtil.isCriticalFrame(payload));
            assertEquals(40, BufferUtil.getMilliseconds(payload));
            frame.write(data, payload.getOffset() + descriptor, payload.getLength() - descriptor);
            packets++;
            if (BufferUtil.isLastPacket(payload)) {
                break;
            }
            // Every packet before the last holds exactly 1350 bytes of VP8 data, so the picture
            // must encode to more than that for packets > 1 below.
            assertEquals(1350 + descriptor, payload.getLength());
        }
        assertTrue(packets > 1);
        byte[] vp8 = frame.toByteArray();
        // key frame: frame type bit 0, start code, 14-bit width and height
        assertFalse((vp8[0] & 1) == 1);
        // Bytes 3 to 5 of a key frame hold the start code 9d 01 2a; width and height follow as
        // little-endian 16-bit fields whose top two bits are a scale, masked off by 0x3FFF.
        assertEquals(0x9d012a, (vp8[3] & 0xFF) << 16 | (vp8[4] & 0xFF) << 8 | (vp8[5] & 0xFF));
        assertEquals(320, (vp8[6] & 0xFF | vp8[7] << 8) & 0x3FFF);
        assertEquals(240, (vp8[8] & 0xFF | vp8[9] << 8) & 0x3FFF);
    }

    /**
     * A stop before the processing task has begun returns, and a started again stream encodes.
     */
    @Test
    public void stopAtOnceThenRestartEncodesAgain() throws Exception {
        List<Buffer> payloads = new CopyOnWriteArrayList<>();
        VP8MediaDevice device = device(payloads);
        VP8Stream stream = (VP8Stream) device.getDataSource().getStream();
        // The lambda runs on another thread and fails after 5 s, so a hanging stop fails the test
        // instead of blocking it.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
            stream.start();
            stream.stop();
        });
        stream.start();
        for (int i = 0; i < 50 && payloads.stream().noneMatch(BufferUtil::isLastPacket); i++) {
            // A new picture every 100 ms, stamped 40, 140, 240 and so on, until a last packet
            // appears or 50 rounds pass.
            stream.offer(MediaSample.build(40 + i * 100, picture(), MediaType.VIDEO));
            Thread.sleep(100);
        }
        stream.stop();
        device.destroy();
        assertTrue(payloads.stream().anyMatch(BufferUtil::isLastPacket));
    }

    @Test
    public void noStreamWithoutInputSize() {
        // Neither the YUV 4:2:0 input nor the VP8 output format carries a size here.
        assertNull(new DataSource(new YUVFormat(YUVFormat.YUV_420), new ParameterizedVideoFormat("VP8/rtp")).getStream());
    }

    static VP8MediaDevice device(List<Buffer> payloads) {
        LibJitsi.start();
        MediaExecutor.start();
        // 320 × 240 at 10 frames a second; picture() builds a buffer of exactly this size.
        VP8MediaDevice device = new VP8MediaDevice("test", new ParameterizedVideoFormat("VP8/rtp", new Dimension(320, 240),
                Format.NOT_SPECIFIED, Format.byteArray, 10f, null));
        ((VP8Stream) device.getDataSource().getStream()).setBufferHandler(new IBufferHandler() {
            @Override
            public void audioBufferReceived(Buffer audioBuffer) {
            }

            @Override
            public void videoBufferReceived(Buffer videoBuffer) {
                payloads.add(videoBuffer);
            }
        });
        return device;
    }

    /**
     * A detailed pattern, which makes a key frame larger than one packet.
     */
    static byte[] picture() {
        // A 76800-byte Y plane plus two 19200-byte chroma planes, 115200 bytes in the 4:2:0
        // layout; each byte is column XOR row of a 320-wide index.
        byte[] picture = new byte[320 * 240 * 3 / 2];
        for (int i = 0; i < picture.length; i++) {
            picture[i] = (byte) ((i % 320) ^ (i / 320));
        }
        return picture;
    }

}
