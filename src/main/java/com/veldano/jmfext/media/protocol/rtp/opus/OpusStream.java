package com.veldano.jmfext.media.protocol.rtp.opus;

import com.veldano.jmfext.codec.audio.opus.CauldronOpusEncoder;
import com.veldano.jmfext.media.protocol.IVeldaNoDataSourceStream;
import com.veldano.jmfext.util.BufferUtil;
import com.veldano.webrtc.model.MediaSample;
import com.veldano.webrtc.stream.IBufferHandler;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.PlugIn;
import javax.media.control.FormatControl;
import javax.media.format.AudioFormat;
import javax.media.protocol.BufferTransferHandler;

import org.jitsi.impl.neomedia.jmfext.media.protocol.AbstractPushBufferStream;
import org.jitsi.impl.neomedia.jmfext.media.renderer.audio.AbstractAudioRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Push buffer stream which encodes offered audio samples to Opus.
 */
public class OpusStream extends AbstractPushBufferStream<DataSource> implements IVeldaNoDataSourceStream, Runnable {

    /**
     * The Logger.
     */
    private static Logger logger = LoggerFactory.getLogger(OpusStream.class);

    /**
     * Indicates the started/stopped state of the stream.
     */
    private AtomicBoolean started = new AtomicBoolean(false);
    
    /**
     * The format of the media data made available by this stream.
     */
    private AudioFormat format;

    /**
     * The Opus encoder.
     */
    private CauldronOpusEncoder encoder;

    // both flags are set while handling the first encoded buffer
    private boolean firstBufferDone;
    private boolean secondBufferDone;
    
    private final long creationNanos = System.nanoTime();
    
    /**
     * Constructs a <code>OpusStream</code> instance.
     * 
     * @param dataSource
     *            the DataSource which is constructing this new
     *            <code>AbstractPushBufferStream</code>
     * @param formatControl
     *            the <code>FormatControl</code> of the new
     *            <code>AbstractPushBufferStream</code>
     * @param inputFormat
     *            
     * @param outputFormat
     *            
     */
    public OpusStream(DataSource dataSource, FormatControl formatControl, AudioFormat inputFormat, AudioFormat outputFormat) {
        super(dataSource, formatControl);
        doSetFormat(outputFormat);
        // The guard avoids building the endian label when trace is off.
        if (logger.isTraceEnabled()) {
            logger.trace("In: {} Out: {} Native audio endian: {}", inputFormat, outputFormat, AbstractAudioRenderer.NATIVE_AUDIO_FORMAT_ENDIAN == AudioFormat.LITTLE_ENDIAN ? "Little" : "Big");
        }
        // create encoder
        try {
            encoder = new CauldronOpusEncoder();
            encoder.setInputFormat(inputFormat);
            encoder.setOutputFormat(outputFormat);
            // open it
            encoder.open();
            logger.trace("From encoder - In: {} Out: {}", encoder.getSupportedInputFormats()[0], encoder.getOutputFormat());
        }
        catch (Throwable t) {
            // A failed encoder setup is logged and not rethrown. stop() has no effect here because
            // started is still false, so the unopened encoder is dropped and offers skip samples.
            logger.debug("Exception opening encoder", t);
            stop();
            encoder = null;
        }
    }

    /** {@inheritDoc} */
    @Override
    protected Format doGetFormat() {
        return format;
    }

    /** {@inheritDoc} */
    @Override
    protected Format doSetFormat(Format format) {
        logger.trace("Set Format: {}", format);
        this.format = (AudioFormat) format;
        return this.format;
    }

    /**
     * Send the passed in buffer once encoded.
     * 
     * @param sample
     * 
     * @return
     */
    @Override
    public boolean offer(MediaSample sample) {
        //if an encoder is present offer to it
        if (encoder != null) {
            // Unlike the H.264 stream, the first offered sample starts the stream. A failure to
            // start is ignored.
            if (!started.get()) {
                try {
                    start();
                } catch (IOException e) {
                }
            }            
            // Locking on started keeps encoding and encoder.close() in stop from running at the
            // same time; a stop since the check above has closed and dropped the encoder.
            synchronized (started) {
                if (encoder != null) {
                    encodeSample(sample);
                }
            }
        }
        // Returns true even when no encoder exists and the sample is dropped.
        return true;
    }
    
    private void encodeSample(MediaSample sample) {
        // Null samples, samples with no buffer and samples with empty data are skipped without
        // being encoded.
        if (sample == null || sample.getBuffer() == null) {
            return;
        }
        byte[] data = sample.bufferAsBytes();
        if (data.length == 0) {
            logger.trace("Data was empty, skipping sample");
            return;
        }
        //create in buffer
        Buffer inputBuffer = new Buffer();
        inputBuffer.setData(data);
        // Unlike H.264, the timestamp stays in milliseconds, the same value as setMilliseconds.
        inputBuffer.setTimeStamp(sample.getStartTime());
        BufferUtil.setMilliseconds(inputBuffer, sample.getStartTime());
        inputBuffer.setLength(data.length);
        inputBuffer.setOffset(0);
        //dup to the outgoing
        Buffer outputBuffer = new Buffer();
        int length = data.length;
        //process and read result
        int result = encoder.doProcess(inputBuffer, outputBuffer);
        // Only the first encoded output is marked discard. Every later call leaves the flag as the
        // encoder set it.
        if (!firstBufferDone) {
            outputBuffer.setDiscard(true); //mark the first buffer as discarded
            firstBufferDone = true;
        }
        if (!secondBufferDone) {
            outputBuffer.setDiscard(true);
            secondBufferDone = true;
        }
        if (result == PlugIn.BUFFER_PROCESSED_OK) {
            // "remaining" is the input length minus the offset the encoder left. For example, 960
            // bytes with offset 960 gives 0.
            logger.trace("Buffer was processed discard: {} remaining: {}", outputBuffer.isDiscard(), (length - inputBuffer.getOffset()));
        } else {
            logger.debug("Encoder discard: {} remaining: {} length: {}", new Object[] { outputBuffer.isDiscard(), (length - inputBuffer.getOffset()), length });
        }
        inputBuffer = null;
    }
    
    /**
     * Reads media data from this <code>PushBufferStream</code> into a
     * specific <code>Buffer</code> with blocking.
     * 
     * @param buffer
     *            the <code>Buffer</code> to write media data read from this
     *            <code>PullBufferStream</code> into
     * @throws IOException
     */
    @Override
    public void read(Buffer buffer) throws IOException {
        logger.debug("read: {}", hashCode());
    }

    /** {@inheritDoc} */
    @Override
    public void run() {
    }

    /** {@inheritDoc} */
    @Override
    public void start() throws IOException {
        logger.debug("start - started: {}", started.get());
    	// A repeat start only logs.
    	if (!started.compareAndSet(false, true)) {
    		logger.debug("Already started: {}", hashCode());
    	}
    }

    /** {@inheritDoc} */
    @Override
    public void stop() {
        logger.trace("stop - started: {}", started.get());
        // The encoder is closed and dropped only on a started-to-stopped change. After that, offer
        // does nothing, and a new start does not recreate the encoder.
        if (started.compareAndSet(true, false)) {
            if (encoder != null) {
                // Waits for any encodeSample in progress before closing.
                synchronized (started) {
                    encoder.close();
                    encoder = null;
                }
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        logger.debug("finalize");
        // make sure the codec is cleaned up
        try {
            if (encoder != null) {
                encoder.close();
                encoder = null;
            }
        } finally {
            super.finalize();
        }
    }
    
    /**
     * @return the started
     */
    public boolean isStarted() {
        return started.get(); 
    }
    
    /** {@inheritDoc} */
    @Override
    public void setBufferHandler(IBufferHandler bufferHandler) {
        logger.trace("setBufferHandler: {}", bufferHandler);
        // A handler set after stop, or after a failed setup, is not kept anywhere.
        if (encoder != null) {
            encoder.setBufferHandler(bufferHandler);
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public BufferTransferHandler getBufferTransferHandler() {
        return transferHandler;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 0;
        result = prime * result + (int) (creationNanos ^ (creationNanos >>> 32));
        // The value changes once stop or finalize sets the encoder to null.
        result = prime * result + ((encoder == null) ? 0 : encoder.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        OpusStream other = (OpusStream) obj;
        // Equality depends only on the encoder. Two streams without an encoder are equal.
        if (encoder == null) {
            if (other.encoder != null)
                return false;
        } else if (!encoder.equals(other.encoder))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "OpusStream [started=" + started + ", encoder=" + encoder + "]";
    }
    
}
