/*
 * Tests BundleMediaStreamImpl in both directions. In the subscriber test, buffers pushed into a
 * stream's RTP sink leave as RTP through a connector that keeps each write, and incoming RTCP is
 * parsed into calls on the bundle's REMB handler. Another test joins two bundles over loopback UDP
 * with DTLS-SRTP, so a subscriber's H.264 frame passes through the sink, the socket, the receive
 * thread and the bundle to the publisher's device. The last test hands RTP carrying Opus straight
 * to a publisher bundle and expects decoded PCM at its device. LibJitsi, MediaExecutor and one
 * shared DTLS control are started once before any test.
 */
package org.jitsi.impl.neomedia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldano.io.StreamConnector;
import com.veldano.io.rtcp.RTCPCompoundPacket;
import com.veldano.io.rtcp.RTCPPacketParser;
import com.veldano.io.rtcp.RTCPREMBPacket;
import com.veldano.io.rtcp.RTCPRRPacket;
import com.veldano.io.rtp.AbstractRTPConnector;
import com.veldano.io.rtp.RTPConnectorInputStream;
import com.veldano.io.rtp.RTPConnectorOutputStream;
import com.veldano.io.rtp.transform.dtls.DtlsControl;
import com.veldano.io.rtp.transform.dtls.DtlsControlImpl;
import com.veldano.jmfext.device.MediaDeviceImpl;
import com.veldano.jmfext.media.protocol.rtp.H264MediaDevice;
import com.veldano.jmfext.media.protocol.rtp.OpusMediaDevice;
import com.veldano.jmfext.util.BufferUtil;
import com.veldano.jmfext.util.MediaExecutor;
import com.veldano.webrtc.RTCConnection;
import com.veldano.webrtc.stream.RTCSideStream;
import com.veldano.webrtc.stream.RTCSideStreamSubscriber;

import java.awt.Dimension;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.TimeUnit;

import javax.media.Buffer;
import javax.media.Format;

import org.ice4j.Transport;
import org.ice4j.TransportAddress;
import org.ice4j.socket.IceSocketWrapper;
import org.ice4j.socket.IceUdpSocketWrapper;
import org.ice4j.stack.RawMessage;
import org.jitsi.impl.neomedia.codec.audio.opus.Opus;
import org.jitsi.impl.neomedia.format.ParameterizedVideoFormat;
import org.jitsi.service.libjitsi.LibJitsi;
import org.jitsi.service.neomedia.MediaDirection;
import org.jitsi.service.neomedia.MediaStreamTarget;
import org.jitsi.service.neomedia.RawPacket;
import org.jitsi.utils.MediaType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The bundle's RTP joins: a subscriber's side-stream buffers leave as RTP packets, and a
 * publisher's received RTP packets reach its device.
 */
public class BundleMediaStreamImplTest {

	/**
	 * Shared by the tests that need no handshake; the end-to-end test builds its own pair of
	 * controls.
	 */
	static DtlsControlImpl control;

	@BeforeAll
	static void start() {
		LibJitsi.start();
		MediaExecutor.start();
		control = new DtlsControlImpl(false);
		control.setMasterSession(true);
	}

	/**
	 * Stands for the ICE transport: keeps what the stream writes.
	 */
	static class CapturingConnector extends AbstractRTPConnector {

		/**
		 * Each write is queued as its own copy, so the test polls exactly one RTP or RTCP packet
		 * per write.
		 */
		final BlockingQueue<byte[]> written = new LinkedBlockingQueue<>();

		CapturingConnector() {
			// No socket or target is given, because nothing here reaches the network.
			super(null, null, null);
		}

		@Override
		protected RTPConnectorInputStream createInputStream() {
			// No input stream, so the bundle receives packets only through direct packetReceived
			// calls.
			return null;
		}

		@Override
		protected RTPConnectorOutputStream createOutputStream() {
			return new RTPConnectorOutputStream() {
				@Override
				protected int sendToTarget(RawPacket buffer, InetSocketAddress target) {
					return 0;
				}

				@Override
				public int write(byte[] buffer, int offset, int length) {
					// The range is copied because the caller may reuse its buffer after write
					// returns.
					written.add(Arrays.copyOfRange(buffer, offset, offset + length));
					return length;
				}
			};
		}
	}

	/**
	 * Keeps the feedback that the bundle hands on.
	 */
	static class Feedback implements RTCSideStreamSubscriber {

		final List<String> calls = new ArrayList<>();

		@Override
		public void onREMB(long exp, long mantissa) {
			// Records the bitrate as mantissa shifted left by the exponent, the REMB encoding, so
			// 250000 with exponent 2 is logged as "remb 1000000".
			calls.add("remb " + (mantissa << exp));
		}

		@Override
		public void onRR(RTCPRRPacket rr) {
			// Records the cumulative loss of the first report block only.
			calls.add("rr " + rr.reports[0].getNumLost());
		}

		@Override
		public void switchingTo(RTCSideStream trackVariant) {
		}

		@Override
		public boolean isRequestingPLI() {
			// The fixed answers keep the bundle from asking for keyframes or treating the
			// subscriber as on standby.
			return false;
		}

		@Override
		public boolean isSubscriberModeStandby() {
			return false;
		}

		@Override
		public long getRtcRembValue() {
			return 0;
		}
	}

	/**
	 * A subscriber's bundle sends the side stream's buffers as RTP, and hands the browser's
	 * REMB and receiver reports, alone or in a compound packet, to its REMB handler.
	 */
	@Test
	void subscriberSendsRtpAndTakesFeedback() throws Exception {
		AudioMediaStreamImpl audio = new AudioMediaStreamImpl(null, null, control);
		audio.setDirection(MediaDirection.SENDONLY);
		audio.setPayloadType(111);
		BundleMediaStreamImpl bundle = new BundleMediaStreamImpl();
		bundle.setProperty("id", "sub");
		bundle.setAudioMediaStream(audio);
		bundle.setSrtpControl(control);
		Feedback feedback = new Feedback();
		bundle.setREMBHandler(feedback);
		CapturingConnector connector = new CapturingConnector();
		bundle.rtpConnector = connector;
		audio.setRTPConnector(connector);
		// as BundleStartTask does
		audio.setDevice(new OpusMediaDevice("sub"));
		// The sink is read from the audio stream only after start.
		bundle.start(true);

		Buffer buffer = new Buffer();
		buffer.setData(new byte[] { 9, 1, 2, 3 });
		// Offset 1 and length 3 leave out the leading 9, so the payload sent must be {1, 2, 3}.
		buffer.setOffset(1);
		buffer.setLength(3);
		buffer.setSequenceNumber(7);
		buffer.setRtpTimeStamp(960);
		AudioMediaStreamImpl.RTPSink sink = (AudioMediaStreamImpl.RTPSink) audio.getAudioSink();
		// A buffer with data is sent and reports true; a discard buffer reports false and writes
		// nothing, so only one packet waits in the queue.
		assertTrue(sink.maybeTransferBuffer(buffer));
		// the side stream ends with an empty buffer to discard
		Buffer end = new Buffer();
		end.setDiscard(true);
		assertFalse(sink.maybeTransferBuffer(end));

		ByteBuffer packet = ByteBuffer.wrap(connector.written.poll());
		// 0x80 is RTP version 2 with no padding, extension or CSRC; 111 in the next byte means the
		// marker bit is clear.
		assertEquals(0x80, packet.get() & 0xff);
		assertEquals(111, packet.get());
		assertEquals(7, packet.getShort());
		assertEquals(960, packet.getInt());
		// The SSRC is the audio stream's own source ID, the same one the feedback below is
		// addressed to.
		assertEquals(audio.getLocalSourceID(), packet.getInt());
		assertArrayEquals(new byte[] { 1, 2, 3 }, Arrays.copyOfRange(packet.array(), 12, packet.limit()));

		// REMB of 1,000,000 bit/s: exponent 2, mantissa 250000
		byte[] remb = ByteBuffer.allocate(24).put((byte) 0x8f).put((byte) 206).putShort((short) 5).putInt(1).putInt(0)
				.put("REMB".getBytes()).put((byte) 1).put((byte) 0x0b).putShort((short) 250000).putInt(audio.getLocalSourceID()).array();
		// Version 2, one report block (0x81), type 201 and length 7, i.e. eight 32-bit words = 32
		// bytes; the block's second word 5 means fraction lost 0 and cumulative lost 5, followed
		// by highest sequence 100.
		byte[] rr = ByteBuffer.allocate(32).put((byte) 0x81).put((byte) 201).putShort((short) 7).putInt(1)
				.putInt(audio.getLocalSourceID()).putInt(5).putInt(100).putInt(0).putInt(0).putInt(0).array();
		// 56 bytes = the 32-byte report followed by the 24-byte REMB, parsed as one compound
		// packet.
		byte[] compound = ByteBuffer.allocate(56).put(rr).put(remb).array();
		// a REMB cut short is skipped
		bundle.packetReceived(new RawPacket(remb, 0, 16));
		bundle.packetReceived(new RawPacket(remb, 0, remb.length));
		bundle.packetReceived(new RawPacket(compound, 0, compound.length));
		// a receiver report that starts further into its buffer
		bundle.packetReceived(new RawPacket(ByteBuffer.allocate(36).putInt(0).put(rr).array(), 4, rr.length));
		// Full REMB, then the compound packet's report and REMB in that order, then the offset
		// report.
		assertEquals(Arrays.asList("remb 1000000", "rr 5", "remb 1000000", "rr 5"), feedback.calls);

		// the bitrate hints sent at start: REMB, or TMMBR (exponent 6 bits, mantissa 17 bits)
		audio.maybeSendRemb(0, 1000000);
		byte[] sent = connector.written.poll();
		// The sent REMB comes back through the project's own parser, and only the product mantissa
		// << exp is checked, whatever split was chosen.
		RTCPREMBPacket sentRemb = (RTCPREMBPacket) ((RTCPCompoundPacket) new RTCPPacketParser().parse(sent, 0, sent.length)).packets[0];
		assertEquals(1000000, sentRemb.mantissa << sentRemb.exp);
		audio.maybeSendTmmbr(0, 1000000);
		ByteBuffer tmmbr = ByteBuffer.wrap(connector.written.poll());
		// 0x83 is format 3 and 205 is the transport feedback type, the TMMBR layout.
		assertEquals(0x83, tmmbr.get() & 0xff);
		assertEquals(205, tmmbr.get() & 0xff);
		// Offset 16 skips the 4-byte header, sender SSRC, media SSRC and the FCI's SSRC to reach
		// the MxTBR word: exponent in the top 6 bits, then a 17-bit mantissa, with 9 overhead bits
		// below.
		int mxtbr = tmmbr.getInt(16);
		assertEquals(1000000, ((mxtbr >> 9) & 0x1ffff) << (mxtbr >>> 26));
	}

	static MediaDeviceImpl receiver(MediaType type, BlockingQueue<Buffer> received) {
		return new MediaDeviceImpl(type) {
			@Override
			public void onReceive(Buffer buffer) {
				// Every buffer the stream delivers is queued for the test to poll.
				received.add(buffer);
			}

			@Override
			public MediaDirection getDirection() {
				return MediaDirection.RECVONLY;
			}
		};
	}

	static RawPacket rtp(int payloadType, int sequence, long timestamp, byte[] payload) {
		// A 12-byte version 2 header with the marker clear and the fixed SSRC 0x1234, followed by
		// the payload; the timestamp is cut to 32 bits.
		byte[] rtp = ByteBuffer.allocate(12 + payload.length).put((byte) 0x80).put((byte) payloadType)
				.putShort((short) sequence).putInt((int) timestamp).putInt(0x1234).put(payload).array();
		return new RawPacket(rtp, 0, rtp.length);
	}

	/**
	 * A UDP socket on loopback, read into the queue that the connector's receive thread drains.
	 */
	public static class Loopback implements StreamConnector {

		/**
		 * Bound to an ephemeral loopback port; the other Loopback's address becomes the bundle's
		 * target.
		 */
		protected final DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());

		protected final LinkedTransferQueue<RawMessage> queue = new LinkedTransferQueue<>();

		public Loopback() throws Exception {
			TransportAddress local = new TransportAddress(socket.getLocalAddress(), socket.getLocalPort(), Transport.UDP);
			// A daemon thread fills the queue and stops on the first receive error, which is how
			// closing the socket ends it.
			Thread reader = new Thread(() -> {
				// One 1500-byte packet is reused for every receive; longer datagrams are cut to
				// 1500.
				DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
				while (!socket.isClosed()) {
					try {
						socket.receive(p);
					} catch (Exception e) {
						return;
					}
					// The copy keeps each message apart from the reused receive buffer.
					byte[] data = Arrays.copyOf(p.getData(), p.getLength());
					// Each message records the sender as its remote address and this socket as its
					// local one.
					queue.add(RawMessage.build(data, data.length, new TransportAddress(p.getAddress(), p.getPort(), Transport.UDP), local));
				}
			});
			reader.setDaemon(true);
			reader.start();
		}

		@Override
		public IceSocketWrapper getSocket() {
			return new IceUdpSocketWrapper(socket);
		}

		@Override
		public BlockingQueue<RawMessage> getIncomingMessageQueue() {
			return queue;
		}

		@Override
		public String getName() {
			return "loopback" + socket.getLocalPort();
		}

		@Override
		public void setName(String name) {
		}

		@Override
		public Protocol getProtocol() {
			return Protocol.UDP;
		}
	}

	/**
	 * An input stream whose connector has no socket starts no receive thread, and still closes.
	 */
	@Test
	void inputStreamWithoutSocketCloses() throws Exception {
		RTPConnectorInputStream input = new RTPConnectorInputStream(new Loopback() {
			@Override
			public IceSocketWrapper getSocket() {
				return null;
			}
		}, null);
		// A transformer is attached before close, so close runs with a transform chain present
		// even though no receive thread started.
		input.addTransformer(control.getTransformEngine().getRTPTransformer());
		input.close();
	}

	static BundleMediaStreamImpl bundle(VideoMediaStreamImpl video, DtlsControlImpl control, Loopback local, Loopback remote) {
		BundleMediaStreamImpl bundle = new BundleMediaStreamImpl(null, video);
		bundle.setProperty("id", local.getName());
		// A bare RTCConnection is set as the owner; its id is this side's loopback name, which is
		// unique per port.
		bundle.setOwner(new RTCConnection());
		bundle.setSrtpControl(control);
		// as RTCStream.setupMediaConnectors does once ICE has selected the pair
		bundle.setConnector(local);
		InetSocketAddress peer = (InetSocketAddress) remote.socket.getLocalSocketAddress();
		// The same remote address serves as both RTP and RTCP target, since the bundle carries
		// both over one socket.
		bundle.setTarget(new MediaStreamTarget(peer, peer));
		return bundle;
	}

	/**
	 * A subscriber's video reaches a publisher's device: RTP from the sink, DTLS-SRTP over
	 * loopback, the receive thread, the bundle and the video stream's queue.
	 */
	@Test
	void subscriberVideoReachesPublisherDeviceOverDtlsSrtp() throws Exception {
		DtlsControlImpl subscriberControl = new DtlsControlImpl(false);
		DtlsControlImpl publisherControl = new DtlsControlImpl(false);
		subscriberControl.setMasterSession(true);
		publisherControl.setMasterSession(true);
		// ACTIVE makes the subscriber open the DTLS handshake and PASSIVE makes the publisher wait
		// for it; each side holds the other's SHA-256 fingerprint to check the peer's certificate.
		subscriberControl.setSetup(DtlsControl.Setup.ACTIVE);
		publisherControl.setSetup(DtlsControl.Setup.PASSIVE);
		subscriberControl.setRemoteFingerprints(Collections.singletonMap("sha-256", publisherControl.getLocalFingerprint()));
		publisherControl.setRemoteFingerprints(Collections.singletonMap("sha-256", subscriberControl.getLocalFingerprint()));
		Loopback subscriberSide = new Loopback();
		Loopback publisherSide = new Loopback();

		BlockingQueue<Buffer> received = new LinkedBlockingQueue<>();
		VideoMediaStreamImpl publisherVideo = new VideoMediaStreamImpl(null, null, publisherControl);
		publisherVideo.setPayloadType(126);
		publisherVideo.setDevice(receiver(MediaType.VIDEO, received));
		// The publisher bundle sends to the subscriber's socket and starts with false; the
		// subscriber below sends to the publisher's socket and starts with true.
		bundle(publisherVideo, publisherControl, publisherSide, subscriberSide).start(false);

		VideoMediaStreamImpl subscriberVideo = new VideoMediaStreamImpl(null, null, subscriberControl);
		subscriberVideo.setPayloadType(126);
		subscriberVideo.setDevice(new H264MediaDevice("e2e", new ParameterizedVideoFormat("h264/rtp", new Dimension(320, 240),
				Format.NOT_SPECIFIED, Format.byteArray, 0f, Collections.singletonMap("packetization-mode", "1"))));
		bundle(subscriberVideo, subscriberControl, subscriberSide, publisherSide).start(true);

		Buffer frame = new Buffer();
		// 0x65 is an H.264 NAL header of type 5, an IDR slice; it is small enough to go in one
		// packet with packetization mode 1.
		frame.setData(new byte[] { 0x65, 1, 2 });
		frame.setLength(3);
		frame.setSequenceNumber(5);
		frame.setRtpTimeStamp(90000);
		frame.setFlags(Buffer.FLAG_RTP_MARKER);
		VideoMediaStreamImpl.RTPSink sink = (VideoMediaStreamImpl.RTPSink) subscriberVideo.getVideoSink();
		Buffer buffer = null;
		// packets sent before the handshake ends are dropped
		for (int i = 0; i < 20 && buffer == null; i++) {
			sink.maybeTransferBuffer(frame);
			buffer = received.poll(500, TimeUnit.MILLISECONDS);
		}
		assertNotNull(buffer);
		assertArrayEquals(new byte[] { 0x65, 1, 2 }, (byte[]) buffer.getData());
		assertEquals(5, buffer.getSequenceNumber());
		assertTrue((buffer.getFlags() & Buffer.FLAG_RTP_MARKER) != 0);
		// The publisher learns the sender's SSRC from the packets it receives.
		assertEquals(subscriberVideo.getLocalSourceID(), publisherVideo.getRemoteSourceID());
	}

	/**
	 * A publisher's bundle decodes received Opus for its audio device.
	 */
	@Test
	void publisherDecodesReceivedOpusForItsDevice() throws Exception {
		BlockingQueue<Buffer> received = new LinkedBlockingQueue<>();
		AudioMediaStreamImpl audio = new AudioMediaStreamImpl(null, null, control);
		audio.setPayloadType(111);
		audio.setFormat(LibJitsi.getMediaService().getFormatFactory().createMediaFormat("opus", 48000, 2));
		audio.setDevice(receiver(MediaType.AUDIO, received));
		BundleMediaStreamImpl bundle = new BundleMediaStreamImpl(audio, null);
		bundle.setProperty("id", "pub");
		bundle.setSrtpControl(control);
		// The start time is set before start, as the bundle's clock needs.
		bundle.setProstreamStartTime(System.currentTimeMillis());
		bundle.start(false);

		// two 20 ms Opus frames (the first only starts the stream's clock)
		long encoder = Opus.encoder_create(48000, 2);
		byte[] frame = new byte[1000];
		// 3840 zero bytes are 960 stereo 16-bit samples per channel, 20 ms of silence at 48 kHz,
		// coded as one Opus frame.
		int length = Opus.encode(encoder, new byte[3840], 0, 960, frame, 0, frame.length);
		Opus.encoder_destroy(encoder);
		byte[] payload = Arrays.copyOf(frame, length);
		bundle.packetReceived(rtp(111, 1, 0, payload));
		// Timestamp 960 is one 20 ms frame after the first at 48 kHz.
		bundle.packetReceived(rtp(111, 2, 960, payload));
		Buffer buffer = received.poll(5, TimeUnit.SECONDS);
		assertNotNull(buffer);
		// The decoded frame is 960 samples × 2 channels × 2 bytes = 3840 bytes, which BufferUtil
		// reads as 20 ms.
		assertEquals(3840, buffer.getLength());
		assertEquals(20, BufferUtil.getMilliseconds(buffer));
	}

}
