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

    public MP3ifCauldron(int sampleRate, int channels, int quality, boolean vbr) {
        super(sampleRate, channels);
        log = LoggerFactory.getLogger(this.getClass());
        handle = 0l;
        bufferSize = 8192;
        pcmBuffer = new byte[bufferSize];

        decoder = new MPADecoder();
        handle = decoder.open();

        // A zero handle means every decode yields an empty buffer.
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
        // Drops the FLV audio header byte. The data must be at least one byte long.
        packet = Arrays.copyOfRange(data, 1, data.length);

        byte[] intrebuffer = new byte[5];

        if (handle > 0l) {
            decoder.decode(packet, intrebuffer, pcmBuffer, handle);
            if (intrebuffer[0] == 1) {
                long intrasize = 0;
                // Bytes 1-4 are a big-endian per-channel sample count, times 2 bytes times
                // channels. Example: 1152 stereo samples give 4608 bytes.
                intrasize = ((intrebuffer[1] & 0xFFL) << 24 | (intrebuffer[2] & 0xFFL) << 16 | (intrebuffer[3] & 0xFFL) << 8 | (intrebuffer[4] & 0xFFL)) * 2 * channels.intValue();

                if (intrasize >= 0 && intrasize <= pcmBuffer.length) {
                    byte[] pcmIntraBuffer = new byte[(int) intrasize];

                    System.arraycopy(pcmBuffer, 0, pcmIntraBuffer, 0, pcmIntraBuffer.length);

                    mediaSample.setBuffer(AudioUtil.resampleToStereo(pcmIntraBuffer, channels.intValue(), sampleRate.intValue(), false));
                    return 0;
                }
                log.warn("mp3 decoded size {} outside of pcm buffer size {}", intrasize, pcmBuffer.length);
            }
        }

        // Any undecoded packet becomes an empty buffer, and 0 is returned either way.
        mediaSample.setBuffer(AudioDecoder.EMPTY_BYTE_ARRAY);

        return 0;
    }
}
