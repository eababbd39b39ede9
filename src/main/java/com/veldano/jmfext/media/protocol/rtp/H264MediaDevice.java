package com.veldano.jmfext.media.protocol.rtp;

import org.jitsi.utils.MediaType;
import com.veldano.jmfext.media.protocol.IVeldaNoDataSource;
import com.veldano.jmfext.media.protocol.IVeldaNoMediaDevice;
import com.veldano.jmfext.media.protocol.rtp.h264.DataSource;

import java.awt.Dimension;
import java.util.concurrent.atomic.AtomicReference;

import javax.media.CaptureDeviceInfo;
import javax.media.Format;
import javax.media.MediaLocator;
import javax.media.format.VideoFormat;
import javax.media.protocol.CaptureDevice;

import com.veldano.jmfext.device.MediaDeviceImpl;
import org.jitsi.impl.neomedia.format.ParameterizedVideoFormat;
import org.jitsi.service.neomedia.MediaDirection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Media Device for RTP H.264 packets.
 *
 * <p>
 * Each stream created with access to device will have own data source supplied
 * by internal reference; Includes input and output format.
 * 
 * </p>
 *
 */
public class H264MediaDevice extends MediaDeviceImpl implements IVeldaNoMediaDevice {

	private Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Both field initializers are replaced in the constructor.
	 */
	public ParameterizedVideoFormat outputFormat = new ParameterizedVideoFormat("h264/rtp");

	public ParameterizedVideoFormat inputFormat = new ParameterizedVideoFormat("h264");

	private AtomicReference<DataSource> dataSource = new AtomicReference<>();

	/**
	 * Creates RTP H264 Media Device
	 * 
	 * @param streamName
	 *            String
	 * @param format
	 *            VideoFormat
	 */
	public H264MediaDevice(String streamName, VideoFormat format) {
		// The locator joins the prefix and the stream name; for example, "stream1" gives
		// "rtp.h264:stream1".
		super(new CaptureDeviceInfo(streamName, new MediaLocator("rtp.h264:" + streamName),
				new Format[] { format }), MediaType.VIDEO);
		log.debug("ctor - streamName: {} format: {}", streamName, format);
		// The input copies the size and frame rate of the given format and sets packetization-mode
		// to 0, with the frame data as a byte array.
		inputFormat = new ParameterizedVideoFormat("h264", format.getSize(),
				Format.NOT_SPECIFIED, Format.byteArray, format.getFrameRate(),
				ParameterizedVideoFormat
						.toMap(new String[] { "packetization-mode", "0" }));
		// The output is the caller's format object itself, and it must be a
		// ParameterizedVideoFormat or the cast throws.
		outputFormat = (ParameterizedVideoFormat) format;
		// If construction fails, the error is only logged and the reference stays empty, so
		// getDataSource later returns null.
		try {
			DataSource ds = new DataSource(inputFormat, outputFormat);
			this.dataSource.set(ds);
		} catch (Exception e) {
			log.warn("Exception creating ds", e);
		}
	}

	@Override
	public void flush() {
	}

	/**
	 * Closes and cleans up data source instance.
	 */
	@Override
	public void destroy() {
		log.debug("destroy");
		// When no data source exists, stop throws and the exception is logged only at debug level;
		// the finally block still clears the reference.
		try {
			this.dataSource.get().stop();
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				log.warn("Exception on destroy", e);
			}
		} finally {
			this.dataSource.set(null);
		}
	}

	@Override
	protected CaptureDevice createCaptureDevice() {
		log.trace("createCaptureDevice: {}", this.dataSource.get());
		return this.getDataSource();
	}

	@Override
	public MediaDirection getDirection() {
		log.debug("getDirection");
		return MediaDirection.SENDONLY;
	}

	/**
	 * Reinitialize the codecs from the JMF parent.
	 * @param dimension New dimensions
	 */
	public void reInit(Dimension dimension) {
		// Both formats are resized before the data source, and getDataSource pushes them again on
		// each call.
		inputFormat.getSize().setSize(dimension);
		outputFormat.getSize().setSize(dimension);
		try {
			this.dataSource.get().reInit(dimension);
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				log.warn("Exception on reinit", e);
			}
		}
	}

	/**
	 * @return this dataSource, an instance of DataSource; null if none is set.
	 */
	@Override
	public IVeldaNoDataSource getDataSource() {
		log.trace("getDataSource");
		IVeldaNoDataSource ds = this.dataSource.get();
		if (ds != null) {
			// The formats are reapplied on every call, so sizes changed by reInit reach the data
			// source.
			ds.setInputFormat(inputFormat);
			ds.setOutputFormat(outputFormat);
		} else {
			log.debug("Datasource reference was null");
		}
		return ds;
	}

	@Override
	public String toString() {
		return "H264MediaDevice [inputFormat=" + inputFormat + ", outputFormat=" + outputFormat + "]";
	}

}
