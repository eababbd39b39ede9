/*
 * Turns the PCM stream into timed FLV AAC packets. setInputFormat must come before start, because
 * start opens the encoder with the format's channels and rate. Each process call joins the
 * leftover PCM with the new buffer and encodes each whole frame. It keeps the remainder for the
 * next call. Before the first encoded frame it sends the AAC sequence header. stop and close
 * release the encoder, and reset drops only the leftover PCM.
 */
package com.veldano.jmfext.renderer.rtmp;

import com.veldano.jmfext.util.BufferUtil;
import com.veldano.webrtc.codec.AACofCauldron;
import com.veldano.webrtc.stream.MuxMaster;

import java.util.Arrays;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.Renderer;
import javax.media.format.AudioFormat;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.server.net.rtmp.event.AudioData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders decoded publisher audio (16-bit signed little-endian PCM) into the RTMP stream: the PCM
 * is cut into AAC frames of 1024 samples per channel, encoded, and each frame goes to the muxer as
 * FLV AAC audio, after one AAC sequence header.
 */
public class RTMPAudioRenderer implements Renderer {

    private static Logger log = LoggerFactory.getLogger(RTMPAudioRenderer.class);

    /**
     * Position in the table is the AAC sampling frequency index written into the
     * AudioSpecificConfig.
     */
    private static final int[] AAC_SAMPLE_RATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };

    private final MuxMaster master;

    private AudioFormat inputFormat;

    private AACofCauldron encoder;

    /**
     * Never cleared, so one renderer sends the sequence header once, even across stop and start.
     */
    private boolean configSent;

    /**
     * PCM not yet making up a whole AAC frame, and the time of its first sample.
     */
    private byte[] pending = new byte[0];

    private long pendingMillis;

    private RTMPAudioRenderer(MuxMaster master) {
        this.master = master;
    }

    public static Renderer build(MuxMaster master) {
        return new RTMPAudioRenderer(master);
    }

    @Override
    public Format[] getSupportedInputFormats() {
        return new Format[] { new AudioFormat(AudioFormat.LINEAR) };
    }

    @Override
    public Format setInputFormat(Format format) {
        inputFormat = (AudioFormat) format;
        return inputFormat;
    }

    @Override
    public synchronized void start() {
        // An existing encoder is kept, so a second start does not reopen it.
        if (encoder == null) {
            encoder = new AACofCauldron();
            encoder.open(inputFormat.getChannels(), (int) inputFormat.getSampleRate());
        }
    }

    @Override
    public synchronized void stop() {
        if (encoder != null) {
            encoder.close();
            encoder = null;
        }
    }

    /**
     * Encodes every whole AAC frame of the pending and given PCM, each stamped with the time of its
     * first sample.
     */
    @Override
    public synchronized int process(Buffer buffer) {
        // Before start or after stop there is no encoder, and the buffer is refused.
        if (encoder == null) {
            return BUFFER_PROCESSED_FAILED;
        }
        // Bytes of 16-bit PCM per millisecond, truncated: 48000 Hz stereo gives 48000*2*2/1000 =
        // 192, and 44100 Hz mono gives 88.
        int bytesPerMs = (int) (inputFormat.getSampleRate() * inputFormat.getChannels() * 2 / 1000);
        byte[] pcm = Arrays.copyOf(pending, pending.length + buffer.getLength());
        System.arraycopy(buffer.getData(), buffer.getOffset(), pcm, pending.length, buffer.getLength());
        // The pending bytes came before this buffer, so its first sample is earlier by their
        // duration: 960 pending bytes at 192 per ms put it 5 ms before the buffer's time.
        pendingMillis = BufferUtil.getMilliseconds(buffer) - pending.length / bytesPerMs;
        // 1024 samples per channel of 2 bytes each, so 4096 bytes for stereo.
        int frameBytes = 1024 * inputFormat.getChannels() * 2;
        int offset = 0;
        try {
            for (; pcm.length - offset >= frameBytes; offset += frameBytes) {
                byte[] aac = encoder.encode(Arrays.copyOfRange(pcm, offset, offset + frameBytes));
                if (aac != null) {
                    // Each frame is stamped by its offset: the second stereo frame at 48000 Hz
                    // starts 4096/192 = 21 ms after the first.
                    int timestamp = (int) (pendingMillis + offset / bytesPerMs);
                    if (!configSent) {
                        configSent = true;
                        // FLV audio header byte 0xAF marks AAC, and the packet type 0 marks the
                        // sequence header, sent with the first frame's timestamp.
                        dispatch(new byte[] { (byte) 0xAF, 0 }, audioSpecificConfig(), timestamp);
                    }
                    // Packet type 1 marks a raw AAC frame.
                    dispatch(new byte[] { (byte) 0xAF, 1 }, aac, timestamp);
                }
            }
        } catch (Exception e) {
            log.warn("Exception rendering audio", e);
            return BUFFER_PROCESSED_FAILED;
        }
        // Only reached without an exception; the bytes past the last whole frame wait for the next
        // call.
        pending = Arrays.copyOfRange(pcm, offset, pcm.length);
        return BUFFER_PROCESSED_OK;
    }

    private void dispatch(byte[] header, byte[] body, int timestamp) throws Exception {
        IoBuffer data = IoBuffer.allocate(header.length + body.length);
        data.put(header).put(body).flip();
        AudioData audio = new AudioData(data);
        audio.setTimestamp(timestamp);
        master.addPacket(audio);
    }

    /**
     * @return the AAC-LC AudioSpecificConfig of the input rate and channels
     */
    private byte[] audioSpecificConfig() {
        // A rate missing from the table falls back to index 3, which is 48000 Hz.
        int rateIndex = 3;
        for (int i = 0; i < AAC_SAMPLE_RATES.length; i++) {
            if (AAC_SAMPLE_RATES[i] == (int) inputFormat.getSampleRate()) {
                rateIndex = i;
            }
        }
        // The bits are 5 for object type 2 (AAC-LC), 4 for the rate index and 4 for the channel
        // count: 48000 Hz stereo (index 3) gives 0x11 0x90.
        return new byte[] { (byte) (2 << 3 | rateIndex >> 1), (byte) ((rateIndex & 1) << 7 | inputFormat.getChannels() << 3) };
    }

    @Override
    public String getName() {
        return "RTMPAudioRenderer";
    }

    @Override
    public void open() {
    }

    @Override
    public void close() {
        // Releases the encoder the same way stop does.
        stop();
    }

    @Override
    public void reset() {
        // The encoder and the sent-header mark are kept.
        pending = new byte[0];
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
