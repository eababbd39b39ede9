package org.jitsi.impl.neomedia;

import com.veldano.io.StreamConnector;
import com.veldano.io.rtcp.RTCPFBPacket;
import com.veldano.io.rtcp.RTCPPacket;
import com.veldano.io.rtcp.RTCPREMBPacket;
import com.veldano.io.rtp.AbstractRTPConnector;
import com.veldano.io.rtp.transform.RTPTransformTCPConnector;
import com.veldano.io.rtp.transform.RTPTransformUDPConnector;
import com.veldano.io.rtp.transform.TransformEngine;
import com.veldano.io.rtp.transform.srtp.SrtpControl;
import com.veldano.jmfext.procesor.IProRTPInputProcessor;
import com.veldano.jmfext.util.BufferUtil;
import com.veldano.jmfext.util.MediaExecutor;
import com.veldano.webrtc.RTCConnection;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLongArray;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.Processor;
import javax.media.format.AudioFormat;
import javax.media.format.VideoFormat;
import javax.media.protocol.BufferTransferHandler;
import javax.media.protocol.DataSource;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;
import javax.media.rtp.ReceiveStream;

import org.jitsi.impl.neomedia.device.AbstractMediaDevice;
import org.jitsi.impl.neomedia.device.AudioMediaDeviceSession;
import org.jitsi.impl.neomedia.device.MediaDeviceSession;
import org.jitsi.impl.neomedia.device.VideoMediaDeviceSession;
import org.jitsi.impl.neomedia.format.MediaFormatImpl;
import org.jitsi.impl.neomedia.rtp.StreamRTPManager;
import org.jitsi.service.neomedia.MediaDirection;
import org.jitsi.service.neomedia.MediaStream;
import org.jitsi.service.neomedia.MediaStreamTarget;
import org.jitsi.service.neomedia.RTPExtension;
import org.jitsi.service.neomedia.RawPacket;
import org.jitsi.service.neomedia.device.MediaDevice;
import org.jitsi.service.neomedia.format.MediaFormat;
import org.jitsi.util.RTCPUtils;
import org.jitsi.utils.MediaType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the project's RTP media streams: one kind of media sent and received through the
 * project's connectors (ICE socket, DTLS/SRTP transform), with the device session that produces or
 * consumes its media.
 */
public abstract class MediaStreamImpl implements IProRTPInputProcessor {

	/**
	 * Orders packets by RTP sequence number, across the 16-bit wrap.
	 */
	static final Comparator<RawPacket> SEQUENCE_ORDER = (a, b) -> (short) (a.getSequenceNumber() - b.getSequenceNumber());

	protected Logger log = LoggerFactory.getLogger(MediaStreamImpl.class);

	protected Set<ReceiveStream> receiveStreams = new CopyOnWriteArraySet<>();

	/**
	 * Received packets, taken in sequence order.
	 */
	protected PriorityBlockingQueue<RawPacket> reorderingPacketQue = new PriorityBlockingQueue<>(16, SEQUENCE_ORDER);

	protected int targetQueueSize;

	protected int[] localContributingSourceIDs;

	protected Vector<Integer> remoteSourceIDs = new Vector<>();

	protected int localSourceID = ThreadLocalRandom.current().nextInt();

	protected int remoteSourceID;

	protected long dropped;

	protected boolean started;

	protected SrtpControl srtpControl;

	protected AtomicBoolean pusherStarted = new AtomicBoolean();

	protected Future<?> queProcessorFuture;

	/**
	 * Keys of the packets waiting in {@link #processorQue}, taken in order by the tag processor.
	 */
	protected PriorityBlockingQueue<Long> packetQue = new PriorityBlockingQueue<>();

	protected Map<Long, RawPacket> processorQue = new ConcurrentHashMap<>();

	protected AtomicInteger queDepth = new AtomicInteger();

	private final AtomicBoolean tagProcessorStarted = new AtomicBoolean();

	protected MediaDirection direction;

	protected MediaDirection startedDirection;

	protected boolean sendStreamsAreCreated;

	protected Map<Byte, MediaFormat> dynamicRTPPayloadTypes = new HashMap<>();

	protected AbstractRTPConnector rtpConnector;

	protected final Stats stats = new Stats();

	protected RTCConnection owner;

	protected TransformEngine transformEngineChain;

	private final Map<String, Object> properties = new ConcurrentHashMap<>();

	private final Map<Byte, RTPExtension> rtpExtensions = new HashMap<>();

	private int payloadType = -1;

	private MediaFormat format;

	private AbstractMediaDevice device;

	private MediaDeviceSession deviceSession;

	private StreamRTPManager rtpManager;

	private boolean mute;

	/**
	 * The sender of this stream's RTP, installed as the transfer handler of the device session's
	 * output streams.
	 */
	private final RTPSink sink = new RTPSink();

	/**
	 * Whether the sink was given to the output streams of the device session.
	 */
	private volatile boolean sinkInstalled;

	public MediaStreamImpl(StreamConnector connector, MediaDevice device, SrtpControl srtpControl) {
		this.srtpControl = srtpControl;
		if (device != null) {
			setDevice(device);
		}
		if (connector != null) {
			setConnector(connector);
		}
	}

	public abstract MediaType getMediaType();

	/**
	 * Handles one received RTP packet, in sequence order.
	 */
	abstract void processPacket(RawPacket packet);

	public void setOwner(RTCConnection owner) {
		this.owner = owner;
	}

	public void setProperty(String name, Object value) {
		if (value == null) {
			properties.remove(name);
		} else {
			properties.put(name, value);
		}
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public void setDirection(MediaDirection direction) {
		this.direction = direction;
	}

	public MediaDirection getDirection() {
		return direction;
	}

	public void setPayloadType(int payloadType) {
		this.payloadType = payloadType;
	}

	public int getPayloadType() {
		return payloadType;
	}

	public int getLocalSourceID() {
		return localSourceID;
	}

	public int getRemoteSourceID() {
		return remoteSourceID;
	}

	public boolean isStarted() {
		return started;
	}

	public void setFormat(MediaFormat format) {
		this.format = format;
		MediaDeviceSession session = getDeviceSession();
		if (session != null && format != null) {
			session.setFormat(format);
		}
	}

	/**
	 * @return the format set on this stream, else the format of its device session
	 */
	public MediaFormat getFormat() {
		MediaDeviceSession session = getDeviceSession();
		return (format == null && session != null) ? session.getFormat() : format;
	}

	/**
	 * @return the frame rate of the stream's format, or a value below 1 when it has none
	 */
	double getFrameRate() {
		MediaFormat mediaFormat = getFormat();
		Format jmfFormat = (mediaFormat instanceof MediaFormatImpl) ? ((MediaFormatImpl<?>) mediaFormat).getFormat() : null;
		if (jmfFormat instanceof AudioFormat) {
			return ((AudioFormat) jmfFormat).getFrameRate();
		}
		return (jmfFormat instanceof VideoFormat) ? ((VideoFormat) jmfFormat).getFrameRate() : -1;
	}

	public void addDynamicRTPPayloadType(byte rtpPayloadType, MediaFormat format) {
		dynamicRTPPayloadTypes.put(rtpPayloadType, format);
	}

	public void addRTPExtension(byte id, RTPExtension extension) {
		rtpExtensions.put(id, extension);
	}

	/**
	 * @return the minimum priority that formats of this stream must have to be acceptable
	 */
	protected int getPriority() {
		return Integer.MAX_VALUE;
	}

	public boolean isMute() {
		return mute;
	}

	public void setMute(boolean mute) {
		this.mute = mute;
		MediaDeviceSession session = getDeviceSession();
		if (session != null) {
			session.setMute(mute);
		}
		if (device instanceof com.veldano.jmfext.device.MediaDeviceImpl) {
			((com.veldano.jmfext.device.MediaDeviceImpl) device).mute(mute);
		}
	}

	public AbstractMediaDevice getDevice() {
		return device;
	}

	/**
	 * Makes the device the source or the sink of this stream's media, through a new device
	 * session.
	 */
	public void setDevice(MediaDevice device) {
		if (device == null) {
			throw new NullPointerException("device");
		}
		MediaDeviceSession oldSession = getDeviceSession();
		if (oldSession != null && oldSession.getDevice() == device) {
			return;
		}
		this.device = (AbstractMediaDevice) device;
		MediaDirection startDirection = MediaDirection.INACTIVE;
		if (oldSession != null) {
			startDirection = oldSession.getStartedDirection();
			removePropertyChangeListener();
			oldSession.close();
		}
		MediaDeviceSession session = MediaType.VIDEO.equals(this.device.getMediaType())
				? new DirectVideoSession(this.device) : new DirectAudioSession(this.device);
		setDeviceSession(session);
		addPropertyChangeListener();
		if (format != null) {
			session.setFormat(format);
		}
		session.setMute(mute);
		deviceSessionChanged(oldSession, session);
		session.start(startDirection);
	}

	void setDeviceSession(MediaDeviceSession deviceSession) {
		this.deviceSession = deviceSession;
	}

	MediaDeviceSession getDeviceSession() {
		return deviceSession;
	}

	void addPropertyChangeListener() {
	}

	void removePropertyChangeListener() {
	}

	/**
	 * Moves the send streams of this stream to a new device session.
	 */
	protected void deviceSessionChanged(MediaDeviceSession oldValue, MediaDeviceSession newValue) {
		log.debug("Device session changed: {} -> {}", oldValue, newValue);
		if (sendStreamsAreCreated && newValue != null) {
			createSendStreams(getRTPManager(true), newValue, 0);
		}
	}

	/**
	 * Sets the transport of this stream, building the RTP connector for its protocol.
	 */
	public void setConnector(StreamConnector connector) {
		if (connector == null) {
			throw new NullPointerException("connector");
		}
		if (rtpConnector != null && rtpConnector.getConnector() == connector) {
			return;
		}
		rtpConnector = StreamConnector.Protocol.TCP.equals(connector.getProtocol())
				? new RTPTransformTCPConnector(connector, this, owner) : new RTPTransformUDPConnector(connector, this, owner);
		srtpControl.setConnector(rtpConnector);
		transformEngineChain = createTransformEngineChain();
		if (rtpConnector instanceof RTPTransformTCPConnector) {
			((RTPTransformTCPConnector) rtpConnector).setEngine(transformEngineChain);
		} else {
			((RTPTransformUDPConnector) rtpConnector).setEngine(transformEngineChain);
		}
	}

	/**
	 * Shares an RTP connector that another stream built, as the streams of a bundle do.
	 */
	public void setRTPConnector(AbstractRTPConnector rtpConnector) {
		this.rtpConnector = rtpConnector;
	}

	/**
	 * Sets the peer and opens the connector's streams: the receive thread starts, and what is
	 * written goes to the peer.
	 */
	public void setTarget(MediaStreamTarget target) {
		if (rtpConnector != null && target != null) {
			try {
				rtpConnector.getDataOutputStream().addTarget(target.getDataAddress());
				rtpConnector.getDataInputStream();
			} catch (IOException e) {
				log.warn("Failed to open the connector's streams", e);
			}
		}
	}

	protected TransformEngine createTransformEngineChain() {
		return srtpControl.getTransformEngine();
	}

	@Override
	public SrtpControl getSrtpControl() {
		return srtpControl;
	}

	/**
	 * Called by the RTP connector with each received and decrypted packet.
	 */
	@Override
	public void packetReceived(RawPacket packet) {
		stats.update(0, 1);
		stats.update(1, packet.getLength());
		if (RTCPUtils.isRtcp(packet.getBuffer(), packet.getOffset(), packet.getLength())) {
			log.trace("RTCP is not handled here: {}", packet);
		} else if (!offer(packet)) {
			log.warn("Packet was not accepted");
		}
	}

	/**
	 * Queues a received RTP packet to be handled in sequence order.
	 *
	 * @return whether the queue took the packet
	 */
	public boolean offer(RawPacket packet) {
		int ssrc = packet.getSSRC();
		if (remoteSourceID != ssrc) {
			remoteSourceID = ssrc;
			if (!remoteSourceIDs.contains(ssrc)) {
				remoteSourceIDs.add(ssrc);
			}
		}
		if (tagProcessorStarted.compareAndSet(false, true)) {
			MediaExecutor.submit(this::processTags);
		}
		return reorderingPacketQue.offer(packet);
	}

	/**
	 * The tag processor: hands the packets that the pusher keyed in {@link #packetQue} to
	 * {@link #processPacket(RawPacket)}, in key order.
	 */
	private void processTags() {
		while (tagProcessorStarted.get()) {
			try {
				Long key = packetQue.poll(100L, TimeUnit.MILLISECONDS);
				RawPacket packet = null;
				// the pusher adds the key just before it puts the packet
				while (key != null && (packet = processorQue.remove(key)) == null && tagProcessorStarted.get()) {
					Thread.sleep(1L);
				}
				if (packet != null) {
					processPacket(packet);
				}
			} catch (InterruptedException e) {
				break;
			} catch (Exception e) {
				log.warn("Exception processing packet", e);
			}
		}
	}

	public StreamRTPManager getRTPManager(boolean create) {
		if (rtpManager == null && create) {
			rtpManager = new OwnedRTPManager(this);
			registerCustomCodecFormats(rtpManager);
		}
		return rtpManager;
	}

	public Collection<ReceiveStream> getReceiveStreams() {
		return receiveStreams;
	}

	public void start() {
		if (!started) {
			start(getDirection());
			started = true;
		}
	}

	protected void start(MediaDirection direction) {
		if (direction.allowsSending()) {
			startSendStreams();
			MediaDeviceSession session = getDeviceSession();
			if (session != null) {
				session.start(MediaDirection.SENDONLY);
			}
		}
		if (direction.allowsReceiving()) {
			startReceiveStreams();
		}
		startedDirection = direction;
	}

	protected void startSendStreams() {
		if (!sendStreamsAreCreated) {
			createSendStreams();
		}
		startSendStreams(getRTPManager(false));
	}

	protected void startSendStreams(StreamRTPManager rtpManager) {
		if (rtpManager != null) {
			((OwnedRTPManager) rtpManager).stream.sink.started = true;
		}
	}

	protected void startReceiveStreams() {
		getRTPManager(true);
	}

	protected void createSendStreams() {
		MediaDeviceSession session = getDeviceSession();
		if (session != null) {
			createSendStreams(getRTPManager(true), session, 0);
		}
	}

	/**
	 * Creates the send streams of a device session: each output stream of the session is given
	 * the sink that sends its buffers as RTP on the connector of the stream that owns the RTP
	 * manager.
	 *
	 * @param startTime when the session's stream started, in milliseconds
	 */
	protected void createSendStreams(StreamRTPManager rtpManager, MediaDeviceSession deviceSession, long startTime) {
		MediaStreamImpl owner = ((OwnedRTPManager) rtpManager).stream;
		DataSource output = deviceSession.getOutputDataSource();
		log.debug("createSendStreams {} start time: {}", owner, startTime);
		if (output instanceof PushBufferDataSource) {
			for (PushBufferStream stream : ((PushBufferDataSource) output).getStreams()) {
				stream.setTransferHandler(owner.sink);
			}
			owner.sinkInstalled = true;
			sendStreamsAreCreated = true;
		} else {
			log.warn("No output to send from device session: {}", deviceSession);
		}
	}

	/**
	 * @return the handler that the send streams gave an output stream of the device session: each
	 *         of them has this stream's sink (the session's data source wraps its streams anew on
	 *         each call, so they are not compared)
	 */
	BufferTransferHandler getTransferHandler(PushBufferStream stream) {
		return sinkInstalled ? sink : null;
	}

	protected void registerCustomCodecFormats(StreamRTPManager rtpManager) {
	}

	/**
	 * Stops sending and the handing on of received packets.
	 */
	public void stop() {
		started = false;
		sink.started = false;
		stopInternal();
	}

	public void close() {
		stop();
		stopInternal();
		if (rtpConnector != null) {
			rtpConnector.close();
		}
		if (deviceSession != null) {
			deviceSession.close();
		}
	}

	protected void stopInternal() {
		pusherStarted.set(false);
		tagProcessorStarted.set(false);
		if (queProcessorFuture != null) {
			queProcessorFuture.cancel(true);
			queProcessorFuture = null;
		}
		reorderingPacketQue.clear();
		packetQue.clear();
		processorQue.clear();
	}

	protected void onPublisherDropPackets(int count) {
		dropped += count;
	}

	/**
	 * Receives notice from the RTP connector that it has hit a fatal error.
	 */
	public void socketCatastrophe() {
		log.error("Socket Catastrophe");
	}

	/**
	 * Sends the remote peer a receiver estimated maximum bitrate (REMB) for its stream.
	 *
	 * @param estimate the index of the estimate (unused for a single stream)
	 * @param bitrate the bitrate in bits per second
	 */
	public void maybeSendRemb(int estimate, long bitrate) throws IOException {
		sendRTCP(new RTCPREMBPacket(localSourceID & 0xffffffffL, bitrate, new long[] { remoteSourceID & 0xffffffffL }));
	}

	/**
	 * Sends the remote peer a temporary maximum media bitrate request (TMMBR) for its stream.
	 *
	 * @param estimate the index of the estimate (unused for a single stream)
	 * @param bitrate the bitrate in bits per second
	 */
	public void maybeSendTmmbr(int estimate, long bitrate) throws IOException {
		int exp = 0;
		while ((bitrate >> exp) >= (1 << 17)) {
			exp++;
		}
		// the SSRC it applies to, then exponent (6 bits), mantissa (17 bits) and overhead (9 bits)
		ByteBuffer fci = ByteBuffer.allocate(8).putInt(remoteSourceID).putInt((int) ((exp << 26) | ((bitrate >> exp) << 9)));
		sendRTCP(new RTCPFBPacket(RTCPPacket.RTPFB, RTCPFBPacket.TMMBR, localSourceID & 0xffffffffL, 0, fci.array()));
	}

	/**
	 * Sends a feedback packet to the peer through this stream's connector.
	 */
	public void sendRTCP(RTCPFBPacket packet) throws IOException {
		if (rtpConnector == null) {
			throw new IOException("No connector");
		}
		byte[] data = packet.toBytes();
		rtpConnector.getDataOutputStream().write(data, 0, data.length);
	}

	/**
	 * @return a description of a data source for logging
	 */
	public static String toString(DataSource dataSource) {
		return String.valueOf(dataSource);
	}

	/**
	 * An audio device session whose device already gives RTP payloads: no processor is built (its
	 * configuration would wait for data that the device only hands to the sink), and the output is
	 * the device's own data source.
	 */
	static class DirectAudioSession extends AudioMediaDeviceSession {

		DirectAudioSession(AbstractMediaDevice device) {
			super(device);
		}

		@Override
		protected Processor createProcessor() {
			return null;
		}

		@Override
		public DataSource getOutputDataSource() {
			return getConnectedCaptureDevice();
		}
	}

	/**
	 * The video twin of {@link DirectAudioSession}.
	 */
	static class DirectVideoSession extends VideoMediaDeviceSession {

		DirectVideoSession(AbstractMediaDevice device) {
			super(device);
		}

		@Override
		protected Processor createProcessor() {
			return null;
		}

		@Override
		public DataSource getOutputDataSource() {
			return getConnectedCaptureDevice();
		}
	}

	/**
	 * The RTP manager of one stream.
	 */
	private static class OwnedRTPManager extends StreamRTPManager {

		final MediaStreamImpl stream;

		OwnedRTPManager(MediaStreamImpl stream) {
			super((MediaStream) null, null);
			this.stream = stream;
		}
	}

	/**
	 * Counters of a stream, by slot (0 packets, 1 bytes, 2 short packets, 11 RTCP, 12 sender
	 * reports, 13 malformed RTCP).
	 */
	protected static class Stats {

		private final AtomicLongArray counts = new AtomicLongArray(16);

		public void update(int slot, long delta) {
			counts.addAndGet(slot, delta);
		}

		@Override
		public String toString() {
			return counts.toString();
		}
	}

	/**
	 * Sends the buffers handed to it as RTP packets of this stream: its payload type and source
	 * id, the buffer's sequence number and RTP timestamp, and the marker of the buffer's last
	 * packet flag.
	 */
	public class RTPSink implements BufferTransferHandler {

		volatile boolean started;

		@Override
		public void transferData(PushBufferStream stream) {
			Buffer buffer = new Buffer();
			try {
				stream.read(buffer);
				maybeTransferBuffer(buffer);
			} catch (IOException e) {
				log.debug("Failed to read from {}", stream, e);
			}
		}

		/**
		 * Sends one buffer, unless the sink is stopped or the buffer is to be discarded.
		 *
		 * @return whether the packet was written
		 */
		public boolean maybeTransferBuffer(Buffer buffer) {
			if (!started || rtpConnector == null || buffer.isDiscard() || !(buffer.getData() instanceof byte[])) {
				return false;
			}
			int length = buffer.getLength();
			ByteBuffer packet = ByteBuffer.allocate(12 + length);
			packet.put((byte) 0x80);
			packet.put((byte) ((BufferUtil.isLastPacket(buffer) ? 0x80 : 0) | (payloadType & 0x7f)));
			packet.putShort((short) buffer.getSequenceNumber());
			packet.putInt((int) buffer.getRtpTimeStamp());
			packet.putInt(localSourceID);
			packet.put((byte[]) buffer.getData(), buffer.getOffset(), length);
			try {
				return rtpConnector.getDataOutputStream().write(packet.array(), 0, packet.capacity()) > 0;
			} catch (IOException e) {
				log.debug("Failed to send", e);
				return false;
			}
		}
	}

}
