package org.jitsi.impl.neomedia;

import com.veldano.io.StreamConnector;
import com.veldano.io.rtp.transform.srtp.SrtpControl;
import com.veldano.jmfext.device.MediaDeviceImpl;
import com.veldano.jmfext.util.BufferUtil;
import com.veldano.jmfext.util.MediaExecutor;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.control.FormatControl;
import javax.media.format.VideoFormat;
import javax.media.protocol.BufferTransferHandler;
import javax.media.protocol.CaptureDevice;
import javax.media.protocol.DataSource;
import javax.media.protocol.PushBufferDataSource;

import org.jitsi.impl.neomedia.format.MediaFormatImpl;
import org.jitsi.service.neomedia.RawPacket;
import org.jitsi.service.neomedia.device.MediaDevice;
import org.jitsi.service.neomedia.format.MediaFormat;
import org.jitsi.utils.MediaType;
import org.slf4j.LoggerFactory;

/**
 * The video RTP stream of a bundle. As a publisher's stream it hands each received RTP payload to
 * its device; as a subscriber's stream it sends the device's packets through {@link #getVideoSink()}.
 */
public class VideoMediaStreamImpl extends MediaStreamImpl {

	/**
	 * True if this stream belongs to a subscriber, whose incoming packets are not pushed.
	 */
	private boolean subscriber;

	public VideoMediaStreamImpl(StreamConnector connector, MediaDevice device, SrtpControl srtpControl) {
		super(connector, device, srtpControl);
		log = LoggerFactory.getLogger(VideoMediaStreamImpl.class);
	}

	@Override
	public MediaType getMediaType() {
		return MediaType.VIDEO;
	}

	public void setSubscriber(boolean subscriber) {
		this.subscriber = subscriber;
	}

	public void bundledStart() {
		log.debug("bundledStart");
		started = true;
	}

	/**
	 * Stores the SRTP control and, unless this stream belongs to a subscriber, starts the pusher
	 * that hands the packets of the reordering queue on in sequence order.
	 */
	void startInternal(SrtpControl srtpControl) {
		this.srtpControl = srtpControl;
		if (pusherStarted.compareAndSet(false, true) && !subscriber) {
			queProcessorFuture = MediaExecutor.submit(() -> {
				long order = 0;
				while (pusherStarted.get()) {
					try {
						RawPacket packet = reorderingPacketQue.poll(20L, TimeUnit.MILLISECONDS);
						if (packet != null) {
							processorQue.put(order, packet);
							packetQue.add(order++);
						}
						queDepth.set(reorderingPacketQue.size());
					} catch (InterruptedException e) {
						break;
					}
				}
			});
		}
	}

	/**
	 * Hands the payload of a received RTP packet to the device, with the packet's sequence number,
	 * RTP timestamp (90 kHz) and marker.
	 */
	@Override
	void processPacket(RawPacket packet) {
		int start = packet.getOffset() + packet.getHeaderLength();
		byte[] payload = Arrays.copyOfRange(packet.getBuffer(), start, packet.getOffset() + packet.getLength() - packet.getPaddingSize());
		MediaFormat format = getFormat();
		Buffer buffer = new Buffer();
		buffer.setFormat(format instanceof MediaFormatImpl ? ((MediaFormatImpl<?>) format).getFormat() : null);
		buffer.setData(payload);
		buffer.setLength(payload.length);
		buffer.setSequenceNumber(packet.getSequenceNumber());
		buffer.setRtpTimeStamp(packet.getTimestamp());
		buffer.setTimeStamp(packet.getTimestamp() / 90L * 1000000L);
		BufferUtil.setMilliseconds(buffer, packet.getTimestamp() / 90L);
		if ((packet.getBuffer()[packet.getOffset() + 1] & 0x80) != 0) {
			buffer.setFlags(Buffer.FLAG_RTP_MARKER);
		}
		((MediaDeviceImpl) getDevice()).onReceive(buffer);
	}

	/**
	 * Access to the packetized handler.
	 *
	 * @return the transfer handler of the first output stream of the device session
	 */
	public BufferTransferHandler getVideoSink() {
		PushBufferDataSource output = (PushBufferDataSource) getDeviceSession().getOutputDataSource();
		return getTransferHandler(output.getStreams()[0]);
	}

	/**
	 * Called by the device session when it opens a capture device. The project's devices carry the
	 * size of the stream they relay, so the size of their current format is kept.
	 *
	 * @return the size of the capture device's format, or null if it has none
	 */
	public static Dimension selectVideoSize(DataSource videoDS, int preferredWidth, int preferredHeight) {
		if (videoDS instanceof CaptureDevice) {
			for (FormatControl control : ((CaptureDevice) videoDS).getFormatControls()) {
				Format format = control.getFormat();
				if (format instanceof VideoFormat) {
					return ((VideoFormat) format).getSize();
				}
			}
		}
		return null;
	}

}
