package com.veldano.jmfext.device;

import javax.media.Buffer;
import javax.media.CaptureDeviceInfo;

import org.jitsi.utils.MediaType;

/**
 * Media device with the hooks the project's streams call on their devices: a decoded buffer is
 * handed on with onReceive, and the sink may be muted or flushed. Each hook does nothing unless
 * the device overrides it.
 */
public class MediaDeviceImpl extends org.jitsi.impl.neomedia.device.MediaDeviceImpl {

    public MediaDeviceImpl(MediaType mediaType) {
        super(mediaType);
    }

    public MediaDeviceImpl(CaptureDeviceInfo captureDeviceInfo, MediaType mediaType) {
        super(captureDeviceInfo, mediaType);
    }

    /**
     * Receives one buffer from the stream the device is associated with.
     */
    public void onReceive(Buffer buffer) {
    }

    public void mute(boolean shouldMute) {
    }

    public void flush() {
    }

}
