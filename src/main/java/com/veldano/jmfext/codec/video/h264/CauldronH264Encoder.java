/*
 * Turns each planar YUV 4:2:0 input buffer into a jcodec Picture, encodes it as one H.264 frame
 * and copies the encoded bytes into the output buffer. The output format carries the input frame
 * size, and the input timestamp is passed through. doOpen creates the encoder only when the input
 * format has a size, and doClose drops it.
 */
package com.veldano.jmfext.codec.video.h264;

import java.awt.Dimension;
import java.nio.ByteBuffer;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.ResourceUnavailableException;
import javax.media.format.VideoFormat;
import javax.media.format.YUVFormat;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jitsi.impl.neomedia.codec.AbstractCodec2;

/**
 * Encodes planar YUV 4:2:0 frames into H.264 access units in Annex B form. The native part is
 * jcodec's H.264 encoder.
 */
public class CauldronH264Encoder extends AbstractCodec2 {

    private static final VideoFormat H264_FORMAT = new VideoFormat("h264");

    private H264Encoder encoder;

    private String packetizationMode = "0";

    public CauldronH264Encoder() {
        super("H264 Encoder", VideoFormat.class, new VideoFormat[] { H264_FORMAT });
        inputFormats = new VideoFormat[] { new YUVFormat(YUVFormat.YUV_420) };
    }

    public void setPacketizationMode(String packetizationMode) {
        this.packetizationMode = packetizationMode;
    }

    @Override
    protected void doOpen() throws ResourceUnavailableException {
        // doProcess builds each Picture from this size, so opening without one is refused.
        if (inputFormat == null || ((VideoFormat) inputFormat).getSize() == null) {
            throw new ResourceUnavailableException("No input size");
        }
        encoder = H264Encoder.createH264Encoder();
    }

    @Override
    protected void doClose() {
        encoder = null;
    }

    @Override
    public int doProcess(Buffer inBuffer, Buffer outBuffer) {
        Dimension size = ((VideoFormat) inputFormat).getSize();
        Picture picture = Picture.create(size.width, size.height, ColorSpace.YUV420J);
        byte[] in = (byte[]) inBuffer.getData();
        int offset = inBuffer.getOffset();
        // Reads the Y, U and V planes back to back from the input offset. At 640x480 that is
        // 307200 + 76800 + 76800 = 460800 bytes, so the input must hold at least a whole frame.
        for (int plane = 0; plane < 3; plane++) {
            byte[] data = picture.getPlaneData(plane);
            for (int i = 0; i < data.length; i++) {
                // jcodec keeps samples as signed values around zero
                data[i] = (byte) ((in[offset++] & 0xFF) - 128);
            }
        }
        // A new output buffer is allocated for each frame, sized by the encoder's own estimate for
        // this picture.
        ByteBuffer out = ByteBuffer.allocate(encoder.estimateBufferSize(picture));
        ByteBuffer frame = encoder.encodeFrame(picture, out).getData();
        // Copies only the bytes remaining in the returned buffer, which are the encoded frame.
        byte[] data = new byte[frame.remaining()];
        frame.get(data);
        outBuffer.setData(data);
        updateOutput(outBuffer, new VideoFormat("h264", size, Format.NOT_SPECIFIED, Format.byteArray, Format.NOT_SPECIFIED), data.length, 0);
        outBuffer.setTimeStamp(inBuffer.getTimeStamp());
        return BUFFER_PROCESSED_OK;
    }

    @Override
    public String toString() {
        return "CauldronH264Encoder [packetizationMode=" + packetizationMode + "]";
    }

}
