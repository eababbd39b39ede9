package com.veldano.jmfext.media.protocol;

import javax.media.protocol.CaptureDevice;

/**
 * Media device which feeds its own data source with samples offered by a side stream.
 */
public interface IVeldaNoMediaDevice {

    /**
     * Stops the data source and releases it.
     */
    public void destroy();

    /**
     * @return the data source of this device
     */
    public CaptureDevice getDataSource();

}
