package com.veldano.jmfext.media.protocol.rtp.h264;

import javax.media.Format;
import javax.media.control.FormatControl;

/**
 * {@link FormatControl} implementation for {@link DataSource}.
 */
class DataSourceFormatControl implements FormatControl {

    /**
     * The {@link DataSource} which has initialized this instance.
     */
    final DataSource source;

    /**
     * Initializes a new <code>DataSourceFormatControl</code> instance which is
     * to support format-related control over a specific
     * <code>DataSource</code>.
     * 
     * @param source
     *            the <code>DataSource</code> the new instance is to support
     *            format-related control over
     */
    DataSourceFormatControl(DataSource source) {
        // The control keeps no format of its own and always reads the source's current
        // outputFormat.
        this.source = source;
    }

    /** {@inheritDoc} */
    @Override
    public java.awt.Component getControlComponent() {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public Format getFormat() {
        return source.outputFormat;
    }

    /** {@inheritDoc} */
    @Override
    public Format[] getSupportedFormats() {
        return new Format[] { source.outputFormat };
    }

    /** {@inheritDoc} */
    @Override
    public boolean isEnabled() {
        // Always enabled; setEnabled is ignored.
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void setEnabled(boolean enabled) {
    }

    /** {@inheritDoc} */
    @Override
    public Format setFormat(Format format) {
        // Accepts any format without storing it, so getFormat is not affected.
        return format;
    }
}
