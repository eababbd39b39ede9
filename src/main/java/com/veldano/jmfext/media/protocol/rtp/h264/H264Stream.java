package com.veldano.jmfext.media.protocol.rtp.h264;

import com.veldano.jmfext.codec.video.h264.H264Packetizer;
import com.veldano.jmfext.media.protocol.IVeldaNoDataSourceStream;
import com.veldano.jmfext.util.BufferUtil;
import com.veldano.webrtc.model.MediaSample;
import com.veldano.webrtc.stream.IBufferHandler;

import java.awt.Dimension;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.control.FormatControl;
import javax.media.format.VideoFormat;
import javax.media.protocol.BufferTransferHandler;

import org.jitsi.impl.neomedia.jmfext.media.protocol.AbstractPushBufferStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Push buffer stream which hands offered H.264 video samples to a buffer
 * handler.
 */

public class H264Stream extends AbstractPushBufferStream<DataSource> implements IVeldaNoDataSourceStream, Runnable {

    /**
     * The Logger.
     */
    private Logger logger = LoggerFactory.getLogger(getClass());
    
    /**
     * Indicates the started/stopped state of the stream.
     */
    private AtomicBoolean started = new AtomicBoolean(false);
    
    private VideoFormat inputFormat;
    
    private VideoFormat outputFormat;

    /**
     * The packetizer encoder.
     */
    private H264Packetizer packetizer;
    
    private IBufferHandler bufferHandler;
    
    private final long creationNanos = System.nanoTime();
    
    private int sequence;
    
    /**
     * Constructs a <code>H264Stream</code> instance.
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
    public H264Stream(DataSource dataSource, FormatControl formatControl, VideoFormat inputFormat, VideoFormat outputFormat) {
        // The base class receives the format control before the format below is applied.
        super(dataSource, formatControl);
        logger.debug("ctor - in: {} out: {}", inputFormat, outputFormat);
        doSetFormat(outputFormat);
        this.inputFormat = inputFormat;
        this.outputFormat = outputFormat;
        // create packetizer
        try {
            // The packetizer is configured and opened here, but offer never passes samples through
            // it.
            packetizer = new H264Packetizer();
            packetizer.setInputFormat(inputFormat);
            packetizer.setOutputFormat(outputFormat);
            packetizer.open();        
        }
        catch (Throwable t) {
            // Any failure is logged and not rethrown, so construction still completes. stop() only
            // clears the started flag.
            logger.warn("Exception opening packetizer", t);
            stop();
        }
        logger.debug("ctor - exit");
    }

    /** {@inheritDoc} */
    @Override
    protected Format doGetFormat() {
        return outputFormat;
    }
    
    /** {@inheritDoc} */
    @Override
    protected Format doSetFormat(Format format) {
        logger.trace("doSetFormat: {}", format);
        outputFormat = (VideoFormat) format;
        return outputFormat;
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

    /**
     * Send the passed in sample to the buffer handler.
     * 
     * @param sample
     * 
     * @return
     */
    @Override
    public boolean offer(MediaSample sample) {
        //if a video sample offer directly
        if (started.get() && sample.isVideo() && sample.getBufferSize() > 0) {
            //create buffer
            Buffer buffer = sample.toBuffer(false);
            // Only the format set further down reaches the handler.
            buffer.setFormat(inputFormat);
            byte[] data = sample.bufferAsBytes();
            buffer.setData(data);
            buffer.setLength(data.length);
            //pass MediaSample's frame flags along
            buffer.setFlags(sample.getFlags() | Buffer.FLAG_NO_WAIT | Buffer.FLAG_NO_DROP | Buffer.FLAG_RTP_TIME); //buffer's flags are bit-enumerated
            BufferUtil.setCriticalFrame(buffer, sample.isCritical());
            BufferUtil.setMilliseconds(buffer, sample.getStartTime());
            // Converts milliseconds to 90 kHz RTP clock ticks, for example 1000 ms to 90000. The
            // timestamp is then carried in ticks, not in milliseconds.
            buffer.setRtpTimeStamp(BufferUtil.getMilliseconds(buffer) * 90L);
            buffer.setTimeStamp(buffer.getRtpTimeStamp());
            // Counts only delivered buffers. The int wraps to negative after Integer.MAX_VALUE.
            buffer.setSequenceNumber(sequence++);
            buffer.setFormat(outputFormat);
            // setBufferHandler must have been called before a started stream is offered video.
            bufferHandler.videoBufferReceived(buffer);
        }
        return true;
    }
    
    /** {@inheritDoc} */
    @Override
    public void run() {
    }

    /**
     * Re-initialize the stream due to frame size change.
     * @param frameSize
     */
    public void reInit(Dimension frameSize) {
    }
    
    /** {@inheritDoc} */
    @Override
    public void start() throws IOException {
        logger.trace("start - started: {}", started.get());
    	// Calling start more than once has no further effect; a repeat call only logs.
    	if (!started.compareAndSet(false, true)) {
    		logger.debug("Already started: {}", hashCode());
    	}
        logger.debug("start exit - started: {}", started.get());
    }

    /** {@inheritDoc} */
    @Override
    public void stop() {
        logger.debug("stop");
        // Clears the started flag, so later offers are dropped. Nothing else is released here.
        if (started.compareAndSet(true, false)) {
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void finalize() throws Throwable {
        logger.debug("finalize");
        //make sure the codec is cleaned up
        try {
            // The packetizer is closed only here, when the object is finalized. stop() leaves it
            // open.
            if (packetizer != null) {
                packetizer.close();
                packetizer = null;
            }
        } 
        finally {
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
        this.bufferHandler = bufferHandler;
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
        // The value changes after finalize sets the packetizer to null.
        result = prime * result + ((packetizer == null) ? 0 : packetizer.hashCode());
        return result;
    }    

    @Override
    public String toString() {
        return "H264Stream [started=" + started + ", packetizer=" + packetizer + "]";
    }
    
}
