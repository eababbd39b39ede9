/*
 * Acts as an Opus push capture device with one OpusStream. The stream is created on first request
 * with the formats held by OpusMediaDevice, and the framework and getStream share it.
 */
package com.veldano.jmfext.media.protocol.rtp.opus;

import com.veldano.jmfext.media.protocol.rtp.OpusMediaDevice;

import java.io.IOException;

import javax.media.Format;
import javax.media.control.FormatControl;

import org.jitsi.impl.neomedia.jmfext.media.protocol.AbstractPushBufferCaptureDevice;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Audio capture device which supplies Opus media data through a single {@link OpusStream}.
 */
public class DataSource extends AbstractPushBufferCaptureDevice {

    private Logger logger = LoggerFactory.getLogger(DataSource.class);

    private OpusStream stream;

    /** {@inheritDoc} */
    @Override
    public void stop() throws IOException {
        logger.debug("stop  {}", stream);
        // stop may run before any stream has been created.
        if (stream != null) {
            stream.stop();
        }
        super.stop();
    }

    /** {@inheritDoc} */
    @Override
    protected synchronized OpusStream createStream(int streamIndex, FormatControl formatControl) {
        // Later calls return the same stream whatever index or format control they pass.
        if (stream == null) {
            stream = new OpusStream(this, formatControl, OpusMediaDevice.inputFormat, OpusMediaDevice.outputFormat);
        }
        return stream;
    }

    /** {@inheritDoc} */
    @Override
    protected Format[] getSupportedFormats(int streamIndex) {
        return new Format[] { OpusMediaDevice.outputFormat };
    }

    /**
     * @return the single stream of this data source
     */
    public OpusStream getStream() {
        // The null format control only matters when the stream does not exist yet.
        return createStream(0, null);
    }

}
