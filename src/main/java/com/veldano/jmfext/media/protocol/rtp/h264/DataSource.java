package com.veldano.jmfext.media.protocol.rtp.h264;

import com.veldano.jmfext.media.protocol.IVeldaNoDataSource;

import java.awt.Dimension;
import java.io.IOException;

import javax.media.Format;
import javax.media.control.FormatControl;
import javax.media.format.VideoFormat;

import org.jitsi.impl.neomedia.format.ParameterizedVideoFormat;
import org.jitsi.impl.neomedia.jmfext.media.protocol.AbstractVideoPushBufferCaptureDevice;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Video capture device which supplies H.264 media data through a single
 * {@link H264Stream}.
 */
public class DataSource extends AbstractVideoPushBufferCaptureDevice implements IVeldaNoDataSource {

    /**
     * The Logger.
     */
    private Logger logger = LoggerFactory.getLogger(DataSource.class);
    
    /**
     * The supported formats.
     */
    private Format[] supportedFormats;

    private VideoFormat inputFormat;
    
    ParameterizedVideoFormat outputFormat;

    /**
     * The stream.
     */
    private H264Stream stream;
    
    private final long creationNanos = System.nanoTime();    
    
    /** Constructs a new <code>DataSource</code> instance. */
    public DataSource() {
        // The creation time tags every log line from this instance, so several data sources can be
        // told apart in the logs.
        logger.debug("ctor: {}", creationNanos);
        // Throwing and catching at once logs the constructor caller's stack trace at error level;
        // nothing is rethrown.
        try {
            throw new Exception("Whos calling!");
        } catch (Exception e) {
            logger.error("Ex in ctor", e);
        }
    }

    /**
     * Constructs a new <code>DataSource</code> instance.
     * 
     * @param source
     * @param output
     */
    public DataSource(VideoFormat source, ParameterizedVideoFormat output) {
        logger.debug("ctor: {}", creationNanos);
        // Set the input format first: setOutputFormat also fills supportedFormats, which
        // getSupportedFormats clones and needs to be non-null.
        setInputFormat(source);
        setOutputFormat(output);
    }

    /** {@inheritDoc} */
    @Override
    public void stop() throws IOException {
        logger.debug("stop  {}", stream);
        // Stop the single stream before the base class tears down its own state.
        if (stream != null) {
            stream.stop();
        }
        super.stop();
    }

    /**
     * Creates a <code>PushBufferStream</code> for a specific output stream
     * of this <code>PushBufferDataSource</code>.
     * 
     * @param streamIndex
     *            the index of the stream that is to be created
     * @param formatControl
     *            the <code>FormatControl</code> to be associated with the
     *            created stream
     * @return a new <code>PushBufferStream</code> for the specified
     *         stream index of this <code>PushBufferDataSource</code>
     * @see AbstractVideoPushBufferCaptureDevice#createStream(int,
     *      FormatControl)
     */
    @Override
    protected H264Stream createStream(int streamIndex, FormatControl formatControl) {
        logger.debug("createStream - id: {} index: {} formatControl: {}", new Object[]{creationNanos, streamIndex, formatControl});
        if (formatControl != null) { // control may be null
            // The control is told about outputFormat, but DataSourceFormatControl.setFormat stores
            // nothing and getFormat reads outputFormat live.
            formatControl.setFormat(outputFormat);
        }
        // Only one stream is ever built. Later calls return it whatever the index, and their
        // formatControl is used only for the setFormat call above.
        if (stream == null) {
            stream = new H264Stream(this, formatControl, inputFormat, outputFormat);    
        }
        return stream;
    }

    /** {@inheritDoc} */
    @Override
    protected Format[] getSupportedFormats(int streamIndex) {
        // Clone the supportedFormats to prevent the modification of the
        // internal
        // array.
        return supportedFormats.clone();
    }

    /** {@inheritDoc} */
    @Override
    public H264Stream getStream() {
        logger.trace("getStream - id: {} {}",creationNanos, stream);
        if (stream == null) {
            // Lazily builds the same single stream with its own format control if createStream has
            // not run yet.
            stream = new H264Stream(this, createFormatControl(), inputFormat, outputFormat);    
        }
        return stream;
    }

    /**
     * Creates a <code>FormatControl</code> instance.
     * 
     * @return a <code>FormatControl</code> instance
     */
    private FormatControl createFormatControl() {
        return new DataSourceFormatControl(this);
    }
    
    /**
     * Re-initialize the stream due to frame size change.
     * @param frameSize
     */
    public void reInit(Dimension frameSize) {
        // Does nothing until a stream exists.
        if (stream != null) {
            stream.reInit(frameSize);    
        }
    }

    @Override
    public void setInputFormat(VideoFormat format) {
        inputFormat = format;
    }

    @Override
    public void setOutputFormat(ParameterizedVideoFormat format) {
        outputFormat = format;
        // Only this setter fills supportedFormats, so the no-argument constructor leaves it null
        // until it is called. A stream that already exists keeps the formats it was built with.
        supportedFormats = new Format[] { outputFormat };
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 0;
        // Folds the 64-bit creation time into an int. The value changes once a stream is assigned.
        result = prime * result + (int) (creationNanos ^ (creationNanos >>> 32));
        result = prime * result + ((stream == null) ? 0 : stream.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "DataSource [inputFormat=" + inputFormat + ", outputFormat=" + outputFormat + ", stream=" + stream + "]";
    }
    
}
