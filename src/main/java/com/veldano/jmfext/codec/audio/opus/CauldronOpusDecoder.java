package com.veldano.jmfext.codec.audio.opus;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.ResourceUnavailableException;
import javax.media.format.AudioFormat;

import org.jitsi.impl.neomedia.codec.AbstractCodec2;
import org.jitsi.impl.neomedia.codec.audio.opus.Opus;

/**
 * Decodes the Opus RTP payload of one packet into 48 kHz, 16-bit, stereo, signed little-endian
 * PCM. The native part is libjitsi's Opus library.
 */
public class CauldronOpusDecoder extends AbstractCodec2 {

    private static final AudioFormat PCM_FORMAT = new AudioFormat(AudioFormat.LINEAR, 48000d, 16, 2,
            AudioFormat.LITTLE_ENDIAN, AudioFormat.SIGNED, Format.NOT_SPECIFIED, Format.NOT_SPECIFIED, Format.byteArray);

    /**
     * The longest Opus packet lasts 120 ms, 5760 samples per channel.
     */
    private static final int MAX_FRAME_SIZE = 5760;

    private long decoder;

    public CauldronOpusDecoder() {
        super("Opus Decoder", AudioFormat.class, new AudioFormat[] { PCM_FORMAT });
        inputFormats = new AudioFormat[] { new AudioFormat("opus/rtp", 48000d, Format.NOT_SPECIFIED, 2) };
    }

    @Override
    protected void doOpen() throws ResourceUnavailableException {
        decoder = Opus.decoder_create(48000, 2);
        if (decoder == 0) {
            throw new ResourceUnavailableException("opus decoder_create");
        }
    }

    @Override
    protected synchronized void doClose() {
        if (decoder != 0) {
            Opus.decoder_destroy(decoder);
            decoder = 0;
        }
    }

    @Override
    public synchronized int doProcess(Buffer inBuffer, Buffer outBuffer) {
        byte[] out = validateByteArraySize(outBuffer, MAX_FRAME_SIZE * 4, false);
        // a packet still in hand when the stream closes finds the decoder gone
        int samples = decoder == 0 ? 0 : Opus.decode(decoder, (byte[]) inBuffer.getData(), inBuffer.getOffset(), inBuffer.getLength(), out, 0, MAX_FRAME_SIZE, 0);
        if (samples <= 0) {
            outBuffer.setDiscard(true);
            return BUFFER_PROCESSED_FAILED;
        }
        updateOutput(outBuffer, PCM_FORMAT, samples * 4, 0);
        outBuffer.setDuration(samples * 1000000000L / 48000L);
        return BUFFER_PROCESSED_OK;
    }

}
