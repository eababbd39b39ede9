/*
 * Advertises a single Opus RTP capture format and creates one DataSource when constructed. The
 * source is kept in an AtomicReference and handed out by both getDataSource and
 * createCaptureDevice until destroy stops and clears it. The input format is fixed 48 kHz, 16-bit,
 * stereo, signed little-endian linear PCM, shared by every instance, and the sample getters read
 * their values from it.
 */
package com.veldano.jmfext.media.protocol.rtp;

import com.veldano.jmfext.media.protocol.IVeldaNoMediaDevice;
import com.veldano.jmfext.media.protocol.rtp.opus.DataSource;

import java.util.concurrent.atomic.AtomicReference;

import javax.media.CaptureDeviceInfo;
import javax.media.Format;
import javax.media.MediaLocator;
import javax.media.format.AudioFormat;
import javax.media.protocol.CaptureDevice;

import org.jitsi.impl.neomedia.device.AudioMediaDeviceImpl;
import org.jitsi.service.neomedia.MediaDirection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Media Device for RTP OPUS packets.
 *
 * <p>
 * Each stream created with access to device will have own data source supplied
 * by internal reference; Includes input and output format.
 * 
 * </p>
 *
 * 
 */
public class OpusMediaDevice extends AudioMediaDeviceImpl implements IVeldaNoMediaDevice {

    private Logger log = LoggerFactory.getLogger(OpusMediaDevice.class);
    
    /**
     * Shared by all instances and the only format listed in the CaptureDeviceInfo, so the device
     * is described as producing Opus over RTP at 48000 Hz, 16 bits, 2 channels.
     */
    public static final AudioFormat outputFormat = new AudioFormat("opus/rtp", 48000d, 16, 2);

    /**
     * getSampleRate, getSampleSizeBits and getChannels report from this format, giving 48000.0, 16
     * and 2.
     */
    public static final AudioFormat inputFormat = new AudioFormat(AudioFormat.LINEAR, 48000d, 16, 2,
            AudioFormat.LITTLE_ENDIAN, AudioFormat.SIGNED,
            AudioFormat.NOT_SPECIFIED, AudioFormat.NOT_SPECIFIED, Format.byteArray);

    /**
     * Holds at most one source for this device: set in the constructor and cleared in destroy.
     */
    private AtomicReference<DataSource> dataSource;

    /**
     * Creates RTP Opus Media Device
     * 
     * @param streamName
     *            String
     */
    public OpusMediaDevice(String streamName) {
        super(new CaptureDeviceInfo(streamName, new MediaLocator("rtp.opus:" + streamName),
                new Format[] { outputFormat }));
        log.trace("ctor - streamName: {} master: {}", streamName);
        dataSource = new AtomicReference<>();
        // If building the DataSource throws, the failure is only logged and the reference stays
        // empty, so getDataSource then returns null.
        try {
            DataSource ds = new DataSource();
            this.dataSource.set(ds);
        } catch (Exception e) {
            log.warn("Exception on getDataSource", e);
        }
    }

    /**
     * Closes and cleans up data source instance.
     */
    @Override
    public void destroy() {
        log.debug("destroy");
        if (this.dataSource != null) {
            try {
                // Stop runs before the reference is cleared; if stop throws, the exception is
                // swallowed and the reference keeps its old value.
                this.dataSource.get().stop();
                this.dataSource.set(null);
            } catch (Exception e) {
            }                
        }
    }

    @Override
    protected CaptureDevice createCaptureDevice() {
        if (log.isTraceEnabled()) {
            log.trace("createCaptureDevice: {}", this.dataSource.get());
        }
        // The capture device is the same DataSource object that getDataSource returns, not a new
        // instance.
        return this.getDataSource();
    }

    @Override
    public MediaDirection getDirection() {
        // SENDONLY because this device supplies media to a stream rather than receiving it.
        return MediaDirection.SENDONLY;
    }

    @Override
    public DataSource getDataSource() {
        if (log.isTraceEnabled()) {
            log.trace("getDataSource: {}", this.dataSource.get());
        }
        return this.dataSource.get();
    }

    public double getSampleRate() {
    	return inputFormat.getSampleRate();
    }

    public int getSampleSizeBits() {
        return inputFormat.getSampleSizeInBits();
    }

    public int getChannels() {
    	return inputFormat.getChannels();
    }

    @Override
    public String toString() {
        return "OpusMediaDevice [inputFormat=" + inputFormat + ", outputFormat=" + outputFormat + "]";
    }

}
