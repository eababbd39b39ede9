package com.veldano.jmfext.codec.audio.opus;

import com.veldano.jmfext.util.BufferUtil;
import com.veldano.webrtc.stream.IBufferHandler;

import java.util.Arrays;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.ResourceUnavailableException;
import javax.media.format.AudioFormat;

import org.jitsi.impl.neomedia.codec.AbstractCodec2;
import org.jitsi.impl.neomedia.codec.audio.opus.Opus;

/**
 * Encodes 48 kHz, 16-bit, stereo, signed little-endian PCM into 20 ms Opus frames, and hands each
 * frame to the buffer handler. The native part is libjitsi's Opus library.
 */
public class CauldronOpusEncoder extends AbstractCodec2 {

    private static final AudioFormat OPUS_FORMAT = new AudioFormat("opus/rtp", 48000d, 16, 2);

    /**
     * 20 ms at 48 kHz: 960 samples per channel, 3840 bytes.
     */
    private static final int FRAME_SAMPLES = 960;

    private static final int FRAME_BYTES = FRAME_SAMPLES * 4;

    private long encoder;

    private IBufferHandler bufferHandler;

    /**
     * PCM not yet making up a whole frame.
     */
    private byte[] pending = new byte[0];

    private int sequenceNumber;

    private long rtpTimeStamp;

    public CauldronOpusEncoder() {
        super("Opus Encoder", AudioFormat.class, new AudioFormat[] { OPUS_FORMAT });
        inputFormats = new AudioFormat[] { new AudioFormat(AudioFormat.LINEAR, 48000d, 16, 2,
                AudioFormat.LITTLE_ENDIAN, AudioFormat.SIGNED, Format.NOT_SPECIFIED, Format.NOT_SPECIFIED, Format.byteArray) };
    }

    public void setBufferHandler(IBufferHandler bufferHandler) {
        this.bufferHandler = bufferHandler;
    }

    @Override
    public Format getOutputFormat() {
        return super.getOutputFormat();
    }

    @Override
    protected void doOpen() throws ResourceUnavailableException {
        encoder = Opus.encoder_create(48000, 2);
        if (encoder == 0) {
            throw new ResourceUnavailableException("opus encoder_create");
        }
    }

    @Override
    protected void doClose() {
        if (encoder != 0) {
            Opus.encoder_destroy(encoder);
            encoder = 0;
        }
    }

    /**
     * Encodes every whole frame of the pending and given PCM. Each frame is stamped with the
     * time of its first sample and goes to the buffer handler; the output buffer gets the last one.
     */
    @Override
    public int doProcess(Buffer inBuffer, Buffer outBuffer) {
        int pendingBytes = pending.length;
        byte[] pcm = Arrays.copyOf(pending, pendingBytes + inBuffer.getLength());
        System.arraycopy(inBuffer.getData(), inBuffer.getOffset(), pcm, pendingBytes, inBuffer.getLength());
        // The pending bytes came before the given ones.
        long milliseconds = BufferUtil.getMilliseconds(inBuffer) - pendingBytes / 192;
        int offset = 0;
        Buffer frame = null;
        for (; pcm.length - offset >= FRAME_BYTES; offset += FRAME_BYTES) {
            byte[] out = new byte[Opus.MAX_PACKET];
            int length = Opus.encode(encoder, pcm, offset, FRAME_SAMPLES, out, 0, out.length);
            if (length <= 0) {
                continue;
            }
            frame = new Buffer();
            frame.setData(Arrays.copyOf(out, length));
            frame.setLength(length);
            frame.setFormat(OPUS_FORMAT);
            frame.setSequenceNumber(sequenceNumber++);
            BufferUtil.setMilliseconds(frame, milliseconds + offset / 192);
            frame.setTimeStamp(BufferUtil.getMilliseconds(frame));
            frame.setRtpTimeStamp(rtpTimeStamp);
            rtpTimeStamp += FRAME_SAMPLES;
            if (bufferHandler != null) {
                bufferHandler.audioBufferReceived(frame);
            }
        }
        pending = Arrays.copyOfRange(pcm, offset, pcm.length);
        inBuffer.setOffset(inBuffer.getOffset() + inBuffer.getLength());
        if (frame == null) {
            outBuffer.setDiscard(true);
            return OUTPUT_BUFFER_NOT_FILLED;
        }
        outBuffer.copy(frame);
        return BUFFER_PROCESSED_OK;
    }

}
