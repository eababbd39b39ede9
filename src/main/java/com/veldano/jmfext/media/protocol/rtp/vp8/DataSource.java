package com.veldano.jmfext.media.protocol.rtp.vp8;

import com.veldano.jmfext.media.protocol.IVeldaNoDataSource;

import java.awt.Dimension;
import java.io.IOException;

import javax.media.Format;
import javax.media.control.FormatControl;
import javax.media.format.VideoFormat;
import javax.media.format.YUVFormat;

import org.jitsi.impl.neomedia.format.ParameterizedVideoFormat;
import org.jitsi.impl.neomedia.jmfext.media.protocol.AbstractVideoPushBufferCaptureDevice;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DataSource handles preparation and delivery of video stream data
 * 
 */
public class DataSource extends AbstractVideoPushBufferCaptureDevice implements IVeldaNoDataSource {

    private Logger logger = LoggerFactory.getLogger(DataSource.class);

    /**
     * The supported formats of this <code>DataSource</code>.
     */
    private Format[] supportedFormats;

    /**
     * format incoming video
     */
    private YUVFormat inputFormat;

    /**
     * format outgoing video
     */
    private ParameterizedVideoFormat outputFormat;

    private VP8Stream stream;

    private final long createdNanos = System.nanoTime();
    
    /**
     * FormatControl
     */
    private FormatControl formatControl;
    
    /**
     * Ctor
     */
    public DataSource() {
        // The exception is created only so that its stack trace, logged at error level, shows
        // which caller used the no-argument constructor. With this constructor no formats are set
        // until the setters run.
        logger.debug("ctor: {}", createdNanos);
        try {
            throw new Exception("Whos calling!");
        } catch (Exception e) {
            logger.error("Ex in ctor", e);
        }
    }
    
    /**
     * Constructs a new <code>DataSource</code> instance based on specific video formats
     * for the streams produced by its <code>PushBufferStream</code>s.
     * 
     * @param inFormat
     *            the input video format
     * @param outFormat
     *            the output video format
     */
    public DataSource(VideoFormat inFormat, ParameterizedVideoFormat outFormat) {
        logger.debug("ctor: {}", createdNanos);
        setInputFormat(inFormat);
        setOutputFormat(outFormat);
    }

    @Override
    public void stop() throws IOException {
        logger.debug("stop  {}", stream);
        if (stream != null) {
            stream.stop();
        }
        // The stream's worker is stopped and awaited before the superclass stops the device.
        super.stop();
    }
    
    @Override
    synchronized protected VP8Stream createStream(int streamIndex, FormatControl formatControl) {
        logger.debug("createStream - id: {} index: {} formatControl: {}", createdNanos, streamIndex, formatControl);
        if (formatControl != null) {
            formatControl.setFormat(outputFormat);
        }
        this.formatControl = formatControl;
        // A stream is built only once. Later calls update the stored format control but return the
        // existing stream, which keeps the control it was built with.
        if (this.stream == null) {
            this.stream = new VP8Stream(this, formatControl, this.inputFormat, this.outputFormat);
        }
        return this.stream;
    }
    
    /**
     * Returns the array of formats supported by this data source
     * 
     * @param streamIndex
     *            the index of the stream
     */
    @Override
    protected Format[] getSupportedFormats(int streamIndex) {
        // This needs setOutputFormat to have run first. The clone stops callers from replacing the
        // single entry in the internal array.
        return supportedFormats.clone();
    }

    /**
     * Permits retrieving the stream.
     * @return the encoder's output stream
     */
    @Override
    public synchronized VP8Stream getStream() {
        logger.trace("getStream - id: {} {}", createdNanos, stream);
        // A stream is created lazily only when both formats are set and the input size is set and
        // positive in both dimensions. Otherwise this returns null.
        if (stream == null && inputFormat != null && outputFormat != null) {
            if (inputFormat.getSize() != null && inputFormat.getSize().width > 0 && inputFormat.getSize().height > 0) {
                this.stream = new VP8Stream(this, formatControl, this.inputFormat, this.outputFormat);
            }    
        }
        return stream;
    }    
    
    /**
     * Reinitialize the streams when there is a source resolution change
     */
    public void reInit(Dimension dimension) {
        if (stream != null) {
            stream.reInit(dimension);
        }
    }
    
    /**
     * Set the input format
     * 
     * @param format
     *            video format
     */
    @Override
    public void setInputFormat(VideoFormat format) {
        // A format that is not a YUVFormat throws ClassCastException here.
        inputFormat = (YUVFormat) format;
    }

    /**
     * Set the output format. 
     * 
     * @param format
     *            parameterized video format
     */
    @Override
    public void setOutputFormat(ParameterizedVideoFormat format) {
        // Each call rebuilds the supported array, so it always holds exactly the latest output
        // format.
        outputFormat = format;
        // supported formats is an array of one
        supportedFormats = new Format[] { outputFormat };
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // This folds the high and low 32 bits of the creation time together. The result changes
        // once a stream exists, so don't key hash collections on this object before then.
        return prime * (int) (createdNanos ^ (createdNanos >>> 32)) + ((stream == null) ? 0 : stream.hashCode());
    }
    
    @Override
    public String toString() {
        return "DataSource [inputFormat=" + inputFormat + ", outputFormat=" + outputFormat + ", stream=" + stream + "]";
    }    
    
}
