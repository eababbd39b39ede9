/*
 * Decodes AAC audio samples into PCM through a native AACDecoder handle, then passes each decoded
 * frame to AudioUtil.resampleToStereo. A critical sample is treated as decoder configuration: the
 * first one opens the decoder and sizes the PCM buffer, and later ones only log. Other samples are
 * decoded only once the decoder exists. The result replaces the sample's buffer, and the int
 * return reports the outcome. close, or finalization, releases the native handle.
 */
package com.veldano.webrtc.codec;

import com.veldano.media.transform.codec.AACDecoder;
import com.veldano.webrtc.model.MediaSample;
import com.veldano.webrtc.util.AudioUtil;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.slf4j.LoggerFactory;

public class AACifCauldron extends RTMPAudioDecoder {

    /**
     * Native handle from AACDecoder.open; -1 means opening failed.
     */
    private long decoderHandle;
    private AACDecoder decoder;

    private byte[] spareBuffer;
    private int bufferSize;
    private byte[] pcmBuffer;
    private int frameSize;
    /**
     * Channel value read from the configuration bytes; resampling uses it instead of the
     * configured channel count.
     */
    private int channelConfiguration;
    private byte[] resampleBuffer;

    public AACifCauldron() {
        super();
        log = LoggerFactory.getLogger(getClass());
        decoderHandle = 0;
        // Starting capacity before any configuration; the configuration sample replaces it with
        // 2048 bytes per configured channel.
        bufferSize = 2048 * 2;
        pcmBuffer = new byte[bufferSize];
    }

    public AACifCauldron(int sampleRate, int channels) {
        super(sampleRate, channels);
        log = LoggerFactory.getLogger(getClass());
        decoderHandle = 0;
        bufferSize = 2048 * 2;
        pcmBuffer = new byte[bufferSize];
    }

    public AACifCauldron(int sampleRate, int channels, int bitsPerSample, boolean signed) {
        super(sampleRate, channels);
        log = LoggerFactory.getLogger(getClass());
        decoderHandle = 0;
        bufferSize = 2048 * 2;
        pcmBuffer = new byte[bufferSize];
    }

    /** {@inheritDoc} */
    @Override
    public int decode(MediaSample audioSample) {
        byte[] byteBuffer = (byte[]) audioSample.getBuffer();
        // Samples shorter than two bytes are ignored with result 0, and their buffer is left as it
        // is.
        if (byteBuffer == null || byteBuffer.length < 2) {
            return 0;
        }
        // The first two bytes of the sample are dropped; the rest is either configuration or
        // encoded audio.
        ByteBuffer input = ByteBuffer.wrap(Arrays.copyOfRange(byteBuffer, 2, byteBuffer.length));
        byte[] finfo =  new byte[7];
        if (audioSample.isCritical()) {
            if (decoder == null) {
                // The configuration frame is parsed for information and used to open the decoder.
                byte[] configuration = new byte[input.remaining()];
                input.get(configuration);
                // Expects at least two configuration bytes; bits 3 to 6 of the second byte give
                // the channel value, e.g. 0x10 gives (0x10 >> 3) & 0x0F = 2.
                channelConfiguration = (configuration[1] >> 3) & 0x0F;

                bufferSize = 2048 * channels;
                resizeBuffer();
                log.info("create decoder channels: {} configured channels: {} rate {}", channelConfiguration, channels, sampleRate);
                decoder = new AACDecoder();
                decoderHandle = decoder.open(configuration);
                // If the handle isn't valid, don't signal as decoded.
                if (decoderHandle == -1) {
                    // Signal that nothing was returned; the next configuration frame opens anew.
                    decoder = null;
                    audioSample.setBuffer(AudioDecoder.EMPTY_BYTE_ARRAY);
                    // Result 1 marks a failed open; decoder stays null, so the next critical
                    // sample tries again.
                    return 1;
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("Sample channels: {} configured channels: {} rate {}", channelConfiguration, channels, sampleRate);
            }
        } else if (decoder != null && !audioSample.isCritical()) {
            byte[] sourceBuffer = new byte[input.remaining()];
            input.get(sourceBuffer);
            int decodeResult = decoder.decode(sourceBuffer, finfo, pcmBuffer, decoderHandle);
            // A result below -1 is the negated buffer size the decoder needs, e.g. -8192 resizes
            // pcmBuffer to 8192 bytes; this sample is not retried and returns 4 with no audio.
            if (decodeResult < -1) {
                bufferSize = -1 * decodeResult;
                resizeBuffer();
                audioSample.setBuffer(AudioDecoder.EMPTY_BYTE_ARRAY);
                return 4;
            }
            // finfo[0] == 1 signals a decoded frame; bytes 1 to 4 hold the big-endian sample count
            // per channel.
            if (finfo[0] == 1) {
                frameSize = ((finfo[1] & 0xFF) << 24 | (finfo[2] & 0xFF) << 16 | (finfo[3] & 0xFF) << 8 | (finfo[4] & 0xFF)); // Actual frame size (number of sample (1 channel))
                // Two bytes per sample per channel, e.g. 1024 samples with 2 channels gives 4096
                // bytes; the array is reused while that length holds.
                if (resampleBuffer == null || resampleBuffer.length != (frameSize * 2 * channels)) {
                    resampleBuffer = new byte[(frameSize * 2 * channels)];
                }
                System.arraycopy(pcmBuffer, 0, resampleBuffer, 0, resampleBuffer.length);
                audioSample.setBuffer(AudioUtil.resampleToStereo(resampleBuffer, channelConfiguration, sampleRate, false));
                return 0;
            }
        }
        audioSample.setBuffer(AudioDecoder.EMPTY_BYTE_ARRAY);
        // Reached when a configuration sample was handled (0) or when a non-critical sample
        // produced no frame (4).
        return audioSample.isCritical() ? 0 : 4;
    }

    private void resizeBuffer() {
        pcmBuffer = new byte[bufferSize];
    }

    public void swap(byte[] bytes) {
        // Swaps each byte pair in place, flipping the byte order of 16-bit values; expects an even
        // length.
        for (int i = 0; i < bytes.length; i += 2) {
            byte b = bytes[i + 1];
            bytes[i + 1] = bytes[i + 0];
            bytes[i] = b;
        }
    }

    public void test() {

    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if (decoder != null) {
                decoder.close(decoderHandle);
                decoder = null;
            }
        } finally {
            super.finalize();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void close() {
        if (decoder != null) {
            // Nulling the decoder makes later close or finalize calls do nothing.
            decoder.close(decoderHandle);
            decoder = null;
        }
    }

}
