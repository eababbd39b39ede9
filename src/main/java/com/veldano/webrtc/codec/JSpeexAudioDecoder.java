/*
 * Decodes Speex audio packets, each carried after a one-byte flag prefix, into 16-bit PCM and
 * replaces the sample's buffer with stereo data. A SpeexDecoder exists only when one of the sized
 * constructors runs; with the no-argument constructor, decode returns 0 for every sample. Each
 * successful decode adds its length in seconds to a running duration that toString reports.
 */
package com.veldano.webrtc.codec;

import com.veldano.webrtc.model.MediaSample;
import com.veldano.webrtc.util.AudioUtil;

import java.io.StreamCorruptedException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xiph.speex.SpeexDecoder;

public class JSpeexAudioDecoder extends RTMPAudioDecoder {

    private Logger logger = LoggerFactory.getLogger(JSpeexAudioDecoder.class);

    /**
     * Decoder descriptor
     */
    private SpeexDecoder speexDecoder;

    // audio duration
    private double durationSeconds;

    // timestamp of the first sample
    private long startTime = -1;

    /**
     * Create decoder instance.
     */
    public JSpeexAudioDecoder() {

    }

    public JSpeexAudioDecoder(int sampleRate, int channels) {
        super(sampleRate, channels);
        speexDecoder = new SpeexDecoder();
        // A failed init is only logged; the decoder object stays in place and is still used by
        // decode.
        if (!speexDecoder.init(1, sampleRate, channels, false)) {
            logger.warn("Decoder init failed");
        }
    }

    @Override
    public void close() {
    }

    /**
     * Initializes decoder
     * 
     * @param bitsPerSample
     *            Bits per sample
     * @param signed
     *            Signed samples
     */
    public JSpeexAudioDecoder(int sampleRate, int channels, int bitsPerSample, boolean signed) {
        super(sampleRate, channels);
        speexDecoder = new SpeexDecoder();
        // Same setup as the two-argument constructor.
        int mode = 1;
        if (!speexDecoder.init(mode, sampleRate, channels, false)) {
            logger.warn("Decoder init failed");
        }
    }

    /**
     * Decodes speex data
     * 
     * @return 2 if the decoder reported a full result, otherwise 0; -1 for an empty buffer
     */
    @Override
    public int decode(MediaSample mediaSample) {
        int status = 0;

        // Without a decoder or a sample it returns 0, the same value as a failed decode.
        if (speexDecoder == null || mediaSample == null) {
            return 0;
        }

        if (mediaSample.hasBuffer()) {
            // startTime keeps the first sample's start time; -1 means no sample has been seen yet.
            if (startTime == -1) {
                // record the timestamp of the first sample
                startTime = mediaSample.getStartTime();
            }
            byte[] data = (byte[]) mediaSample.getBuffer();
            int size = data.length;
            if (logger.isTraceEnabled()) {
                logger.trace("Null check - decoder: {} buf: {}", speexDecoder, Arrays.toString(data));
            }
            if (size == 0) {
                // An empty buffer returns -1, which is distinct from the 0 returned on failure.
                return -1;
            }
            try {
                // get rid of the flags - we know we're speex, and have 1 flag byte
                // followed by the data
                speexDecoder.processData(data, 1, size - 1);
                int length = speexDecoder.getProcessedDataByteSize();
                // The processed size is in bytes, so it is halved to size the short array.
                short[] decoded = new short[length / 2];
                int read = speexDecoder.getProcessedData(decoded, 0);
                if (read > 0) {
                    // The short array is set first so that bufferAsBytes can return it as bytes
                    // for stereo conversion; the input is treated as mono 16 kHz whatever
                    // sampleRate was given.
                    mediaSample.setBuffer(decoded);
                    //mono at 16k
                    mediaSample.setBuffer(AudioUtil.resampleToStereo(mediaSample.bufferAsBytes(), 1, 16000, false));
                    // Bytes divided by 2 gives mono samples; for example 640 bytes is 320 samples,
                    // or 0.02 s at 16000 Hz.
                    double decodedSeconds = length / 2 / 16000.0;
                    durationSeconds += decodedSeconds;
                    status = 1;
                }
            } catch (StreamCorruptedException e) {
                logger.warn("Stream corrupted", e);
            } catch (Exception e) {
                logger.warn("Exception on decode", e);
            }
        } else {
            logger.debug("Incoming sample had no data");
        }

        // Maps the internal status 1 to 2; exceptions and empty output leave status at 0.
        return status == 1 ? 2 : 0;

    }

    @Override
    public String toString() {
        return "JSpeexAudioDecoder [sampleRate=" + sampleRate + ", channels=" + channels + ", len=" + durationSeconds + "]";
    }

}
