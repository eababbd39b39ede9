package com.veldano.jmfext.media.protocol.rtp.vp8;

import com.veldano.jmfext.codec.video.vp8.VP8Packetizer;
import com.veldano.jmfext.codec.video.vp8.VPXEncoder;
import com.veldano.jmfext.media.protocol.IVeldaNoDataSourceStream;
import com.veldano.jmfext.util.BufferUtil;
import com.veldano.jmfext.util.MediaExecutor;
import com.veldano.webrtc.model.MediaSample;
import com.veldano.webrtc.stream.IBufferHandler;

import java.awt.Dimension;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.PlugIn;
import javax.media.ResourceUnavailableException;
import javax.media.control.FormatControl;
import javax.media.format.VideoFormat;
import javax.media.format.YUVFormat;
import javax.media.protocol.BufferTransferHandler;

import org.bouncycastle.util.encoders.Hex;
import org.jitsi.impl.neomedia.format.ParameterizedVideoFormat;
import org.jitsi.impl.neomedia.jmfext.media.protocol.AbstractPushBufferStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VP8Stream handles the offer and delivery of video frames to an encoder via
 * the JMF encoder plugin
 * 
 */
public class VP8Stream extends AbstractPushBufferStream<DataSource> implements IVeldaNoDataSourceStream, Runnable {
    /**
     * This is shared by every instance. At five queued frames, offer stops adding new ones.
     */
    private static int queueCapacity = 5;

    private Logger logger = LoggerFactory.getLogger(VP8Stream.class);

    private AtomicBoolean started = new AtomicBoolean(false);

    private AtomicBoolean running = new AtomicBoolean(false);

    private Future<?> task;

    private LinkedBlockingQueue<Buffer> bufferQueue = new LinkedBlockingQueue<Buffer>(queueCapacity);

    /**
     * format incoming video
     */
    private YUVFormat inputFormat;

    /**
     * format outgoing video
     */
    private ParameterizedVideoFormat outputFormat;
    
    /**
     * VP8-capable codec based upon the libvpx codec library from Google.
     */
    private VPXEncoder encoder;

    private Object encoderLock = new Object();           

    private VP8Packetizer packetizer;

    private IBufferHandler bufferHandler;
    
    /**
     * This is set by reInit on the caller's thread and consumed by the processing thread, which
     * resets it.
     */
    private volatile boolean reinitPending;

    private final long createdNanos = System.nanoTime();
    
    /**
     * Ctor
     * 
     * @param ds
     *            source stream
     * @param formatControl
     *            format control codec
     * @param in
     *            input stream format (some derivative of YUV presumably)
     * @param out
     *            output stream format (VP8)
     */
    public VP8Stream(DataSource ds, FormatControl formatControl, VideoFormat in, VideoFormat out) {
        super(ds, formatControl);
        logger.debug("ctor - in: {} out: {}", in, out);
        // set the output format
        doSetFormat(out);
        // set the input format
        inputFormat = (YUVFormat) in;
        try {
            encoder = new VPXEncoder();
            // The starting bitrate is two bits per output pixel. For example, 640x480 gives
            // 614400. A zero width or height falls back to 768000.
            int bitrate = (out.getSize().height * out.getSize().width) * 2;
            if (bitrate == 0) {
                bitrate = 768 * 1000;
            }
            encoder.setBitrate(bitrate);
            // set input
            Format fmt = encoder.setInputFormat(in);
            logger.trace("From encoder - In: {}", fmt);
            VideoFormat format = new VideoFormat("VP8", out.getSize(), Format.NOT_SPECIFIED, Format.byteArray, out.getFrameRate());
            fmt = encoder.setOutputFormat(format);
            logger.trace("From encoder - Out: {}", fmt);
            // open the encoder
            encoder.open();
            // create the packetizer
            packetizer = new VP8Packetizer();
            packetizer.setOutputFormat(out);
            packetizer.open();
        } catch (Throwable e) {
            logger.warn("Exception opening packetizer/encoder", e);
            stop();
        }
        logger.debug("ctor - exit");
    }

    /**
     * Returns the output video format.
     */
    @Override
    protected Format doGetFormat() {
        return outputFormat;
    }

    /**
     * Overrides AbstractStream's getFormat() since we need to return the
     * outputformat instead of the dataSources format.
     */
    @Override
    public Format getFormat() {
        return outputFormat;
    }

    /**
     * Stores the <code>VideoFormat</code> of this <code>SourceStream</code> in
     * the super class.
     */
    @Override
    protected Format doSetFormat(Format format) {
        logger.trace("doSetFormat: {}", format);
        outputFormat = (ParameterizedVideoFormat) format;
        return outputFormat;
    }

    @Override
    public void read(Buffer buffer) throws IOException {
        logger.debug("read: {}", hashCode());
    }

    /**
     * Primary video frame processing thread
     */
    @Override
    public void run() {
        // Only one processing loop can run per instance. A second submission logs a warning and
        // returns at once.
        if (running.compareAndSet(false, true)) {
            // set name
            String threadName = String.format("vp8-stream@%d", this.hashCode());
            Thread.currentThread().setName(threadName);
            // A restart rebuilds the encoder that the last run closed.
            if (encoder == null) {
                reinitPending = true;
            }
            do {
                Buffer inBuffer, outBuffer;
                try {
                    // The timed poll lets the loop notice a cleared running flag within about a
                    // third of a second, even when no frames arrive.
                    inBuffer = bufferQueue.poll(333, TimeUnit.MILLISECONDS);
                    // if we were signaled to stop exit loop
                    if (!running.get()) {
                        break;
                    }
                    if (inBuffer != null && !inBuffer.isDiscard()) {
                        // With no encoder and no rebuild pending, the polled frame is dropped, not
                        // requeued.
                        if (encoder == null && !reinitPending) {
                            // delay slightly while no encoder is available
                            Thread.sleep(100);
                            // short circuit
                            if (logger.isTraceEnabled()) {
                                logger.trace("sleeping");
                            }
                            continue;
                        }
                        // encoder result
                        int encoderResult = 0;
                        // storage for encoded data
                        outBuffer = new Buffer();
                        synchronized (encoderLock) {
                            // Reinitialising under encoderLock means reInit cannot change the
                            // sizes halfway through an encode. The frame just polled is also
                            // dropped, because it predates the resolution change.
                            if (reinitPending) {
                                if (bufferQueue != null) {
                                    // Dump buffers which were queued before the resolution change
                                    bufferQueue.clear();
                                }
                                reinitPending = false;
                                reinitEncoder();
                                continue;                            
                            }
                            // process the data
                            encoderResult = encoder.process(inBuffer, outBuffer);
                        }
                        // if encoding was successful
                        if (outBuffer.isDiscard() || !(encoderResult == PlugIn.BUFFER_PROCESSED_OK || (encoderResult & PlugIn.INPUT_BUFFER_NOT_CONSUMED) == PlugIn.INPUT_BUFFER_NOT_CONSUMED || (encoderResult & PlugIn.OUTPUT_BUFFER_NOT_FILLED) == PlugIn.OUTPUT_BUFFER_NOT_FILLED)) {
                            inBuffer.setDiscard(true);
                            logger.debug("Encoder returned: {}", encoderResult);
                            continue;
                        }
                        byte[] encodedData = (byte[]) outBuffer.getData();
                        if (encodedData == null || encodedData.length == 0) {
                            continue;
                        }
                        // check for keyframe flags
                        boolean keyFrame = false;
                        if (encodedData != null && encodedData.length > 0) {
                            // This reads the 3-byte little-endian VP8 frame tag, where bit 0 is
                            // the frame type and 0 means key frame. For example, bytes 50 2D 01
                            // give 0x012D50, whose bit 0 is 0, so it is a key frame. At least
                            // three bytes are read.
                            int n = ((encodedData[2] & 0xff) << 16 | (encodedData[1] & 0xff) << 8 | (encodedData[0] & 0xff));
                            if ((n & 0x01) == 0) {
                                // regular key frame
                                keyFrame = true;
                            }
                            encodedData = null;
                        }
                        // set its timestamp
                        outBuffer.setTimeStamp(inBuffer.getTimeStamp());
                        BufferUtil.setMilliseconds(outBuffer, BufferUtil.getMilliseconds(inBuffer));
                        outBuffer.setRtpTimeStamp(inBuffer.getRtpTimeStamp());
                        // buffer for processed data
                        Buffer processedBuffer = null;
                        // loop until the packetizer has consumed the encoded frame
                        int packetizerResult = 0;
                        // The packetizer may split one frame into several packets.
                        // INPUT_BUFFER_NOT_CONSUMED means more remain, so it is called again with
                        // a fresh output buffer. A discarded packet ends the loop.
                        do {
                            processedBuffer = new Buffer();
                            // send encoded frame data to the packetizer
                            packetizerResult = packetizer.doProcess(outBuffer, processedBuffer);
                            if (!processedBuffer.isDiscard()) {
                                switch (packetizerResult) {
                                    case PlugIn.BUFFER_PROCESSED_OK:
                                    case PlugIn.INPUT_BUFFER_NOT_CONSUMED:
                                        // we only care about time and critical frames
                                        processedBuffer.setTimeStamp(outBuffer.getTimeStamp());
                                        BufferUtil.setMilliseconds(processedBuffer, BufferUtil.getMilliseconds(outBuffer));
                                        processedBuffer.setRtpTimeStamp(outBuffer.getRtpTimeStamp());
                                        // Only packets of a frame whose tag marks a key frame keep
                                        // the critical flag.
                                        if (keyFrame == false && BufferUtil.isCriticalFrame(processedBuffer)) {
                                            BufferUtil.setCriticalFrame(processedBuffer, false);
                                        }
                                        // add the no-drop flag and the key frame flag
                                        processedBuffer.setFlags(processedBuffer.getFlags() | Buffer.FLAG_NO_DROP | (keyFrame ? Buffer.FLAG_KEY_FRAME : 0));
                                        if (bufferHandler != null) {
                                            bufferHandler.videoBufferReceived(processedBuffer);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                if (packetizerResult == PlugIn.INPUT_BUFFER_NOT_CONSUMED) {
                                    continue;
                                }
                            }
                            logger.debug("Packtize loop exit; queue size: {}", bufferQueue.size());
                            break;
                        } while (true);
                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Queue is empty");
                        }
                    }
                } catch (NoSuchElementException nsee) {
                    try {
                        Thread.sleep(3);
                    } catch (InterruptedException e) {
                    }
                } catch (InterruptedException e) {
                    logger.debug("Interrupted");
                    break;
                } catch (Exception e) {
                    logger.warn("Exception in encode", e);
                    break;
                }
                // A stop before this run set running ends it through started.
            } while (running.get() && started.get());
            logger.info("encoder exit");
            // close packetizer
            packetizer.close();
            // if the encoder is closed then clear it
            if (encoder != null) {
                encoder.close();
                encoder = null;
            }
            bufferQueue.clear();
            // a restart's run may begin
            running.set(false);
        } else {
            logger.warn("running twice ");
        }
    }

    /**
     * Initialize the stream source, possibly in response to the determination of a new source stream
     * resolution
     */
    public void reInit(Dimension dimension) {
        synchronized (encoderLock) {
            // setting the size is sufficient
            inputFormat.getSize().setSize(dimension);
            // if this is a renegotiation, set the outgoing to match incoming
            outputFormat.getSize().setSize(dimension);
            // trigger reinit for encoder in the processing thread
            reinitPending = true;
        }
    }
    
    /**
     * Starts the processing task.
     */
    @Override
    public void start() throws IOException {
        logger.debug("start - id: {} started: {}", hashCode(), started.get());
        if (started.compareAndSet(false, true)) {
            // ensure the streams task is set
            if (task == null) {
                // The task is submitted only if none is stored. Stop clears it, so a restart
                // submits a new run.
                task = MediaExecutor.submit(this);
            }
        } else {
            logger.debug("Already started: {}", hashCode());
        }
        logger.debug("start exit - started: {}", started.get());
    }

    /**
     * Stops the processing task.
     */
    @Override
    public void stop() {
        logger.debug("stop");
        // signal the thread to stop/exit
        running.set(false);
        // attempt to set started/running flags
        if (started.compareAndSet(true, false)) {
            if (task != null) {
                try {
                    task.get();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    logger.warn("Exception in processing task", e);
                }
                task = null;
            }
        }
    }

    /**
     * To ensure task stops on GC
     */
    @Override
    protected void finalize() throws Throwable {
        running.set(false);
        super.finalize();
    }
    
    /**
     * Allow check of started state from outside.
     */
    public boolean isStarted() {
        return started.get();
    }    
    
    /**
     * Offer a buffer by converting it to a jmf buffer and adding it to the queue
     * 
     * @param media
     * @return true if successful and false otherwise
     */
    @Override
    public boolean offer(MediaSample media) {
        if (logger.isTraceEnabled()) {
            logger.trace("offer - id: {} started: {} queue size: {}", hashCode(), started.get(), (bufferQueue != null ? bufferQueue.size() : -1));
            if (task != null) {
                logger.trace("Cancelled: {} done: {}", task.isCancelled(), task.isDone());
            }
        }
        // if the buffer queue is full, return true (so that it does not get 
        // offered again) but do not add the buffer.
        if (bufferQueue.size() >= queueCapacity) {
            return true;
        }
        // if the thread is running, we havent stopped and the media is video add it to the queue
        if (started.get() && media.isVideo()) {
            int bufLength = media.getBufferSize();
            if (bufLength > 0) {
                // convert video data buffer into a jmf buffer
                if (logger.isTraceEnabled()) {
                    logger.trace("Sample buffer: {}", Hex.toHexString(media.bufferAsBytes()));
                }
                // create a buffer object from the stream data
                Buffer jmfBuffer = media.toBuffer(false);
                // The buffer is tagged with the input format as it is at offer time.
                jmfBuffer.setFormat(inputFormat);
                // add to queue
                return bufferQueue.offer(jmfBuffer);
            }    
        }
        return false;
    }
    
    public void preserveCodecFlow() {
        
    }

    /**
     * Set the handler for frame buffers
     */
    @Override
    public void setBufferHandler(IBufferHandler handler) {
        this.bufferHandler = handler;
    }
    
    @Override 
    public BufferTransferHandler getBufferTransferHandler() {
        return transferHandler;
    }    

    /**
     * Initialize the encoder. This should be called from the processing thread.
     */
    private void reinitEncoder() {
        // free the old encoder
        if (encoder != null) {
            encoder.close();
            encoder = null;
        }
        // create a new instance of the encoder
        encoder = new VPXEncoder();
        // update the bitrate
        String useBitRate = outputFormat.getFormatParameter("bitrate");
        if (useBitRate != null) {
            // The parameter is parsed as a double and truncated, so "500000.5" gives 500000.
            // Without it, the new encoder keeps its default bitrate instead of the size-based
            // value the constructor sets.
            encoder.setBitrate((int) Double.parseDouble(useBitRate));
        }        
        // set input
        Format fmt = encoder.setInputFormat(inputFormat);
        logger.trace("From encoder - In: {}", fmt);
        VideoFormat format = new VideoFormat("VP8", outputFormat.getSize(), Format.NOT_SPECIFIED, Format.byteArray, outputFormat.getFrameRate());
        fmt = encoder.setOutputFormat(format);
        logger.trace("From encoder - Out: {}", fmt);
        //open
        try {
            encoder.open();
            // reopens the packetizer that a stopped run closed
            packetizer.open();
        } catch (ResourceUnavailableException e) {
            logger.warn("Exception in encoder open", e);
            // A null encoder makes the loop drop frames until a later resolution change builds a
            // new one.
            encoder = null;
        }
    }

    /**
     * This class's hash code.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        // The value changes whenever the encoder is replaced or cleared. It is also used in the
        // worker thread's name and in log lines.
        return prime * (int) (createdNanos ^ (createdNanos >>> 32)) + ((encoder == null) ? 0 : encoder.hashCode());
    }
    
    /**
     * Creates a simple identifying string for this class.
     */
    @Override
    public String toString() {
        return "VP8Stream [queue length=" + (bufferQueue != null ? bufferQueue.size() : -1) + ", started=" + started + ", encoder=" + encoder + "]";
    }
    
}
