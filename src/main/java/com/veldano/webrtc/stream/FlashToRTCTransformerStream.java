package com.veldano.webrtc.stream;

import com.google.gson.JsonObject;
import com.veldano.cluster.streams.ProfileLevelResolver;
import com.veldano.cluster.streams.Provision;
import com.veldano.cluster.streams.ProvisionIndex;
import org.jitsi.utils.MediaType;
import com.veldano.io.amf.classes.StreamData;
import com.veldano.jmfext.media.protocol.IVeldaNoMediaDevice;
import com.veldano.jmfext.util.BufferUtil;
import com.veldano.jmfext.util.MediaExecutor;
import com.veldano.media.rtp.RTPCodecEnum;
import com.veldano.override.ISideStreamSubscriber;
import com.veldano.override.ProStream;
import com.veldano.server.stream.VeldaNoIO;
import com.veldano.server.stream.rtp.handlers.codec.AAC;
import com.veldano.webrtc.codec.AudioDecoder;
import com.veldano.webrtc.codec.RTMPVideoCodec;
import com.veldano.webrtc.model.MediaSample;
import com.veldano.webrtc.plugin.WebRTCPlugin;
import com.veldano.webrtc.util.ByteUtil;
import com.veldano.webrtc.util.WebSocketUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.format.AudioFormat;

import org.apache.mina.core.buffer.IoBuffer;
import org.jitsi.impl.neomedia.format.ParameterizedVideoFormat;
import org.jitsi.service.neomedia.device.MediaDevice;
import org.red5.codec.AudioCodec;
import org.red5.codec.IStreamCodecInfo;
import org.red5.codec.VideoCodec;
import org.red5.server.api.event.IEvent;
import org.red5.server.api.event.IEventListener;
import org.red5.server.api.stream.IBroadcastStream;
import org.red5.server.api.stream.IStreamPacket;
import org.red5.server.messaging.PipeConnectionEvent;
import org.red5.server.messaging.PipeConnectionEvent.EventType;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.event.Notify;
import org.red5.server.net.rtmp.event.VideoData;
import org.red5.server.net.rtmp.event.VideoData.FrameType;
import org.red5.server.net.rtmp.message.Constants;
import org.red5.server.plugin.PluginRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlashToRTCTransformerStream implements IBufferHandler, RTCSideStream, IEventListener {

	static Logger log = LoggerFactory.getLogger(FlashToRTCTransformerStream.class);

	/*
	 * Registry of all active transformer stream instances
	 */
	private static List<FlashToRTCTransformerStream> instances = new CopyOnWriteArrayList<FlashToRTCTransformerStream>();

	// Enables global value across all streams.
	public static boolean GlobalTranscoder = false;

	public static int BUFFER_CACHE_SIZE = 200;

	/**
	 * Twice the processor count, used as the fixed pool size.
	 */
	private int numProcessors = Runtime.getRuntime().availableProcessors() * 2;
	ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(numProcessors);

	/*
	 * Identifier for this pipe built from the audio and video codecs, e.g.
	 * RTC_OPUS_VP8
	 */
	final String streamId;

	// Stream associated with device wrapper.
	ProStream stream;

	// Name of stream associated with device wrapper.
	String streamName;

	// Whether pipe is started.
	boolean started;

	// Indicates whether active.
	private AtomicBoolean active = new AtomicBoolean();

	// Bitrate for audio, default set to 56.
	private int audioBitrate = 56;

	// Bitrate for video, default set to 256.
	private int videoBitrate = 256;

	// Format/Codec for audio stream.
	private AudioCodec audioCodecInfo;

	// Format/Codec for video stream.
	private VideoCodec videoCodecInfo;

	// Media sample queue for mixing audio/video
	LinkedBlockingQueue<MediaSample> packetQueue = new LinkedBlockingQueue<>();

	// Codec type for audio stream, declared on instantiation.
	private RTPCodecEnum audioCodecType;

	// Codec type for video stream, declared on instantiation.
	RTPCodecEnum videoCodecType;

	// Wrapper for audio stream.
	RTCAudioOutputDevice audioOutput;

	// Wrapper for video stream.
	RTCVideoOutputDevice videoOutput;

	// Set to contain RTCConsumers.
	CopyOnWriteArraySet<RTCBroadcastStream> subscribers = new CopyOnWriteArraySet<RTCBroadcastStream>();

	// Deque holding the audio buffers received on one stream and written to
	// the stream.
	ConcurrentLinkedDeque<Buffer> audioBuffers = new ConcurrentLinkedDeque<>();
	// Deque holding the video buffers received on one stream and written to
	// the stream.
	ConcurrentLinkedDeque<Buffer> videoBuffers = new ConcurrentLinkedDeque<>();

	// Task used for audio transcoding.
	private Future<?> audioTask;

	// Task used for video transcoding.
	private Future<?> videoTask;

	// Handles first timestamp recieved as reference to subsequent.
	private int firstTimestamp;

	// Properties used for RTMP decoding.
	private Properties properties;

	private int currentLevel;

	private Provision provision;

	protected boolean globalPassThrough = false;

	private ParameterizedVideoFormat videoFormat;

	private AudioFormat audioFormat;

	private long lastSequenceNumber = -1;
	
	private boolean noSubscribers;
	
	private boolean videoReceived;
	
	private boolean dropUntilKeyframe;
	
	/**
	 * Constructor in accord with interface.
	 * 
	 * @param audioCodecType Codec type for audio stream, declared on instantiation.
	 * @param videoCodecType Codec type for video stream, declared on instantiation.
	 */
	public FlashToRTCTransformerStream(RTPCodecEnum audioCodecType, RTPCodecEnum videoCodecType) {
		WebRTCPlugin plugin = (WebRTCPlugin) PluginRegistry.getPlugin("Red5-Pro-Web-RTC");
		if (plugin != null) {
			properties = plugin.getProperties();
		} else {
			log.trace("WebRTCPlugin was not available, attempting to read properties from classpath");
			// read in the properties for the plugin
			InputStream propFileStream = this.getClass().getResourceAsStream("/webrtc-plugin.properties");
			properties = new Properties();
			try {
				properties.load(propFileStream);
				propFileStream.close();
			} catch (IOException e) {
				log.warn("Exception reading properties", e);
			}
		}
		this.audioCodecType = audioCodecType;
		this.videoCodecType = videoCodecType;
		this.streamId = String.format("RTC_%s_%s", audioCodecType.name(), videoCodecType.name());

		
	}

	/*
	 * A stream will possess a total number of variants. Each variant can be a
	 * different codec combination and many bitrates, it is symmetrical. Each
	 * variant must possess the same variants as the other codecs an equal to the
	 * total number of bitrate renditions
	 * 
	 * A stream will possess a provision defining the total variants and their
	 * variant ID's. Determine what level this stream represents for the provision,
	 * by locating the provision for this stream. This stream will possess an equal
	 * number of correct siblings for the alternative codecs.
	 */

	private void resolveAndRegister() {
		// resolve the current level
		final String app = stream.getScope().getContextPath();

		// Every resolver runs and the last one wins. A negative level is clamped to 0.
		ProfileLevelResolver.levelResolvers.forEach(r -> {
			currentLevel = Math.max(r.getLevel(app, streamName),0);
		});

		// The last provider that returns a non-null provision wins. With no match, provision stays
		// null and every variant lookup finds nothing.
		ProvisionIndex.providers.forEach(p -> {
			Provision prov = p.resolveProvision(app, streamName);
			if (prov != null) {
				provision = prov;
			}
		});
		log.info("resolving provision {}   {}", currentLevel, provision);
		// Joining the static registry makes this stream visible to the variant lookups of its
		// siblings. onRemove takes it out again.
		instances.add(this);
	}

	/**
	 * Returns -1 when no stream with the same provision guid, level and video codec exists;
	 * otherwise the bitrate, floored at 0. The search includes this stream itself.
	 */
	@Override
	public long hasVariant(int level) {
		boolean hasVariant = false;
		long bitrate = -1;
		if (provision != null) {
			for (FlashToRTCTransformerStream s : instances) {
				if (s.getProvision() != null && provision.getGuid().equals(s.getProvision().getGuid())) {

					if (level == s.getProvisionLevel()) {
						if (getVideoCodec() == s.getVideoCodec()) {
							bitrate = s.getBitrate();
							hasVariant = true;
							log.debug("found variant {} from {} -> {}  with codec {}", level, currentLevel,
									s.getProvisionLevel(), s.getVideoCodec());
							break;
						}
					}
				}
			}
		}
		if (!hasVariant) {
			log.warn("no variant for level {}", level);
			return bitrate;
		}
		return Math.max(0,bitrate);
	}

	/**
	 * Return all streams that are a variant that are not this level
	 * 
	 * @return variants of the same provision and video codec at other levels
	 */
	public List<FlashToRTCTransformerStream> getAllVariants() {
		List<FlashToRTCTransformerStream> streams = new ArrayList<>();
		if (provision != null) {
			for (FlashToRTCTransformerStream s : instances) {
				if (s.getProvision() != null && provision.getGuid().equals(s.getProvision().getGuid())) {

					if (getVideoCodec() == s.getVideoCodec()) {

						if (currentLevel != s.getProvisionLevel()) {
							log.trace("has variant {}  {}  with codec {}", currentLevel, s.getProvisionLevel(),
									s.getVideoCodec());
							streams.add(s);
						}
					}
				}
			}
		}
		return streams;
	}

	/**
	 * Returns null without a provision. A level equal to currentLevel can return this same stream.
	 */
	public RTCSideStream getMBR(int level) {
		log.trace("Get variant {} current {} codec {}", level, currentLevel, this.getVideoCodec());
		RTCSideStream s = null;
		if (provision != null) {
			for (FlashToRTCTransformerStream stream : instances) {
				if (stream.getProvision() != null && provision.getGuid().equals(stream.getProvision().getGuid())) {
					if (level == stream.getProvisionLevel()) {
						if (getVideoCodec() == stream.getVideoCodec()) {
							log.trace("found variant {}  {}  with codec {}", currentLevel, stream.getProvisionLevel(),
									stream.getVideoCodec());
							s = stream;
							break;
						}
					}
				}
			}
		}
		return s;
	}

	@Override
	public void switchToVariant(int level, RTCSideStreamSubscriber subscriber) {
		RTCSideStream variant = getMBR(level);

		if (variant != null) {
			subscriber.switchingTo(variant);
		} else {
			log.warn("variant not found  {}  {}", currentLevel, level);
		}
	}

	/**
	 * Pass in a subscriber when subscribed to cue it with metadata for player
	 * interface.
	 * 
	 * @param subscriber to be sent message (queued until status sent)
	 */
	@Override
	public void cueSubscriber(RTCBroadcastStream subscriber) {

	}

	/**
	 * Called by higher level.
	 * 
	 * @param stream the stream associated with the device.
	 */
	public boolean onAttach(ProStream stream) {
		// The receiver listener is registered before stream and streamName are set. notifyEvent
		// can therefore run before onAttach returns.
		stream.getReceiver().addEventListener(this);

		log.debug("onAttach: {}", stream);
		this.stream = stream;
		this.streamName = stream.getPublishedName();

		resolveAndRegister();

		// Bitrates.
		Notify metaData = stream.getMetaData();
		String str;
		if (metaData != null) {
			Map<String, Object> params = VeldaNoIO.parseMetaData(metaData);
			if (params != null) {
				if (params.containsKey("audioBR")) {
					str = params.get("audioBR").toString();
					// A value with a decimal point is truncated, so "128.7" becomes 128. Text that
					// is not a number throws out of onAttach.
					if (str.indexOf(".") < 0) {
						audioBitrate = Integer.valueOf(str);
					} else if (str.indexOf(".") >= 0) {
						audioBitrate = Double.valueOf(str).intValue();
					}
				}
				if (params.containsKey("videoBR")) {
					str = params.get("videoBR").toString();
					if (str.indexOf(".") < 0) {
						videoBitrate = Integer.valueOf(str);
					} else if (str.indexOf(".") >= 0) {
						videoBitrate = Double.valueOf(str).intValue();
					}
				}
			}
		}
		// Audio buffer wrapper, codec type determined on receipt.
		switch (audioCodecType) {
		case PCMA:
			break;
		case PCMU:
			break;
		case NONE:
			// no audio requested
			log.debug("No audio codec specified");
			break;
		default:
			audioOutput = new OpusAudioOutputDevice(this);
			audioOutput.setBitrate(audioBitrate);
		}
		// Video buffer wrapper, codec type determined on receipt.
		switch (videoCodecType) {
		case H264_PMODE0:
			videoOutput = new H264VideoOutputDevice(this);
			videoOutput.setBitrate(videoBitrate);
			videoOutput.setPacketizationMode(0);
			break;
		case H264_PMODE1:
			videoOutput = new H264VideoOutputDevice(this);
			videoOutput.setBitrate(videoBitrate);
			videoOutput.setPacketizationMode(1);
			break;
		case NONE:
			// no video requested
			log.debug("No video codec specified");
			break;
		default:
			// this is usually VP8
			videoOutput = new GenericVideoOutputDevice(this);
			videoOutput.setBitrate(videoBitrate);
		}
		IStreamCodecInfo codecInfo = stream.getCodecInfo();
		log.debug("Stream: {} codec info: {}", stream.getPublishedName(), codecInfo);
		// Execute a audio processor.
		if (audioOutput != null && codecInfo.hasAudio()) {
			MediaExecutor.submit(new AudioConfigTask(this, codecInfo, stream));
		}
		// Execute a video processor.
		if (videoOutput != null && codecInfo.hasVideo()) {
			MediaExecutor.submit(new VideoConfigTask(this, codecInfo, stream));
		}

		started = true;
		// onActivate needs stream to be set already, because it adds this object as a stream
		// listener.
		onActivate();
		return started;
	}

	/**
	 * Schedule shutdown for active stream.
	 */
	public void onRemove() {
		// Unregistering happens before the active check, so even an inactive instance leaves the
		// registry.
		instances.remove(this);
		log.info("Closing transcoder");

		if (active.compareAndSet(true, false)) {
			// The listener is removed first so no new packets arrive while the queue is cleared
			// and the tasks are awaited.
			onDeactivate();
			packetQueue.clear();
			started = false;

			if (audioTask != null) {
				try {
					// This blocks until the task ends. Its outcome and any interruption are
					// ignored.
					audioTask.get();
				} catch (Exception e) {
				}
			}
			if (videoTask != null) {
				try {
					videoTask.get();
				} catch (Exception e) {
				}
			}

			// Iterating a CopyOnWriteArraySet walks a snapshot, so onRemoveSubscriber can remove
			// entries during the loop.
			for (RTCBroadcastStream consumer : subscribers) {
				try {
					onRemoveSubscriber(consumer);
					consumer.sendUnpublish();
					consumer.stop();

				} catch (Exception e) {
					log.warn("Exception during subscriber removal", e);
				}
			}
			subscribers.clear();
			if (audioOutput != null) {
				// destroy the audio stream
				IVeldaNoMediaDevice dev = (IVeldaNoMediaDevice) audioOutput.getDevice();
				if (dev != null) {
					dev.destroy();
				}
				audioOutput.close();
				audioOutput = null;
			}
			if (videoOutput != null) {
				IVeldaNoMediaDevice dev = (IVeldaNoMediaDevice) videoOutput.getDevice();
				if (dev != null) {
					dev.destroy();
				}
				videoOutput.close();
				videoOutput = null;
			}
			stream = null;
		}
	}

	/**
	 * Activate pipe with task to push media samples to endpoint.
	 */
	public void onActivate() {
		log.info("Activate {}", streamId);
		// compareAndSet makes sure the tasks and the listener are set up once, even if onActivate
		// is called again.
		if (active.compareAndSet(false, true)) {
			audioTask = MediaExecutor.submit(new MediaTranscodeTask(this));
			videoTask = MediaExecutor.submit(new MediaPusher(this));
			log.debug("Adding packet listener");
			stream.addStreamListener(this);
		}
	}

	final String getSystemInfo() {
		JsonObject obj = new JsonObject();
		OperatingSystemMXBean stats = ManagementFactory.getOperatingSystemMXBean();
		ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
		obj.addProperty("threadCount", Long.valueOf(threadBean.getThreadCount()));
		// Each public getter of the OS bean's runtime class becomes a key: the name without "get",
		// in lower case. For example, getSystemLoadAverage gives "systemloadaverage". A failing
		// getter stores the exception's text.
		Method[] allMethods = stats.getClass().getDeclaredMethods();
		for (Method m : allMethods) {
			m.setAccessible(true);
			if (!m.getName().startsWith("get") || !Modifier.isPublic(m.getModifiers())) {
				continue;
			}
			Object value;
			try {
				value = m.invoke(stats);
			} catch (Exception e) {
				value = e;
			}
			obj.addProperty(m.getName().substring(3).toLowerCase(), String.valueOf(value));

		}
		return obj.toString();
	}

	/**
	 * Disable stream listener.
	 */
	public void onDeactivate() {
		stream.removeStreamListener(this);
	}


	/**
	 * Called by higher level.
	 * 
	 * @param subscriber to be tracked by pipe.
	 */
	@Override
	public void onAddSubscriber(ISideStreamSubscriber subscriber) {
		log.debug("onAddSubscriber {}", subscriber);
		if (subscribers.add((RTCBroadcastStream) subscriber)) {
			// Reset in case it is re-play.
			noSubscribers = false;
			PipeConnectionEvent event = PipeConnectionEvent.build(ProStream.NULL_SUBSCRIBER_PIPE,
					EventType.CONSUMER_CONNECT_PUSH, ProStream.NULL_CONSUMER, Collections.emptyMap());
			stream.onPipeConnectionEvent(event);
		} else {
			log.debug("Subscriber {} was not added", subscriber);
		}
		log.debug("Post-add subscriber count: {}", subscribers.size());
	}

	/**
	 * Called by higher level.
	 * 
	 * @param subscriber tracked by pipe and to be removed
	 */
	@Override
	public void onRemoveSubscriber(ISideStreamSubscriber subscriber) {
		log.debug("onRemoveSubscriber {}", subscriber);
		for (RTCBroadcastStream rtcBroadcastStream : subscribers) {

			// Subscribers are matched by id, not by object identity.
			if (rtcBroadcastStream.getId().equals(((RTCBroadcastStream) subscriber).getId())) {

				if (subscribers.remove(rtcBroadcastStream)) {
					PipeConnectionEvent event = PipeConnectionEvent.build(ProStream.NULL_SUBSCRIBER_PIPE,
							EventType.CONSUMER_DISCONNECT, ProStream.NULL_CONSUMER, Collections.emptyMap());
					stream.onPipeConnectionEvent(event);
					if (subscribers.size() == 0) {
						// noSubscribers is set only once video has been decoded. A stream that has
						// produced no frames yet keeps accepting video packets, so decoding can
						// start.
						noSubscribers = videoReceived;
					}
				} else {
					log.warn("Subscriber {} was not removed", subscriber);
				}
				break;
			}
		}
		log.debug("Post-remove subscriber count: {}", subscribers.size());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.red5.server.api.stream.IStreamListener#packetReceived(org.red5.server
	 * .api.stream.IBroadcastStream, org.red5.server.api.stream.IStreamPacket)
	 */
	public void packetReceived(IBroadcastStream broadcastStream, IStreamPacket packet) {

		// Video is dropped at the source when more than 120 samples are waiting or nobody is
		// watching. dropUntilKeyframe is set so that, when flow resumes, the decoder restarts on a
		// complete picture and not on a delta frame.
		if (packet instanceof VideoData && (packetQueue.size() > 120 || noSubscribers)) {
			dropUntilKeyframe = true;
			return;
		}
		// An audio overflow also sets dropUntilKeyframe, so the next video accepted after audio
		// backs up must be a keyframe too.
		if (packet instanceof AudioData && (packetQueue.size() > 120)) {
			dropUntilKeyframe = true;
			return;
		}
		// Only video clears the flag, and only on a keyframe. Audio goes on being queued while
		// video waits.
		if (dropUntilKeyframe && packet instanceof VideoData) {
			VideoData data = (VideoData) packet;
			if (data.getFrameType().equals(FrameType.KEYFRAME)) {
				dropUntilKeyframe =false;
			} else {
				return;
			}
		}
		try {
			IStreamPacket _packet = (IStreamPacket) VeldaNoIO.copy((IRTMPEvent) packet);
			byte dataType = _packet.getDataType();
			int packetTs = _packet.getTimestamp();
			// Only the first positive timestamp is captured. A 0 leaves the field unset, so the
			// next packet tries again.
			if (firstTimestamp == 0) {
				if (packetTs > 0) {
					firstTimestamp = packetTs;
				}
			}
			byte[] buf = null;
			switch (dataType) {
			case Constants.TYPE_AUDIO_DATA:
				if (audioOutput != null) {
					IoBuffer buffer = ((AudioData) _packet).getData();
					if (buffer != null) {
						if (audioCodecInfo == null) {
							// The first two bytes are only peeked at. The rewind lets the full
							// payload, header included, be copied into the sample further down.
							byte currentByte = buffer.get();
							byte nextByte = buffer.get();
							buffer.rewind();
							ByteUtil bu = new ByteUtil(currentByte);
							// The widths 4, 2, 1 and 1 add up to the eight bits of the FLV audio
							// tag header: sound format, rate index, sample size and mono/stereo.
							int codecId = bu.nibble(4);
							int rate = bu.nibble(2);
							int bits = bu.nibble(1) == 0 ? 8 : 16;
							// For sound formats 0 and 3, PCM is signed only at 16 bits. Every
							// other format is marked signed.
							boolean signed = (codecId == 3 || codecId == 0) ? (bits == 16) : true;
							int channels = 1 + bu.nibble(1);
							// convert from nibble
							switch (rate) {
							case 0:
								rate = 5500;
								break;
							case 1:
								rate = 11025;
								break;
							case 2:
								rate = 22050;
								break;
							case 3:
								rate = 44100;
								break;
							}
							String decoderClass = null;
							switch (codecId) {
							case 0:
								audioCodecInfo = AudioCodec.PCM;
								decoderClass = this.getProperty("flash.pcm.decoder");
								break;
							case 2:
								audioCodecInfo = AudioCodec.MP3;
								decoderClass = this.getProperty("flash.mp3.decoder");
								break;
							case 7:
								audioCodecInfo = AudioCodec.PCM_ALAW;
								decoderClass = this.getProperty("flash.alaw.decoder");
								break;
							case 8:
								audioCodecInfo = AudioCodec.PCM_MULAW;
								decoderClass = this.getProperty("flash.ulaw.decoder");
								break;
							case 10:
								// For AAC, a second byte of 0 marks the sequence header. Raw
								// frames that arrive before it are dropped. audioCodecInfo stays
								// null, so detection runs again on the next packet.
								if (nextByte == 0) { // 0 = config data
									log.debug("Received inband config");
									// Skip the two FLV header bytes; the next two are the
									// AudioSpecificConfig. Example: bytes 0x12 0x10 give object
									// type 0x12>>3 = 2, frequency index (2<<1)|0 = 4 and channels
									// (0x10&0x78)>>3 = 2.
									buffer.position(2);
									byte[] config = new byte[2];
									buffer.get(config);
									buffer.rewind();
									// AudioSpecificConfig
									// 5 bits is object type (aottype)
									// 4 bits is frequency index
									// 4 bits is channel configuration

									// get the object type
									int aottype = (config[0] >> 3) & 0x1f;
									// determine the frequency index and lookup the rate
									int aacSampleRate = ((config[0] & 7) << 1) | ((config[1] & 0x80) >> 7 & 1);
									// get the configured number of channels
									channels = (config[1] & 0x78) >> 3;
									// set the rate
									rate = AAC.AAC_SAMPLERATES[aacSampleRate];
									log.info("aac config sample rate {} type {} channels {}", rate, aottype, channels);
									audioCodecInfo = AudioCodec.AAC;
									decoderClass = this.getProperty("flash.aac.decoder");
								} else {
									log.debug("Waiting for config");
									return;
								}
								break;
							case 11:
								audioCodecInfo = AudioCodec.SPEEX;
								decoderClass = this.getProperty("flash.speex.decoder");
								// speex is treated as mono
								channels = 1;
								// speex is treated as 16khz narrowband
								rate = 16000;
								break;
							case 14:
								audioCodecInfo = AudioCodec.MP3_8K;
								decoderClass = this.getProperty("flash.mp3.decoder");
								// used for mp3 at 8khz
								rate = 8000;
								break;
							default:
								log.warn("Unsupported audio codec: {}", codecId);
								return;
							}
							log.debug("Using {} decoder for - codec: {} sample rate: {} channels: {} bits: {} signed: {}", decoderClass, audioCodecInfo, rate, channels, bits, signed);
							try {
								// The decoder class named in the properties must have a public
								// (int rate, int channels, int bits, boolean signed) constructor.
								// On failure this packet is dropped. audioCodecInfo is already set
								// at that point, so later packets skip detection.
								Class<?> dp = Class.forName(decoderClass);
								Constructor<?> constr = dp.getConstructor(new Class[] { int.class, int.class, int.class, boolean.class });
								AudioDecoder decoder = (AudioDecoder) constr.newInstance(rate, channels, bits, signed);
								audioOutput.setDecoder(decoder);
							} catch (Exception e) {
								log.warn("Instantiation of {} failed", decoderClass, e);
								return;
							}
							log.trace("Type: {} rate: {} channels: {}", audioCodecInfo, rate, channels);
						}
						buf = new byte[buffer.remaining()];
						buffer.get(buf);
						buffer.rewind();
						// check for AAC packet type
						if (audioCodecInfo == AudioCodec.AAC && buf[1] == 2) {
							// drop AAC end-of-stream packets
							return;
						}
						// Every sample keeps the FLV header bytes. configSent marks an AAC
						// sequence header, where buf[1] is 0. End-of-stream packets, where buf[1]
						// is 2, were dropped just above.
						boolean configSent = (audioCodecInfo == AudioCodec.AAC && buf[1] == 0);
						MediaSample sample = MediaSample.build(packetTs, buf, MediaType.AUDIO, configSent);
						sample.setSourceName(streamName);

						if (!packetQueue.offer(sample)) {
							log.warn("Audio was not accepted");
						}
					}
				}
				break;
			case Constants.TYPE_VIDEO_DATA:
				if (videoOutput != null) {
					IoBuffer buffer = ((VideoData) _packet).getData();
					if (buffer != null) {
						if (videoCodecInfo == null) {
							String decoderClass = null;
							// The low nibble of the FLV video header is the codec id, and only 7
							// (AVC) is accepted. The header byte is read and then rewound, so the
							// sample still starts with it.
							final int firstByte = buffer.get() & 0x0f;
							switch (firstByte) {
							case 7: // h.264
								videoCodecInfo = VideoCodec.AVC;
								// A VP8 output needs a real H.264 decoder so the video can be
								// transcoded. Any other output codec takes the H.264 unchanged
								// through the pass-through decoder.
								if (RTPCodecEnum.VP8.equals(videoCodecType)) {
									decoderClass = this.getProperty("flash.h264.decoder");									
								} else {
									decoderClass = "com.veldano.webrtc.codec.H264PassThruVideoDecoder";
								}
								try {
									Class<?> dc = Class.forName(decoderClass);
									this.videoOutput.setDecoder((RTMPVideoCodec) dc.newInstance());
								} catch (Exception e) {
									log.warn("Instantiation of {} failed", decoderClass, e);
									return;
								}
								log.debug("Using {} decoder for - codec: {}", decoderClass, videoCodecInfo);
								buffer.rewind();
								break;
							default:
								log.warn("Unsupported video codec: {}", firstByte);
								return;
							}
						}
						// process if no exception
						if (videoCodecInfo == VideoCodec.AVC) {
							// h264 specifics
							buf = new byte[buffer.remaining()];
							buffer.get(buf);
							buffer.rewind();
							// check for AVC/H24 end-of-stream
							if (videoCodecInfo == VideoCodec.AVC && buf[1] == 2) {
								// drop AVC end-of-stream packets
								return;
							}
							// buf[1] == 0 marks the AVC sequence header, and the sample is flagged
							// so the downstream side can tell config from frames.
							boolean configSent = (videoCodecInfo == VideoCodec.AVC && buf[1] == 0);
							MediaSample sample = MediaSample.build(packetTs, buf, MediaType.VIDEO, configSent);
							sample.setSourceName(streamName);
							// 0x17 is the keyframe frame type (1) combined with AVC (7).
							if (buf[0] == 0x17){
								sample.setFlags(Buffer.FLAG_KEY_FRAME);
							}
							if (!packetQueue.offer(sample)) {
								log.warn("Video was not accepted");
							}
						}
					}
				}
				break;
			case Constants.TYPE_STREAM_METADATA:
				log.trace("Received metadata");
				try {
					Notify notify = (Notify) _packet;
					Map<String, Object> metaDataMap = VeldaNoIO.parseMetaData(notify);					
					JsonObject metaOb = new JsonObject();
					JsonObject dataOb = new JsonObject();
					WebSocketUtils.serializeMap(dataOb, metaDataMap);
					metaOb.add("data", dataOb);
					metaOb.addProperty("type", "metadata");
					metaOb.addProperty("method", notify.getAction());				
					MediaExecutor.submit(new MetaDataPusher(this, metaOb));
				} catch (Throwable t) {
					log.warn("Exception handling metadata", t);
				}
				break;
			default:
				log.trace("Unhandled packet type: {}", dataType);
			}
		} catch (Exception e) {
			log.debug("Exception in receive packet", e);
		}
	}

	/**
	 * Queues a decoded audio buffer.
	 */
	@Override
	public void audioBufferReceived(Buffer buffer) {
		// This threshold only logs; nothing is dropped or bounded here.
		if (this.audioBuffers.size() > 200) {
			log.debug("Audio buffer exceeding expected limit: {}", audioBuffers.size());
		}
		if (log.isDebugEnabled()) {
			// Consecutive sequence numbers differ by -1, and any other difference is logged.
			// lastSequenceNumber is only updated while debug logging is on.
			if (lastSequenceNumber - buffer.getSequenceNumber() != -1) {
				log.debug("dropped audio {}", lastSequenceNumber - buffer.getSequenceNumber());
			}
			lastSequenceNumber = buffer.getSequenceNumber();
		}
		audioBuffers.add(buffer);

	}

	/**
	 * Queues a decoded video buffer, unless there are no subscribers.
	 */
	@Override
	public void videoBufferReceived(Buffer buffer) {
		// This threshold only logs; the deque is not bounded here.
		if (videoBuffers.size() > 1000) {
			log.debug("Video buffer exceeding expected limit: {}", videoBuffers.size());
		}
		if (!videoReceived) {
			videoReceived  = true;
		}
		// A decoded frame with no subscribers sets noSubscribers. packetReceived then drops video
		// before decoding and, once a subscriber returns, restarts at a keyframe.
		if (subscribers.size() == 0) {
			noSubscribers= true;
			return;
		}
		videoBuffers.add(buffer);

	}

	/**
	 * Wrapped audio buffer device to be returned for MediaSession.
	 * 
	 * @return AudioDeviceWrapper for stream.
	 */
	@Override
	public RTCAudioOutputDevice getAudioDeviceWrapper() {
		return audioOutput;
	}

	/**
	 * Wrapped video buffer device to be returned for MediaSession.
	 * 
	 * @return VideoDeviceWrapper for stream.
	 */
	@Override
	public RTCVideoOutputDevice getVideoDeviceWrapper() {
		return videoOutput;
	}

	/**
	 * Wrapped audio device to be returned for Call.
	 * 
	 * @return Audio device comprised of abstracted class.
	 */
	@Override
	public MediaDevice getAudioDevice() {
		return (audioOutput != null) ? audioOutput.getDevice() : null;
	}

	/**
	 * Wrapped video device to be returned for Call.
	 * 
	 * @return Video device comprised of abstracted class.
	 */
	@Override
	public MediaDevice getVideoDevice() {
		return (videoOutput != null) ? videoOutput.getDevice() : null;
	}

	/**
	 * Returns properties from plugin.
	 * 
	 * @param key Value's assigned key.
	 * @return the property's value.
	 */
	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	/**
	 * Returns properties from plugin, with a default value if property is null.
	 * 
	 * @param key      Value's assigned key.
	 * @param defValue Default value.
	 * @return Value as a string, or the default.
	 */
	public String getProperty(String key, String defValue) {
		return properties.getProperty(key, defValue);
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	@Override
	public int getProvisionLevel() {
		return currentLevel;
	}

	public Provision getProvision() {
		return provision;
	}

	@Override
	public String toString() {
		return "FlashToRTCTransformerStream [id=" + streamId + ", streamName=" + streamName + ", audioBitrate="
				+ audioBitrate + ", videoBitrate=" + videoBitrate + "]";
	}

	@Override
	public RTPCodecEnum getAudioCodec() {
		return audioCodecType;
	}

	@Override
	public RTPCodecEnum getVideoCodec() {
		return videoCodecType;
	}

	public void onRecord(String recordType, boolean record) {

	}

	@Override
	public long getBitrate() {
		// Returns 0 once onRemove has cleared the stream.
		if (stream != null) {
			return (long) stream.getAverageVideoBitrate();
		}
		return 0;
	}

	/**
	 * Get streaming model.
	 * 
	 * @return The streaming model (list of registered transformer streams).
	 */
	public static List<FlashToRTCTransformerStream> getStreamingModel() {
		return instances;
	}

	/**
	 * Get RTMP stream
	 */
	public ProStream getStream() {
		return stream;
	}

	/**
	 * Gets the streamId for the transcoder
	 */
	public String getId() {
		return streamId;
	}

	public int getNumProcessors() {
		return numProcessors;
	}

	public void setNumProcessors(int numProcessors) {
		this.numProcessors = numProcessors;
		executor.setMaximumPoolSize(Math.max(numProcessors, executor.getMaximumPoolSize()));
		executor.setCorePoolSize(numProcessors);
	}

	private void handleStreamData(StreamData data) {

		/*
		 * By now, the data object holds buffers associated with stream data.
		 */
		Buffer buffer = new Buffer();
		buffer.setData(data.data);
		BufferUtil.setMilliseconds(buffer, data.timestamp);
		buffer.setTimeStamp(data.timestamp);
		buffer.setFlags(data.flags);
		
		buffer.setRtpTimeStamp(BufferUtil.getMilliseconds(buffer) / 90);
		
		if (data.contextPath.equals(RTPCodecEnum.VP8.getEncodingName())) {
			// The format is built once, from the dimension of the first VP8 data.
			if (videoFormat == null) {

				videoFormat = new ParameterizedVideoFormat("VP8/rtp", data.dimension, Format.NOT_SPECIFIED, Format.byteArray, Format.NOT_SPECIFIED,
						ParameterizedVideoFormat.toMap(new String[] { "bitrate", "256000" }));
			}
			buffer.setFormat(videoFormat);
			videoBuffers.add(buffer);

		} else if (data.contextPath.equals(RTPCodecEnum.OPUS.getEncodingName())) {
			if (audioFormat == null) {
				// The channel count is never less than 2.
				audioFormat = new AudioFormat("opus/rtp", 1.0d * data.sampleRate, 16, Math.max(data.channels, 2));
			}
			buffer.setFormat(audioFormat);
			audioBuffers.add(buffer);
		}

	}

	@Override
	public void notifyEvent(IEvent event) {
		// Only VP8 pipes take StreamData. The first such event sets globalPassThrough, and it is
		// never reset here.
		if (RTPCodecEnum.VP8.equals(videoCodecType)) {
			if (event.getObject() instanceof StreamData) {
				if (!globalPassThrough) {
					log.info("Setting globalPassThrough");
					globalPassThrough = true;
				}
				StreamData data = (StreamData) event.getObject();
				if (data != null) {
					handleStreamData(data);
				} else {
					log.warn("No stream data offered");
				}
			}
		}
	}

}
