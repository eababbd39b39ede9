package com.veldano.webrtc.stream;

import com.veldano.io.rtcp.RTCPFBPacket;
import com.veldano.io.rtcp.RTCPPacket;
import com.veldano.io.rtp.transform.dtls.DtlsControl;
import com.veldano.jmfext.media.protocol.rtmp.RTMPAudioOutputDevice;
import com.veldano.jmfext.media.protocol.rtmp.RTMPVideoOutputDevice;
import com.veldano.jmfext.util.MediaExecutor;
import com.veldano.media.rtp.RTPCodecEnum;
import com.veldano.media.sdp.SDPUserAgent;
import com.veldano.media.sdp.SessionDescription;
import com.veldano.media.sdp.model.AttributeField;
import com.veldano.media.sdp.model.AttributeKey;
import com.veldano.media.sdp.model.ConnectionField;
import com.veldano.media.sdp.model.MediaField;
import com.veldano.media.sdp.model.MediaType;
import com.veldano.media.sdp.model.OriginField;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.media.Format;
import javax.media.format.AudioFormat;

import org.jitsi.impl.neomedia.AudioMediaStreamImpl;
import org.jitsi.impl.neomedia.BundleMediaStreamImpl;
import org.jitsi.impl.neomedia.VideoMediaStreamImpl;
import org.jitsi.impl.neomedia.format.ParameterizedVideoFormat;
import org.jitsi.service.libjitsi.LibJitsi;
import org.jitsi.service.neomedia.MediaDirection;
import org.jitsi.service.neomedia.format.MediaFormatFactory;
import org.red5.net.websocket.util.IdGenerator;
import org.red5.server.api.scope.IScope;
import org.slf4j.LoggerFactory;

/**
 * RTCSourceStream is a browser's publish: it answers the browser's offer, receives its audio and
 * video over SRTP and feeds them to the broadcast stream (ProStream) that RTMP clients play.
 */
public class RTCSourceStream extends RTCStream {

	/**
	 * Interval between two picture loss indications, in milliseconds.
	 */
	long pliInterval = 3000L;

	/**
	 * Audio bitrate hinted to the browser, in kbps.
	 */
	int audioBitrate = 64;

	/**
	 * Video bitrate hinted to the browser, in kbps.
	 */
	int videoBitrate = 500;

	private SessionDescription offer;

	private String answerText;

	private boolean sendPeriodicPLI;

	private String outputDeviceType = "rtmp";

	/**
	 * Payload types the browser's offer gave the selected codecs.
	 */
	private int audioPayloadType = -1, videoPayloadType = -1;

	private BundleMediaStreamImpl bundleStream;

	AudioMediaStreamImpl audioStream;

	VideoMediaStreamImpl videoStream;

	private MuxMaster muxMaster;

	private RTMPAudioOutputDevice audioDevice;

	private RTMPVideoOutputDevice videoDevice;

	/**
	 * Create an instance for publishing the given stream name in the scope.
	 * 
	 * @param scope scope of the broadcast stream
	 * @param streamName name the stream is published under
	 */
	public RTCSourceStream(IScope scope, String streamName) {
		super(scope);
		log = LoggerFactory.getLogger(RTCSourceStream.class);
		sourceStreamName = streamName;
	}

	/**
	 * Initialize the session from the offer: selects the codecs, creates the DTLS controls, the ICE
	 * agent and the receiving media streams, then builds the answer.
	 */
	@Override
	public void init(SDPUserAgent agent) throws Exception {
		log.debug("init name: {} ua: {}", sourceStreamName, agent);
		localSdp = new SessionDescription();
		localSdp.setMsid(Long.toHexString(IdGenerator.generateId()));
		localSdp.setUA(agent);
		mediaService = LibJitsi.getMediaService();
		// pick the codecs and their payload types from the offer
		selectedAudioCodec = RTPCodecEnum.NONE;
		MediaField audioOffer = offer.getMediaDescription(MediaType.audio);
		if (audioOffer != null) {
			for (RTPCodecEnum codec : preferredAudioCodecs) {
				if ((audioPayloadType = findPayloadType(audioOffer, codec)) != -1) {
					selectedAudioCodec = codec;
					break;
				}
			}
		}
		selectedVideoCodec = RTPCodecEnum.NONE;
		MediaField videoOffer = offer.getMediaDescription(MediaType.video);
		if (videoOffer != null) {
			for (RTPCodecEnum codec : preferredVideoCodecs) {
				if ((videoPayloadType = findPayloadType(videoOffer, codec)) != -1) {
					selectedVideoCodec = codec;
					break;
				}
			}
			// the feedback type follows the offer: REMB first, TMMBR without it
			useGoogRemb = videoOffer.hasAttributeWithValue(AttributeKey.rtcpfb, "goog-remb");
			if (!useGoogRemb) {
				useTmmbr = videoOffer.hasAttributeWithValue(AttributeKey.rtcpfb, "tmmbr");
			}
		}
		log.debug("Codecs selected from offer - audio: {} ({}) video: {} ({})", selectedAudioCodec, audioPayloadType, selectedVideoCodec, videoPayloadType);
		if (RTPCodecEnum.NONE.equals(selectedAudioCodec) && RTPCodecEnum.NONE.equals(selectedVideoCodec)) {
			throw new Exception(String.format("No supported codec offered for %s", sourceStreamName));
		}
		// every track is received through one bundle stream on one ICE stream
		useBundle = true;
		setupDTLS();
		bundleStream = new BundleMediaStreamImpl();
		bundleStream.setProperty("id", getId());
		bundleStream.setOwner(conn);
		mediaStreams.add(bundleStream);
		// the browser makes the offer, so it controls ICE
		setupICE(false);
		setRemoteProperties(offer);
		MediaFormatFactory formatFactory = mediaService.getFormatFactory();
		if (!RTPCodecEnum.NONE.equals(selectedAudioCodec)) {
			DtlsControl control = controls.get("audio");
			audioStream = new AudioMediaStreamImpl(null, null, control);
			audioStream.setOwner(conn);
			audioStream.setDirection(MediaDirection.RECVONLY);
			audioStream.setPayloadType(audioPayloadType);
			audioStream.setFormat(formatFactory.createMediaFormat(selectedAudioCodec.getEncodingName(), 48000, 2));
			bundleStream.setAudioMediaStream(audioStream);
			bundleStream.setSrtpControl(control);
		}
		if (!RTPCodecEnum.NONE.equals(selectedVideoCodec)) {
			DtlsControl control = controls.get("video");
			videoStream = new VideoMediaStreamImpl(null, null, control);
			videoStream.setOwner(conn);
			videoStream.setDirection(MediaDirection.RECVONLY);
			videoStream.setPayloadType(videoPayloadType);
			videoStream.setFormat(formatFactory.createMediaFormat(selectedVideoCodec.getEncodingName(), 90000));
			bundleStream.setVideoMediaStream(videoStream);
			bundleStream.setSrtpControl(control);
		}
		createAnswer();
		log.trace("init - exit");
	}

	/**
	 * Returns the offer's payload type for the codec, or -1 when the media field does not offer it.
	 * An H.264 payload must also match the codec's packetization mode.
	 */
	private int findPayloadType(MediaField field, RTPCodecEnum codec) {
		AttributeField[] rtpmaps = field.getAttributes(AttributeKey.rtpmap);
		if (rtpmaps != null) {
			for (AttributeField rtpmap : rtpmaps) {
				// for example "102 H264/90000"
				String[] parts = rtpmap.getValue().split("[\\s/]");
				if (parts.length > 1 && parts[1].equalsIgnoreCase(codec.getEncodingName())) {
					String pt = parts[0];
					String fmtp = getFormatParameters(field, pt);
					if (RTPCodecEnum.H264_PMODE1.equals(codec) && !fmtp.contains("packetization-mode=1")) {
						continue;
					}
					if (RTPCodecEnum.H264_PMODE0.equals(codec) && fmtp.contains("packetization-mode=1")) {
						continue;
					}
					return Integer.parseInt(pt);
				}
			}
		}
		return -1;
	}

	/**
	 * Returns the fmtp parameters of the payload type, empty when there are none.
	 */
	private String getFormatParameters(MediaField field, String pt) {
		AttributeField[] fmtps = field.getAttributes(AttributeKey.fmtp);
		if (fmtps != null) {
			for (AttributeField fmtp : fmtps) {
				if (fmtp.getValue().startsWith(pt + ' ')) {
					return fmtp.getValue().substring(pt.length() + 1);
				}
			}
		}
		return "";
	}

	/**
	 * Returns the offer's rtpmap value for the payload type.
	 */
	private String getRTPMap(MediaField field, int pt) {
		for (AttributeField rtpmap : field.getAttributes(AttributeKey.rtpmap)) {
			if (rtpmap.getValue().startsWith(pt + " ")) {
				return rtpmap.getValue();
			}
		}
		return null;
	}

	/**
	 * Builds the answer, one receive-only media section per selected codec, each taking the mid of
	 * the offered section it answers.
	 */
	private void createAnswer() {
		String useAddr = "0.0.0.0";
		localSdp.setOrigin(new OriginField(String.format("veldano_%s", sourceStreamName), randomNumericStringGenerator.generate(13), 1L, useAddr));
		if (agent.isTrickling()) {
			localSdp.addAttributeField(new AttributeField(AttributeKey.iceoptions, "trickle"));
		}
		localSdp.setBundle(true);
		Set<String> candidates = localSdp.isEdge() ? getCandidates() : null;
		// the sections follow the order of the offer
		for (MediaField offered : offer.getMediaDescriptions()) {
			if (MediaType.audio.equals(offered.getMediaType()) && audioStream != null) {
				localSdp.addMediaDescription(createAnswerField(offered, audioPayloadType, controls.get("audio"), useAddr, candidates));
			} else if (MediaType.video.equals(offered.getMediaType()) && videoStream != null) {
				localSdp.addMediaDescription(createAnswerField(offered, videoPayloadType, controls.get("video"), useAddr, candidates));
			}
		}
		log.debug("Generated answer: {}", localSdp);
		// escaped for the JSON signal message
		answerText = localSdp.toString().replace("\r", "\\r").replace("\n", "\\n");
	}

	private MediaField createAnswerField(MediaField offered, int pt, DtlsControl control, String useAddr, Set<String> candidates) {
		MediaField field = new MediaField(offered.getMediaType(), 9, MediaField.PROTOCOL_UDP, 1);
		field.addAttributeField(new AttributeField(AttributeKey.rtpmap, getRTPMap(offered, pt)));
		field.setFormats(new int[] { pt });
		field.setConnection(new ConnectionField(useAddr));
		if (localSdp.isChrome()) {
			field.addAttributeField(new AttributeField(AttributeKey.rtcp, String.format("9 IN IP4 %s", useAddr)));
		}
		field.addAttributeField(new AttributeField(AttributeKey.iceufrag, agent.getLocalUfrag()));
		field.addAttributeField(new AttributeField(AttributeKey.icepwd, agent.getLocalPassword()));
		field.addAttributeField(new AttributeField(AttributeKey.fingerprint, control.getLocalFingerprintHashFunction() + ' ' + control.getLocalFingerprint()));
		field.addAttributeField(new AttributeField(AttributeKey.setup, control.getSetup().toString()));
		field.addAttributeField(new AttributeField(AttributeKey.mid, offered.getMediaId()));
		field.addAttributeField(new AttributeField(AttributeKey.recvonly, null));
		field.addAttributeField(new AttributeField(AttributeKey.rtcpmux, null));
		field.addAttributeField(new AttributeField(AttributeKey.rtcprsize, null));
		String fmtp = getFormatParameters(offered, Integer.toString(pt));
		if (!fmtp.isEmpty()) {
			field.addAttributeField(new AttributeField(AttributeKey.fmtp, String.format("%d %s", pt, fmtp)));
		}
		if (MediaType.video.equals(offered.getMediaType())) {
			if (useGoogRemb) {
				field.addAttributeField(new AttributeField(AttributeKey.rtcpfb, String.format("%d goog-remb", pt)));
			}
			if (useTmmbr) {
				field.addAttributeField(new AttributeField(AttributeKey.rtcpfb, String.format("%d ccm tmmbr", pt)));
			}
			if (usePli) {
				field.addAttributeField(new AttributeField(AttributeKey.rtcpfb, String.format("%d nack pli", pt)));
			}
		}
		if (candidates != null) {
			for (String candidate : candidates) {
				field.addAttributeField(new AttributeField(AttributeKey.candidate, candidate));
			}
			field.addAttributeField(new AttributeField(AttributeKey.endofcandidates, null));
		}
		return field;
	}

	/**
	 * Waits for ICE, then starts the media streams into the broadcast stream and the feedback
	 * senders.
	 */
	@Override
	public boolean start() {
		log.debug("start name: {}\n{}", sourceStreamName, mediaStreams);
		boolean start = false;
		if (starting.compareAndSet(false, true)) {
			agent.startConnectivityEstablishment();
			try {
				if (iceSetupLatch.await(rtcSessionService.getMaxICETimeoutMs(), TimeUnit.MILLISECONDS)) {
					log.debug("ICE establishment is complete");
					setupMediaConnectors();
					getFlashStream().start();
					getFlashStream().startPublishing();
					muxMaster = new MuxMaster(flashStream);
					if (audioStream != null) {
						audioDevice = new RTMPAudioOutputDevice(muxMaster, new AudioFormat(AudioFormat.LINEAR, 48000, 16, 2, AudioFormat.LITTLE_ENDIAN, AudioFormat.SIGNED));
						audioStream.setDevice(audioDevice);
					}
					if (videoStream != null) {
						Map<String, String> fmtp = new HashMap<>();
						fmtp.put("packetization-mode", RTPCodecEnum.H264_PMODE0.equals(selectedVideoCodec) ? "0" : "1");
						String encoding = RTPCodecEnum.VP8.equals(selectedVideoCodec) ? "VP8/rtp" : "h264/rtp";
						videoDevice = new RTMPVideoOutputDevice(muxMaster, new ParameterizedVideoFormat(encoding, null, Format.NOT_SPECIFIED, Format.byteArray, Format.NOT_SPECIFIED, fmtp));
						videoStream.setDevice(videoDevice);
					}
					bundleStream.setProstreamStartTime(flashStream.getCreationTime());
					bundleStream.start(false);
					start = true;
					if (audioStream != null) {
						MediaExecutor.submit(new AudioBitrateSender(this, audioStream.getLocalSourceID(), audioStream, 0));
					}
					if (videoStream != null) {
						MediaExecutor.submit(new VideoBitrateSender(this, videoStream.getLocalSourceID(), videoStream, 0));
						if (sendPeriodicPLI) {
							MediaExecutor.submit(new PliSender(this, videoStream.getLocalSourceID(), 0, videoStream));
						}
					}
				} else {
					log.warn("ICE establishment failed for: {}", sourceStreamName);
					stop();
				}
			} catch (InterruptedException e) {
				log.warn("Countdown latch interrupted for {}", sourceStreamName, e);
				stop();
			} catch (Throwable t) {
				log.warn("Exception starting streams for: {}", sourceStreamName, t);
			}
		}
		log.debug("start - exit");
		return start;
	}

	/**
	 * Sends a picture loss indication to the browser so that it sends a key frame.
	 * 
	 * @return milliseconds to wait before the next check
	 */
	long maybeSendPli(VideoMediaStreamImpl stream, int streamId, long pliInterval) throws IOException {
		if (stream != null && !stopped) {
			stream.sendRTCP(new RTCPFBPacket(RTCPPacket.PSFB, RTCPFBPacket.PLI, stream.getLocalSourceID() & 0xffffffffL, stream.getRemoteSourceID() & 0xffffffffL, null));
			log.trace("PLI sent on stream {}", streamId);
		}
		return pliInterval;
	}

	@Override
	public void stop() {
		log.debug("stop name: {}", sourceStreamName);
		super.stop();
		if (audioDevice != null) {
			audioDevice.destroy();
			audioDevice = null;
		}
		if (videoDevice != null) {
			videoDevice.destroy();
			videoDevice = null;
		}
	}

	@Override
	void releaseAudio() {
		if (audioStream != null) {
			DtlsControl control = controls.get("audio");
			if (control != null) {
				control.cleanup(audioStream);
			}
			audioStream = null;
		}
	}

	@Override
	void releaseVideo() {
		if (videoStream != null) {
			DtlsControl control = controls.get("video");
			if (control != null) {
				control.cleanup(videoStream);
			}
			videoStream = null;
		}
	}

	/**
	 * Returns the browser's offer.
	 */
	@Override
	public SessionDescription getSdp() {
		return offer;
	}

	/**
	 * Returns the answer, escaped for a JSON string; null before init.
	 */
	@Override
	public String getLocalSdp() {
		return answerText;
	}

	public void setOffer(SessionDescription offer) {
		this.offer = offer;
	}

	public void setSendPeriodicPLI(boolean sendPeriodicPLI) {
		this.sendPeriodicPLI = sendPeriodicPLI;
	}

	public void setOutputDeviceType(String outputDeviceType) {
		log.debug("Output device type: {}", outputDeviceType);
		this.outputDeviceType = outputDeviceType;
	}

	public void setPliInterval(long pliInterval) {
		this.pliInterval = pliInterval;
	}

	@Override
	public String toString() {
		return "RTCSourceStream [name=" + sourceStreamName + ", audio=" + selectedAudioCodec + ", video=" + selectedVideoCodec + ", output=" + outputDeviceType + ", stopped=" + stopped + "]";
	}

}
