/*
 * Wraps a VP8 RTP data source as a send-only video device. The constructor builds a YUV 4:2:0
 * input format sized from the caller's video format and adopts that format as the output. It then
 * creates one DataSource from both formats and keeps it in an AtomicReference. Each getDataSource
 * call pushes the current formats into that source before returning it. reInit resizes both
 * formats and forwards the new dimension to the source, so later getDataSource calls carry the new
 * size.
 */
package com.veldano.jmfext.media.protocol.rtp;

import org.jitsi.utils.MediaType;
import com.veldano.jmfext.media.protocol.IVeldaNoDataSource;
import com.veldano.jmfext.media.protocol.IVeldaNoMediaDevice;
import com.veldano.jmfext.media.protocol.rtp.vp8.DataSource;

import java.awt.Dimension;
import java.util.concurrent.atomic.AtomicReference;

import javax.media.CaptureDeviceInfo;
import javax.media.Format;
import javax.media.MediaLocator;
import javax.media.format.VideoFormat;
import javax.media.format.YUVFormat;
import javax.media.protocol.CaptureDevice;

import com.veldano.jmfext.device.MediaDeviceImpl;
import org.jitsi.impl.neomedia.format.ParameterizedVideoFormat;
import org.jitsi.service.neomedia.MediaDirection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Media Device for RTP VP8 packets.
 *
 * <p>
 * Each stream created with access to device will have own data source supplied
 * by internal reference; Includes input and output format.
 * 
 * </p>
 *
 */
public class VP8MediaDevice extends MediaDeviceImpl implements IVeldaNoMediaDevice {

	private Logger log = LoggerFactory.getLogger(VP8MediaDevice.class);

	/**
	 * Replaced in the constructor by the caller's format.
	 */
	public ParameterizedVideoFormat outputFormat = new ParameterizedVideoFormat("VP8/rtp");

	/**
	 * Replaced in the constructor by a YUV format carrying the caller's frame size.
	 */
	public YUVFormat inputFormat = new YUVFormat(YUVFormat.YUV_420);

	private AtomicReference<DataSource> dataSource;

	/**
	 * Creates RTP VP8 Media Device
	 * 
	 * @param streamName
	 *            String
	 * @param format
	 *            VideoFormat
	 */
	public VP8MediaDevice(String streamName, VideoFormat format) {
		// The capture info lists the caller's format under the locator "rtp.vp8:" plus the stream
		// name, for example "rtp.vp8:cam1".
		super(new CaptureDeviceInfo(streamName, new MediaLocator("rtp.vp8:" + streamName), new Format[] { format }), MediaType.VIDEO);
		log.debug("ctor - streamName: {} format: {}", streamName, format);
		dataSource = new AtomicReference<>();
		// Only the size and the YUV_420 type are set; strides, offsets and frame rate stay
		// NOT_SPECIFIED.
		inputFormat = new YUVFormat(format.getSize(), YUVFormat.NOT_SPECIFIED,
				Format.byteArray, YUVFormat.NOT_SPECIFIED, YUVFormat.YUV_420,
				YUVFormat.NOT_SPECIFIED, YUVFormat.NOT_SPECIFIED, YUVFormat.NOT_SPECIFIED,
				YUVFormat.NOT_SPECIFIED, YUVFormat.NOT_SPECIFIED);
		// Requires a ParameterizedVideoFormat; any other VideoFormat makes this cast throw
		// ClassCastException out of the constructor.
		outputFormat = (ParameterizedVideoFormat) format;
		// If creating the source throws, the error is only logged and the reference stays empty.
		try {
			DataSource ds = new DataSource(inputFormat, outputFormat);
			this.dataSource.set(ds);
		} catch (Exception e) {
			log.warn("Exception creating ds", e);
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
				// If stop throws, the exception is swallowed and the reference is not cleared.
				this.dataSource.get().stop();
				this.dataSource.set(null);
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected CaptureDevice createCaptureDevice() {
		log.trace("createCaptureDevice: {}", this.dataSource.get());
		// Returns the shared source after refreshing its formats, so every capture device is the
		// same object.
		return this.getDataSource();
	}

	@Override
	public MediaDirection getDirection() {
		log.debug("getDirection");
		return MediaDirection.SENDONLY;
	}

	/**
	 * Sets the new size on both formats through their getSize results, then forwards it to the
	 * source; this requires a source to be held.
	 */
	public void reInit(Dimension dimension) {
		inputFormat.getSize().setSize(dimension);
		outputFormat.getSize().setSize(dimension);
		this.dataSource.get().reInit(dimension);
	}

	/**
	 * @return this dataSource, an instance of DataSource.
	 */
	@Override
	public synchronized IVeldaNoDataSource getDataSource() {
		log.trace("getDataSource");
		// The formats are copied into the source on every call, so a source handed out after
		// reInit sees the updated size.
		synchronized (this) {
			IVeldaNoDataSource ds = this.dataSource.get();
			ds.setInputFormat(inputFormat);
			ds.setOutputFormat(outputFormat);
		}
		return this.dataSource.get();
	}

	@Override
	public String toString() {
		return "VP8MediaDevice [inputFormat=" + inputFormat + ", outputFormat=" + outputFormat + "]";
	}

}
