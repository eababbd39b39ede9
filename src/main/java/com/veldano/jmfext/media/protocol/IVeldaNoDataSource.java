package com.veldano.jmfext.media.protocol;

import javax.media.format.VideoFormat;
import javax.media.protocol.CaptureDevice;

import org.jitsi.impl.neomedia.format.ParameterizedVideoFormat;

/**
 * Video capture device with a single stream, whose formats are set by its media device.
 */
public interface IVeldaNoDataSource extends CaptureDevice {

    public IVeldaNoDataSourceStream getStream();

    public void setInputFormat(VideoFormat format);

    public void setOutputFormat(ParameterizedVideoFormat format);

}
