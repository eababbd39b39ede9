/*
 * Decodes MP3 packets through an MPADecoder handle into PCM held in a reused 8192-byte buffer,
 * then replaces the sample's buffer with a stereo copy. The handle is opened only by the
 * four-argument constructor; with the no-argument constructor, or when open returns 0, each decode
 * leaves an empty buffer. close releases the handle when a decoder exists.
 */
package com.veldano.webrtc.codec;

import com.veldano.media.transform.codec.MPADecoder;
import com.veldano.webrtc.model.MediaSample;
import com.veldano.webrtc.util.AudioUtil;

import java.util.Arrays;

import org.slf4j.LoggerFactory;

/**
 * MP3 audio decoder.
 */
public class MP3ifCauldron extends RTMPAudioDecoder {
    private MPADecoder decoder;

    /**
     * Handle returned by decoder.open; 0 means not open, and decode then skips decoding.
     */
    private long handle;

    private int bufferSize;

    private byte[] pcmBuffer;

    /**
     * Creates a new mp3 decoder.
     */
    public MP3ifCauldron() {
        log = LoggerFactory.getLogger(this.getClass());
        handle = 0l;
        bufferSize = 8192;
        pcmBuffer = new byte[bufferSize];
    }

    public MP3ifCauldron(int sampleRate, int channels, int bitsPerSample, boolean signed) {
        super(sampleRate, channels);
        log = LoggerFactory.getLogger(this.getClass());
        handle = 0l;
        bufferSize = 8192;
        pcmBuffer = new byte[bufferSize];

        decoder = new MPADecoder();
        handle = decoder.open();

        if (handle == 0l) {
            log.error("mp3 decoder open error");
        }
    }

    @Override
    public void close() {
        if (decoder != null) {
            decoder.close(handle);
        }
    }

    @Override
    public int decode(MediaSample mediaSample) {
        byte[] packet;
        byte[] data = (byte[]) mediaSample.getBuffer();
        // Drops the first tag byte before decoding.
        packet = Arrays.copyOfRange(data, 1, data.length);

        byte[] frameInfo = new byte[5];

        if (handle > 0l) {
            decoder.decode(packet, frameInfo, pcmBuffer, handle);
            // frameInfo[0] equal to 1 signals a decoded frame, and bytes 1 to 4 hold a big-endian
            // count of samples per channel.
            if (frameInfo[0] == 1) {
                // The count times 2 bytes times channels gives the PCM size; for example 1152
                // samples in stereo give 4608 bytes, which fits the 8192-byte buffer.
                long pcmSize = ((frameInfo[1] & 0xFFL) << 24 | (frameInfo[2] & 0xFFL) << 16 | (frameInfo[3] & 0xFFL) << 8 | (frameInfo[4] & 0xFFL)) * 2 * channels.intValue();

                // Sizes larger than the buffer are rejected and fall through to an empty buffer.
                if (pcmSize >= 0 && pcmSize <= pcmBuffer.length) {
                    byte[] pcm = new byte[(int) pcmSize];

                    System.arraycopy(pcmBuffer, 0, pcm, 0, pcm.length);

                    mediaSample.setBuffer(AudioUtil.resampleToStereo(pcm, channels.intValue(), sampleRate.intValue(), false));
                    // Returns 0 on both success and failure; callers tell them apart by whether
                    // the buffer is empty.
                    return 0;
                }
                log.warn("mp3 decoded size {} outside of pcm buffer size {}", pcmSize, pcmBuffer.length);
            }
        }

        mediaSample.setBuffer(AudioDecoder.EMPTY_BYTE_ARRAY);

        return 0;
    }
}
