/*
 * Gathers RTP H.264 payloads into access units and writes them as FLV AVC packets. process closes
 * the current unit when the RTP timestamp changes, then hands the payload to depacketize.
 * depacketize splits STAP-A, joins FU-A fragments and passes single NAL units to addNalUnit.
 * addNalUnit keeps SPS and PPS aside and collects the other units. sendAccessUnit sends a new
 * sequence header at a key frame after the parameter sets change, then sends the frame with 4-byte
 * NAL lengths. Timestamps are in milliseconds from the first key frame. mute and flush reset the
 * gathering state under the same lock as process.
 */
package com.veldano.jmfext.renderer.rtmp;

import com.veldano.jmfext.util.BufferUtil;
import com.veldano.webrtc.stream.MuxMaster;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.Renderer;
import javax.media.format.VideoFormat;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.server.net.rtmp.event.VideoData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders publisher H.264 into the RTMP stream. Each buffer holds the payload of one RTP packet
 * (single NAL unit, STAP-A or FU-A, RFC 6184) and its RTP timestamp; an access unit ends at the
 * marker bit or when the timestamp changes. Access units go to the muxer as FLV AVC video, from the
 * first key frame on and after an AVC sequence header built from the last SPS and PPS.
 */
public class RTMPVideoRenderer implements Renderer {

    private static Logger log = LoggerFactory.getLogger(RTMPVideoRenderer.class);

    private final MuxMaster master;

    private Format inputFormat;

    /**
     * NAL units of the access unit being gathered, and the FU-A unit being joined.
     */
    private final List<byte[]> nalUnits = new ArrayList<>();

    /**
     * Null while no FU-A unit is being joined.
     */
    private ByteArrayOutputStream fragment;

    private byte[] sps, pps;

    /**
     * Set when an SPS or PPS differs from the last one, so that the next key frame is preceded by
     * a new sequence header.
     */
    private boolean configChanged;

    private boolean waitForKeyFrame = true;

    private boolean muted;

    /**
     * -1 stands for no access unit open and no key frame sent yet.
     */
    private long accessUnitTimeStamp = -1, firstTimeStamp = -1;

    private RTMPVideoRenderer(MuxMaster master) {
        this.master = master;
    }

    public static RTMPVideoRenderer build(MuxMaster master) {
        return new RTMPVideoRenderer(master);
    }

    @Override
    public Format[] getSupportedInputFormats() {
        return new Format[] { new VideoFormat("h264/rtp") };
    }

    @Override
    public Format setInputFormat(Format format) {
        inputFormat = format;
        return inputFormat;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
        flush();
    }

    @Override
    public synchronized int process(Buffer buffer) {
        if (muted) {
            return BUFFER_PROCESSED_OK;
        }
        try {
            // A new timestamp ends the previous unit even when its marker packet was lost.
            if (accessUnitTimeStamp != -1 && buffer.getRtpTimeStamp() != accessUnitTimeStamp) {
                sendAccessUnit();
            }
            accessUnitTimeStamp = buffer.getRtpTimeStamp();
            depacketize((byte[]) buffer.getData(), buffer.getOffset(), buffer.getLength());
            if (BufferUtil.isLastPacket(buffer)) {
                sendAccessUnit();
            }
        } catch (Exception e) {
            log.warn("Exception rendering video", e);
            flush();
            return BUFFER_PROCESSED_FAILED;
        }
        return BUFFER_PROCESSED_OK;
    }

    private void depacketize(byte[] data, int offset, int length) {
        int type = data[offset] & 0x1F;
        if (type == 24) {
            // STAP-A: after the one-byte header, each unit is a 16-bit size then the NAL; size
            // bytes 0x00 0x0A take 10 bytes and move on by 12.
            for (int i = offset + 1; i + 2 <= offset + length;) {
                int size = (data[i] & 0xFF) << 8 | (data[i + 1] & 0xFF);
                addNalUnit(Arrays.copyOfRange(data, i + 2, i + 2 + size));
                i += 2 + size;
            }
        } else if (type == 28) {
            // In the FU header, 0x80 marks the first fragment, 0x40 the last, and the low five
            // bits hold the type of the joined unit.
            int header = data[offset + 1];
            if ((header & 0x80) != 0) {
                fragment = new ByteArrayOutputStream();
                // Rebuilds the NAL header from the F and NRI bits of the FU indicator and the type
                // of the FU header: 0x7C with 0x85 gives 0x65.
                fragment.write((data[offset] & 0xE0) | (header & 0x1F));
            }
            // fragments whose start was lost are dropped
            if (fragment != null) {
                // Skips the FU indicator and FU header.
                fragment.write(data, offset + 2, length - 2);
                if ((header & 0x40) != 0) {
                    addNalUnit(fragment.toByteArray());
                    fragment = null;
                }
            }
        } else if (type > 0 && type < 24) {
            // Types 1 to 23 are single NAL units; other types such as 0 and 25 to 27 are ignored.
            addNalUnit(Arrays.copyOfRange(data, offset, offset + length));
        }
    }

    private void addNalUnit(byte[] nal) {
        int type = nal[0] & 0x1F;
        if (type == 7 || type == 8) {
            // Arrays.equals with a null array is false, so the first SPS or PPS always counts as a
            // change.
            if (!Arrays.equals(nal, type == 7 ? sps : pps)) {
                configChanged = true;
            }
            if (type == 7) {
                sps = nal;
            } else {
                pps = nal;
            }
        } else if (type != 9) {
            nalUnits.add(nal);
        }
    }

    private void sendAccessUnit() throws Exception {
        boolean keyFrame = false;
        // 5 bytes of FLV video header (frame and codec byte, packet type, 3-byte composition
        // time), plus a 4-byte length for each NAL.
        int size = 5;
        for (byte[] nal : nalUnits) {
            keyFrame |= (nal[0] & 0x1F) == 5;
            size += 4 + nal.length;
        }
        // Sending starts only at an IDR unit (type 5) once both SPS and PPS are known.
        if (keyFrame && sps != null && pps != null) {
            if (firstTimeStamp == -1) {
                firstTimeStamp = accessUnitTimeStamp;
            }
            if (configChanged) {
                configChanged = false;
                // Sequence header: 0x17 and 0 for key frame and AVC config, zero composition time,
                // version 1, profile and level from SPS bytes 1 to 3, 0xFF for 4-byte lengths and
                // 0xE1 for one SPS. The sizes add to 11+2+1+2 = 16.
                dispatch(IoBuffer.allocate(16 + sps.length + pps.length).put(new byte[] { 0x17, 0, 0, 0, 0, 1, sps[1], sps[2], sps[3], (byte) 0xFF, (byte) 0xE1 })
                        .putShort((short) sps.length).put(sps).put((byte) 1).putShort((short) pps.length).put(pps));
            }
            waitForKeyFrame = false;
        }
        if (!waitForKeyFrame && !nalUnits.isEmpty()) {
            // 0x17 marks a key frame and 0x27 an inter frame; packet type 1 carries NAL units.
            IoBuffer data = IoBuffer.allocate(size).put(new byte[] { (byte) (keyFrame ? 0x17 : 0x27), 1, 0, 0, 0 });
            for (byte[] nal : nalUnits) {
                data.putInt(nal.length).put(nal);
            }
            dispatch(data);
        }
        // Units gathered before the first usable key frame are discarded here too.
        nalUnits.clear();
        // Reset only after dispatch, which still reads the unit's timestamp.
        accessUnitTimeStamp = -1;
    }

    private void dispatch(IoBuffer data) throws Exception {
        VideoData video = new VideoData(data.flip());
        // RTP video runs at 90 kHz. The mask handles the 32-bit wrap: a first time of 4294967000
        // and a current time of 9000 give 9296/90 = 103 ms.
        video.setTimestamp((int) (((accessUnitTimeStamp - firstTimeStamp) & 0xFFFFFFFFL) / 90));
        master.addPacket(video);
    }

    /**
     * While muted, nothing is sent; afterwards sending starts again at a key frame.
     */
    public synchronized void mute(boolean shouldMute) {
        if (shouldMute && !muted) {
            // The muxer is told only on the change into muted.
            master.muteVideo();
        }
        muted = shouldMute;
        // Dropping the open unit makes sending resume at a key frame after unmuting.
        flush();
    }

    /**
     * Drops the access unit being gathered and waits for a key frame.
     */
    public synchronized void flush() {
        nalUnits.clear();
        fragment = null;
        accessUnitTimeStamp = -1;
        waitForKeyFrame = true;
    }

    @Override
    public String getName() {
        return "RTMPVideoRenderer";
    }

    @Override
    public void open() {
    }

    @Override
    public void close() {
        flush();
    }

    @Override
    public void reset() {
        flush();
    }

    @Override
    public Object[] getControls() {
        return new Object[0];
    }

    @Override
    public Object getControl(String controlType) {
        return null;
    }

}
