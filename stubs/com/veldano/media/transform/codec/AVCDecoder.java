/*
 * Stand-in for the native H.264 decoder, which cannot be had: it hands on to jcodec's H.264
 * decoder. Handles stand for open decoders, as the native ones did.
 */
package com.veldano.media.transform.codec;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;

public class AVCDecoder {

    private static final AtomicLong HANDLES = new AtomicLong();

    private static final Map<Long, H264Decoder> DECODERS = new ConcurrentHashMap<>();

    /**
     * Planar YUV 4:2:0, the only pixel format given out.
     */
    private static final int PIX_FMT_YUV420P = 0;

    public long open() {
        long handle = HANDLES.incrementAndGet();
        DECODERS.put(handle, new H264Decoder());
        return handle;
    }

    /**
     * Decodes Annex B data into a planar YUV 4:2:0 picture. The size is given out as soon as a
     * sequence parameter set is seen, also when no picture is decoded.
     *
     * @param finfo [0] is 1 when a picture is given out; [1..2] width, [3..4] height (big-endian),
     *            [5] pixel format
     * @return the picture size, 0 if no picture was decoded, or minus the needed size when
     *         pictureOut is too small
     */
    public int decode(byte[] annexB, byte[] finfo, byte[] pictureOut, long handle) {
        H264Decoder decoder = DECODERS.get(handle);
        if (decoder == null) {
            return 0;
        }
        Size size = null;
        int codedSize = 0;
        ByteBuffer data = ByteBuffer.wrap(annexB);
        ByteBuffer nal;
        while ((nal = H264Utils.nextNALUnit(data)) != null) {
            if ((nal.get() & 0x1F) == 7) {
                SeqParameterSet sps = SeqParameterSet.read(nal);
                size = H264Utils.getPicSize(sps);
                codedSize = (sps.picWidthInMbsMinus1 + 1) * (sps.picHeightInMapUnitsMinus1 + 1) * 512;
            }
        }
        Picture picture = null;
        try {
            picture = decoder.decodeFrame(ByteBuffer.wrap(annexB), new byte[3][Math.max(codedSize, pictureOut.length)]);
        } catch (RuntimeException e) {
            picture = null;
        }
        if (picture != null) {
            picture = picture.cropped();
            size = picture.getSize();
        }
        if (size == null) {
            return 0;
        }
        finfo[1] = (byte) (size.getWidth() >> 8);
        finfo[2] = (byte) size.getWidth();
        finfo[3] = (byte) (size.getHeight() >> 8);
        finfo[4] = (byte) size.getHeight();
        finfo[5] = PIX_FMT_YUV420P;
        int needed = size.getWidth() * size.getHeight() * 3 / 2;
        if (pictureOut.length < needed) {
            return -needed;
        }
        if (picture == null) {
            return 0;
        }
        int offset = 0;
        for (int plane = 0; plane < 3; plane++) {
            byte[] samples = picture.getPlaneData(plane);
            int length = picture.getPlaneWidth(plane) * picture.getPlaneHeight(plane);
            for (int i = 0; i < length; i++) {
                // jcodec keeps samples as signed values around zero
                pictureOut[offset++] = (byte) (samples[i] + 128);
            }
        }
        finfo[0] = 1;
        return needed;
    }

    public void close(long handle) {
        DECODERS.remove(handle);
    }

}
