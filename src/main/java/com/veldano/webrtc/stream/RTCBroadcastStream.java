package com.veldano.webrtc.stream;

import com.veldano.io.rtcp.RTCPRRPacket;
import com.veldano.io.rtcp.RTCPReportBlock;
import com.veldano.io.rtp.transform.dtls.DtlsControl;
import com.veldano.jmfext.util.BufferUtil;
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
import com.veldano.override.ProStream;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.media.Buffer;
import javax.media.protocol.BufferTransferHandler;

import org.apache.commons.lang3.StringUtils;
import org.jitsi.impl.neomedia.AudioMediaStreamImpl;
import org.jitsi.impl.neomedia.BundleMediaStreamImpl;
import org.jitsi.impl.neomedia.VideoMediaStreamImpl;
import org.jitsi.service.libjitsi.LibJitsi;
import org.jitsi.service.neomedia.MediaDirection;
import org.red5.codec.StreamCodecInfo;
import org.red5.net.websocket.util.IdGenerator;
import org.slf4j.LoggerFactory;

/**
 * RTCBroadcastStream represents a flash stream to be sent to a client
 */
public class RTCBroadcastStream extends RTCStream implements RTCSideStreamSubscriber {

	// tolerable range of bitrate in RTC - below is an attempt to compensate for wiggle in the bwe
	public static double BandwidthTolerance = 0.25;

	String streamId; // stream id (broadcast stream name)

	private String offerText;
	
	private SessionDescription remoteSdp;
	
	// flag for whether or not we've initialized the local sdp
	private boolean initialized;

	// the resource path of the flash stream
	private String path;
	
	// video output device wrapper
	private RTCVideoOutputDevice videoOutputDevice;

	// audio media stream for talking to the backend
	AudioMediaStreamImpl audioStream;

	// video media stream for talking to the backend
	VideoMediaStreamImpl videoStream;
	
	private BufferTransferHandler audioSink;
	
	private BufferTransferHandler videoSink;
		
	private boolean audioMuted;

	private boolean videoMuted;
	
	RTCSideStream sideStream;
	
	private boolean pliRequested;

	/**
	 * This is 0 until the first REMB arrives, and onVideoOut skips variant switching while it is
	 * 0.
	 */
	private long rembValue;

	private long reportedAudioLost, reportedVideoLost;

	protected boolean doMediaPull = true;

	private long lastCheckTime;

	/**
	 * 1 means downgrade, -1 upgrade and 0 steady. Set by onREMB and read by onVideoOut.
	 */
	private int bitrateTrend;

	private long videoSequence;
	private long audioSequence;
	
	/**
	 * Create an instance of a RTCBroadcastStream from the given IStream (ProStream) and SDP
	 * @param flashStream Flash stream object
	 * @param streamId stream id (broadcast stream name)
	 */
	public RTCBroadcastStream(ProStream flashStream, String streamId) {
		super(flashStream.getScope());
		
		log = LoggerFactory.getLogger(RTCBroadcastStream.class);

		// wait for a critical frame before sending any video
		pliRequested = true;
		this.flashStream = flashStream;

		// Used in the side stream errors, the SDP origin, cname and publish notifications.
		sourceStreamName = flashStream.getPublishedName();
		// resource path of the flash stream
		path = asResource(flashStream);
		// set the stream id / broadcast stream name
		this.streamId = streamId;
	}

	/**
	 * Initialize an RTC session.
	 * 
	 */
	@Override
	public void init(SDPUserAgent agent) throws Exception {
		log.debug("init id: {} ua: {}", streamId, agent);
		
        // create an SDP descriptor
		localSdp = new SessionDescription();

		// Set the MSID - line identifier
		localSdp.setMsid(Long.toHexString(IdGenerator.generateId()));

		// stuff the user agent in the SDP
		localSdp.setUA(agent);
				
        // get the mediaservice
		mediaService = LibJitsi.getMediaService();
		log.debug("Media service: {}", mediaService);
		// check if a/v present on incoming stream
		StreamCodecInfo codecInfo = (StreamCodecInfo) flashStream.getCodecInfo();
		log.debug("Codecs requested: {} {} available - audio: {} video: {}", selectedAudioCodec, selectedVideoCodec, codecInfo.hasAudio(), codecInfo.hasVideo());
		// The codec is reset so that the side stream id and the offer only name tracks the
		// published stream actually has.
		if (!codecInfo.hasAudio() && !RTPCodecEnum.NONE.equals(selectedAudioCodec)) {
			log.debug("Flash stream has no audio, resetting selected audio codec");
			// the incoming flash stream has no audio, so reset the codec
			selectedAudioCodec = RTPCodecEnum.NONE;
		}
		if (!codecInfo.hasVideo() && !RTPCodecEnum.NONE.equals(selectedVideoCodec)) {
			log.debug("Flash stream has no video, resetting selected video codec");
			// the incoming flash stream has no video, so reset the codec
			selectedVideoCodec = RTPCodecEnum.NONE;		
		}
		
		// setup the DTLS controls
		setupDTLS();
		// create bundle stream for managing RTP sub-streams
		BundleMediaStreamImpl bundleStream = new BundleMediaStreamImpl();
		bundleStream.setProperty("id", getId());
		bundleStream.setOwner(conn);
		bundleStream.setREMBHandler(getThis());
		mediaStreams.add(bundleStream);
		// create the agent and harvest candidates
		setupICE(true);
		
		// Must be set before createOffer(), which builds nothing while this is false.
		initialized = true;
		boolean success = true;
		
		// side stream lookup entry
		String sideStreamId = String.format("RTC_%s_%s", selectedAudioCodec.name(), selectedVideoCodec.name());		
		
		// get the side stream for transformations
		sideStream = (RTCSideStream) flashStream.getSideStream(sideStreamId);	
		if (sideStream == null) {
			log.debug("No side stream for {} exists", sideStreamId);
		}
		if (!RTPCodecEnum.NONE.equals(selectedAudioCodec)) {
			try {
				// create audio stream
				DtlsControl control = controls.get("audio"); 
				// get an audio stream
				AudioMediaStreamImpl audioMediaStream = new AudioMediaStreamImpl(null, null, control);
				audioMediaStream.setOwner(conn);				
				// set direction
				audioMediaStream.setDirection(MediaDirection.SENDONLY);					
				// add the same payload type to the stream
				audioMediaStream.setPayloadType(selectedAudioCodec.payloadType);
				// set the stream in the bundle				
				bundleStream.setAudioMediaStream(audioMediaStream);	
				bundleStream.setSrtpControl(control);
			} catch (Exception e) {
				log.warn("Exception in audio init", e);
				releaseAudio();
				success = false;
			}
		}
        if (!RTPCodecEnum.NONE.equals(selectedVideoCodec)) {
			try {				
				// create video stream sink
				DtlsControl control = controls.get("video"); 
				// get a video stream
				VideoMediaStreamImpl videoMediaStream = new VideoMediaStreamImpl(null, null, control);
				videoMediaStream.setOwner(conn);
				// set direction
				videoMediaStream.setDirection(MediaDirection.SENDONLY);	
				// add the same payload type to the stream
				videoMediaStream.setPayloadType(selectedVideoCodec.payloadType);
				// set the stream in the bundle
				bundleStream.setVideoMediaStream(videoMediaStream);	
				// When both tracks exist, this video control replaces the audio control set on the
				// bundle above.
				bundleStream.setSrtpControl(control);
			} catch (Exception e) {
				log.warn("Exception in video init", e);
				releaseVideo();
				success = false;
			}
		}
		// A failed track does not abort init. The offer is still built and only includes media
		// streams the bundle holds.
		if (success) {
			log.debug("A/V device setup is complete");
		} else {
			log.warn("A failure occured setting up A/V devices");
		}

		createOffer();
		log.trace("init - exit");
	}

	@Override
	public boolean start() {
		log.debug("start id: {}\n{}", streamId, mediaStreams);
		boolean start = false;
		// ensure this can only be started once
		if (starting.compareAndSet(false, true)) {
			// start ice stuff
			agent.startConnectivityEstablishment();
			log.debug("Connectivity establishment in process");
			// get the max ice timeout
			int maxICETimeoutMs = rtcSessionService.getMaxICETimeoutMs();
			// wait for ICE setup to complete
			try {
				// wait for latch to countdown
				if (iceSetupLatch.await(maxICETimeoutMs, TimeUnit.MILLISECONDS)) {
					log.debug("ICE establishment is complete");
					try {
						// setup dtls and connectors once ice has finished
						setupMediaConnectors();						
						// protect against no codecs
						if (RTPCodecEnum.NONE.equals(selectedAudioCodec)) {
							selectedAudioCodec = RTPCodecEnum.OPUS;
						}							
						if (RTPCodecEnum.NONE.equals(selectedVideoCodec)) {
							selectedVideoCodec = RTPCodecEnum.H264_PMODE1;
						}
						// get side stream by the requested id
						String sideStreamId = String.format("RTC_%s_%s", selectedAudioCodec.name(), selectedVideoCodec.name());
						log.debug("Side stream id: {}", sideStreamId);
						// get the side stream
						sideStream = (RTCSideStream) flashStream.getSideStream(sideStreamId);
						
						if (sideStream == null) {
							throw new Exception(String.format("Side stream: %s for %s does not exist, requested by: %s", sideStreamId, sourceStreamName, streamId));
						}
						
						// get the bundle stream instance
						BundleMediaStreamImpl bundleStream = (BundleMediaStreamImpl) mediaStreams.get(0);
						
						// setup the media streams
						audioStream = bundleStream.getAudioMediaStream();
						videoStream = bundleStream.getVideoMediaStream();
							
						log.debug("Media streams -\naudio: {}\nvideo: {}", audioStream, videoStream);

						// set the latch
						CountDownLatch latch = new CountDownLatch(1); 							
						// submit the start task
						MediaExecutor.submit(new BundleStartTask(this, bundleStream, latch));
						// wait for latch
						if (latch.await(20L, TimeUnit.SECONDS)) {
							log.debug("Stream started correctly");
							start = true;
						} else {
							log.debug("Stream didn't fully start, latch count: {}", latch.getCount());
							// if still starting check the audio or video separately
							if (audioStream != null && audioStream.isStarted()) {
								log.debug("Audio media stream is started");
								start = true;
							}
							if (videoStream != null && videoStream.isStarted()) {
								log.debug("Video media stream is started");
								start = true;
							}	
						}

						// set bitrate at remote side
						if (start) {
							// A single bitrate hint is sent at start, carrying the current bitrate
							// of the side stream's output device. TMMBR is used only when the
							// answer lacked goog-remb but offered tmmbr; otherwise REMB is used.
							if (audioStream != null && audioStream.isStarted() && videoStream == null) {
								// no video stream, send remb for audio only
								RTCAudioOutputDevice audioDeviceWrapper = ((FlashToRTCTransformerStream)sideStream).getAudioDeviceWrapper();
								if (audioDeviceWrapper != null) {
									// get the current set bitrate and send it along
									int bitrate = audioDeviceWrapper.getBitrate();
									log.debug("Audio media stream is started, sending bitrate: {}", bitrate);
									if (useTmmbr) {
										maybeSendTmmbr(audioStream, 0, bitrate);
									} else {
										// send remb
										maybeSendRemb(audioStream, 0, bitrate);
									}
								}
							} else if (videoStream != null && videoStream.isStarted()) {
								// send remb for video
								// stash the video device wrapper, used for REMB purposes
								videoOutputDevice = ((FlashToRTCTransformerStream)sideStream).getVideoDeviceWrapper();	
								if (videoOutputDevice != null) {
									// get the current set bitrate and send it along
									int bitrate = videoOutputDevice.getBitrate();
									log.debug("Video media stream is started, sending bitrate: {}", bitrate);
									if (useTmmbr) {
										maybeSendTmmbr(videoStream, 0, bitrate);
									} else {
										// send remb
										maybeSendRemb(videoStream, 0, bitrate);
									}
								}
							} else {
								log.debug("No media streams were started, stopping the stream");								
								// stop the stream
								stop();
								return false;
							}

							// subscribe to the side stream
							((FlashToRTCTransformerStream)sideStream).onAddSubscriber(this);
						}
					} catch (Throwable e) {
						// Failures after ICE are logged and not rethrown. start() returns whatever
						// value was reached before the failure.
						log.warn("Exception starting streams for: {}", streamId, e);
					}
				} else {
					log.warn("ICE establishment failed for: {} on {}", streamId, sourceStreamName);						
					// stop processing if we dont have candidates after timeout
					stop();
				}
			} catch (InterruptedException e) {
				log.warn("Countdown latch interrupted for {} on {}", sourceStreamName, streamId, e);
				// stop the stream if we were interrupted
				stop();
			}
		}
		log.debug("start - exit");
		return start;
	}
	
	public void onAudioOut(Buffer buffer) {
		// The sink is fetched lazily once the audio stream exists. A failed lookup is ignored and
		// retried on the next buffer.
		if (audioStream != null && audioSink == null) {
			try {
				audioSink = audioStream.getAudioSink();
			} catch (Exception e) {
			}
		}
		if (audioSink != null && !stopped) {
			// Sequence numbers are kept per media type, start at 1, and advance only for buffers
			// handed to the sink. They overwrite the buffer's own sequence number.
			audioSequence++;
			buffer.setSequenceNumber(audioSequence);
			((AudioMediaStreamImpl.RTPSink) audioSink).maybeTransferBuffer(buffer);
		}
	}

	public void onVideoOut(Buffer data) {
		// Same lazy lookup as audio. A failed lookup is retried on the next frame.
		if (videoStream != null && videoSink == null) {
			try {
				videoSink = videoStream.getVideoSink();
			} catch (Exception e) {
			}
		}
		// when a critical frame is requested, drop frames until one arrives
		if (pliRequested && BufferUtil.isCriticalFrame(data)) {
			pliRequested = false;
		} else if (pliRequested) {
			// we need a critical frame, ignore this one.
			return;
		}
		if (videoSink != null && !stopped) {
			videoSequence++;
			data.setSequenceNumber(videoSequence);			
			((VideoMediaStreamImpl.RTPSink) videoSink).maybeTransferBuffer(data);
		}
		// for managed bitrates check if the side stream needs a switch up or down
		// we'll check every 5 seconds for a switch trend.
		long now = System.currentTimeMillis();
		// lastCheckTime starts at 0, so the first video buffer always runs a check. After that a
		// check runs at most once every 5 s of video output.
		if (now - lastCheckTime > 5 * 1000) {
			lastCheckTime = now;  // update to now
			if (rembValue != 0 && bitrateTrend != 0) {
				// Pushing lastCheckTime 5 s ahead after acting on a trend means the next check
				// runs more than 10 s later.
				lastCheckTime += 5 * 1000;  // realign t to check again 5 seconds later
				if (sideStream != null) {
					int provisionLevel = sideStream.getProvisionLevel();
					// From level 1 only a downgrade to level 2 is tried. An upgrade trend at level
					// 1 does nothing.
					if (provisionLevel == 1 && bitrateTrend == 1) {
						// at the base level with a downgrade trend, step to level 2
						long mbrApiGetBitrate = mbrApiGetBitrate(2);
						if (mbrApiGetBitrate < 0) {   // no branch present.
							log.trace("lower variant not present. {}   {}", rembValue, mbrApiGetBitrate);						
						} else {
							// A variant bitrate above the estimate is only logged; the switch
							// still goes ahead.
							if (mbrApiGetBitrate > rembValue) {
								log.debug("rtc info indicates br lower. {}   {}", rembValue, mbrApiGetBitrate);																
							} 
							// Video is held back until a critical frame arrives from the new
							// variant.
							pliRequested = true;
							mbrApiSwitch(2);
						}
					} else if (provisionLevel > 1) {
						// for an adaptive stream, step by the trend
						long mbrApiGetBitrate = mbrApiGetBitrate(provisionLevel + bitrateTrend);
						if (mbrApiGetBitrate < 0) {   // no branch present.
							log.trace("lower variant not present. {}   {}   {}  {} ", rembValue, provisionLevel, bitrateTrend, mbrApiGetBitrate);						
						} else {
							log.debug("switch to variant. {}   {}   {}  {} ", rembValue, provisionLevel, bitrateTrend, mbrApiGetBitrate);						
							if (mbrApiGetBitrate > rembValue) {
								log.trace("rtc info indicates br lower. {}   {}", rembValue, mbrApiGetBitrate);																
							} 
							mbrApiSwitch(provisionLevel + bitrateTrend);
							pliRequested = true;
						}
					}
				}
			}
		}
	}

	public void onAudioOut(Collection<Buffer> data) {
		for (Buffer buffer : data) {
			onAudioOut(buffer);
		}
	}

	public void onVideoOut(Collection<Buffer> data) {
		for (Buffer buffer : data) {
			onVideoOut(buffer);
		}
	}
	
	@Override
	public void stop() {
		log.debug("stop id: {}", streamId);
		// Media pulling is turned off and the side stream subscription removed before super.stop()
		// halts the parent streams.
		doMediaPull = false;
		// remove subscription
		if (sideStream != null) {
			((FlashToRTCTransformerStream) sideStream).onRemoveSubscriber(this);
		}
		// call super which halts the main / parent streams
		super.stop();				
		log.debug("stopped id: {}", streamId);
	}

	/**
	 * Mutes audio.
	 */
	@Override
	public void muteAudio() {
		audioMuted = true;
	}

	/**
	 * Unmutes audio.
	 */
	@Override
	public void unmuteAudio() {
		audioMuted = false;
	}

	/**
	 * Mutes video.
	 */
	@Override
	public void muteVideo() {
		videoMuted = true;
	}

	/**
	 * Unmutes video.
	 */
	@Override
	public void unmuteVideo() {
		videoMuted = false;
	}

	/**
	 * Stops the audio stream.
	 */
	@Override
	void releaseAudio() {
		if (audioStream != null) {
			log.trace("Stopping audio");
			DtlsControl control = controls.get("audio");
			if (control != null) {
				control.cleanup(audioStream);
			}
			audioStream = null;
			log.debug("Audio stopped");
		}
	}
	
	/**
	 * Stops the video stream.
	 */
	@Override
	void releaseVideo() {
		if (videoStream != null) {
			log.trace("Stopping video");
			DtlsControl control = controls.get("video");
			if (control != null) {
				control.cleanup(videoStream);
			}
			videoStream = null;
			log.debug("Video stopped");
		}
	}
	
	// Build the sdp structure for the outgoing offer using structured sdp abstraction
	public void createOffer() {
		log.trace("createOffer id: {}", streamId);
		if (initialized) {
			// unspecified address
			String use_addr = "0.0.0.0";
			// create origin field
			OriginField origin = new OriginField(String.format("veldano_%s_%s", sourceStreamName, streamId), randomNumericStringGenerator.generate(13), 1L, use_addr);
			// add origin
			localSdp.setOrigin(origin);
			// if trickle is in use, add the line
			if (agent != null && agent.isTrickling()) {
				localSdp.addAttributeField(new AttributeField(AttributeKey.iceoptions, "trickle"));
			}
			localSdp.setBundle(true);
			Set<String> candidates = null;
			
		    String msid = localSdp.getMsid();			
			
			// candidates are written into the sdp for edge
			if (localSdp.isEdge()) {
			    // fetch Edge-specific candidates
			    candidates = getCandidates();
			}
			// supply unified sdp for firefox
			if (localSdp.isFirefox()) {
				localSdp.setUnified(true);
			}
	        // first we will check if incoming stream has audio, then create media section accordingly
	        // we are doing this check to avoid putting junk data on field to sdp
			BundleMediaStreamImpl bundleStream = (BundleMediaStreamImpl) mediaStreams.get(0);
			AudioMediaStreamImpl audioMediaStream = bundleStream.getAudioMediaStream();
			VideoMediaStreamImpl videoMediaStream = bundleStream.getVideoMediaStream();
			log.debug("Media present - audio: {} video: {}", (audioMediaStream != null), (videoMediaStream != null));
			// build a audio media field
			if (audioMediaStream != null) {
				MediaField audioField = new MediaField(MediaType.audio, 9, MediaField.PROTOCOL_UDP, 1);
				// add audio media field
				localSdp.addMediaDescription(audioField);
				// add rtpmap
				audioField.addAttributeField(new AttributeField(AttributeKey.rtpmap, RTPCodecEnum.getRTPMapString(selectedAudioCodec)));
				// add payload
				audioField.setFormats(new int[] { selectedAudioCodec.payloadType });
				// set track id and stream id
				String trackId = UUID.randomUUID().toString();
				// set ssrc (source id in Jitsi lingo)
				String ssrc = Integer.toUnsignedString(audioMediaStream.getLocalSourceID());
				log.debug("SSRC (audio) local: {} remote: {}", ssrc, Integer.toUnsignedString(audioMediaStream.getRemoteSourceID()));
				// set connection
		        audioField.setConnection(new ConnectionField(use_addr));
		        // chrome wants the rtcp attribute
		        if (localSdp.isChrome()) {
		        	audioField.addAttributeField(new AttributeField(AttributeKey.rtcp, String.format("9 IN IP4 %s", use_addr)));
		        }
		        // set ice ufrag
				audioField.addAttributeField(new AttributeField(AttributeKey.iceufrag, agent.getLocalUfrag()));
				// set the ice password
				audioField.addAttributeField(new AttributeField(AttributeKey.icepwd, agent.getLocalPassword()));
		        // get the audio dtls control
		        DtlsControl control = controls.get("audio");
				// set fingerprint
				audioField.addAttributeField(new AttributeField(AttributeKey.fingerprint, control.getLocalFingerprintHashFunction() + ' ' + control.getLocalFingerprint()));
				// set setup
				audioField.addAttributeField(new AttributeField(AttributeKey.setup, control.getSetup().toString()));
				// set mid
				audioField.addAttributeField(new AttributeField(AttributeKey.mid, audioField.getMediaId()));
				// indicate the direction
				audioField.addAttributeField(new AttributeField(AttributeKey.sendonly, null)); // consists of key only
				// rtcp mux
				audioField.addAttributeField(new AttributeField(AttributeKey.rtcpmux, null));
				// reduced size rtcp
				audioField.addAttributeField(new AttributeField(AttributeKey.rtcprsize, null));
				if (selectedAudioCodec == RTPCodecEnum.OPUS) {
			        // opus fmt
					audioField.addAttributeField(new AttributeField(AttributeKey.fmtp, String.format("%d minptime=10;maxplaybackrate=48000;stereo=1;sprop-stereo=1", RTPCodecEnum.OPUS.payloadType)));
				}
				
				// without video, add the remb and tmmbr attributes for the audio only stream
				if (RTPCodecEnum.NONE.equals(selectedVideoCodec)) {
			        audioField.addAttributeField(new AttributeField(AttributeKey.rtcpfb, String.format("%d goog-remb", RTPCodecEnum.OPUS.payloadType)));
			        audioField.addAttributeField(new AttributeField(AttributeKey.rtcpfb, String.format("%d ccm tmmbr", RTPCodecEnum.OPUS.payloadType)));
				}
				// add ssrc info			
				if (localSdp.isFirefox()) {
					log.debug("Using Mozilla extmap/ssrc/msid for audio");
					// supply msid
					audioField.addAttributeField(new AttributeField(AttributeKey.msid, String.format("{%s} {%s}", msid, trackId)));
					// ssrc audio cname
					audioField.addAttributeField(new AttributeField(AttributeKey.ssrc, String.format("%s msid:{%s} {%s}", ssrc, msid, trackId)));
					audioField.addAttributeField(new AttributeField(AttributeKey.ssrc, String.format("%s cname:{%s}", ssrc, sourceStreamName)));
				} else {
					if (localSdp.isEdge()) {
						audioField.addAttributeField(new AttributeField(AttributeKey.msid, String.format("%s %s", msid, trackId)));
					}
					audioField.addAttributeField(new AttributeField(AttributeKey.ssrc, String.format("%s cname:%s", ssrc, sourceStreamName)));
					audioField.addAttributeField(new AttributeField(AttributeKey.ssrc, String.format("%s msid:%s %s", ssrc, msid, trackId)));
					if (localSdp.isChrome() || localSdp.isSafari()) {
						audioField.addAttributeField(new AttributeField(AttributeKey.ssrc, String.format("%s mslabel:%s", ssrc, msid)));
						audioField.addAttributeField(new AttributeField(AttributeKey.ssrc, String.format("%s label:%s", ssrc, trackId)));
					}					
				}
				// add ice candidates
				if (localSdp.isEdge()) {
			        // candidates was filled above under the same isEdge condition.
			        // End-of-candidates is written even when the set is empty.
			        if (!candidates.isEmpty()) {
			            for (String candidate: candidates) {
			            	audioField.addAttributeField(new AttributeField(AttributeKey.candidate, candidate));
			            }
			        }
			        audioField.addAttributeField(new AttributeField(AttributeKey.endofcandidates, null));
				}
			} else if (localSdp.hasAudio()) {
				// Without a local audio stream, any audio section already in localSdp is removed.
				MediaField mediaDescription = localSdp.getMediaDescription(MediaType.audio);
				if (mediaDescription != null) {
					// remove present media section
					localSdp.remove(mediaDescription);
				}
			}

			// build a video media field
			if (videoMediaStream != null) {
				MediaField videoField = new MediaField(MediaType.video, 9, MediaField.PROTOCOL_UDP, 1);
				// add video media field
				localSdp.addMediaDescription(videoField);
				// add video rtpmap
				videoField.addAttributeField(new AttributeField(AttributeKey.rtpmap, RTPCodecEnum.getRTPMapString(selectedVideoCodec)));
				// add payloads, android and opera also get VP8
				if (conn.isAndroid() || conn.isOpera()) {
					if (!selectedVideoCodec.equals(RTPCodecEnum.VP8)) {
						videoField.setFormats(new int[] { selectedVideoCodec.payloadType, RTPCodecEnum.VP8.payloadType });
					} else {
						videoField.setFormats(new int[] { selectedVideoCodec.payloadType });
					}
				} else {
					videoField.setFormats(new int[] { selectedVideoCodec.payloadType });
				}
				// set track id and stream id
				String trackId = UUID.randomUUID().toString();
				// set ssrc (source id in Jitsi lingo)
				String ssrc = Integer.toUnsignedString(videoMediaStream.getLocalSourceID());
				log.debug("SSRC (video) local: {} remote: {}", ssrc, Integer.toUnsignedString(videoMediaStream.getRemoteSourceID()));
				// set connection
		        videoField.setConnection(new ConnectionField(use_addr));
		        // chrome wants the rtcp attribute
		        if (localSdp.isChrome()) {
		        	videoField.addAttributeField(new AttributeField(AttributeKey.rtcp, String.format("9 IN IP4 %s", use_addr)));
		        }
		        // set ice ufrag
				videoField.addAttributeField(new AttributeField(AttributeKey.iceufrag, agent.getLocalUfrag()));
				// set the ice password
				videoField.addAttributeField(new AttributeField(AttributeKey.icepwd, agent.getLocalPassword()));
		        // get the video dtls control
		        DtlsControl control = controls.get("video");
				// set fingerprint
				videoField.addAttributeField(new AttributeField(AttributeKey.fingerprint, control.getLocalFingerprintHashFunction() + ' ' + control.getLocalFingerprint()));
				// set setup
				videoField.addAttributeField(new AttributeField(AttributeKey.setup, control.getSetup().toString()));
				// set mid
				videoField.addAttributeField(new AttributeField(AttributeKey.mid, videoField.getMediaId()));
				// indicate the direction
				videoField.addAttributeField(new AttributeField(AttributeKey.sendonly, null)); // consists of key only
				// rtcp mux
				videoField.addAttributeField(new AttributeField(AttributeKey.rtcpmux, null));
				// reduced size rtcp
				videoField.addAttributeField(new AttributeField(AttributeKey.rtcprsize, null));
				// force the payload
				int[] formats = videoField.getFormats();
				// The selected codec must lead the format list. It is reset only when another
				// payload type is first.
				if (formats.length == 0 || formats[0] != selectedVideoCodec.payloadType) {
					videoField.setFormats(new int[] { selectedVideoCodec.payloadType });
				}
					
				// Any codec other than VP8 is treated as H.264 from here on.
				if (selectedVideoCodec != RTPCodecEnum.VP8) {
					String profile = "42001f";
					// A configured profile always wins. Otherwise the default stays unless the
					// decoder reports a six-character profile starting with "42". High and Main
					// profiles only log a warning and keep the Baseline default.
					if (rtcSessionService.getH264Profile() == null) {
						try {
							String decoderProfile = videoOutputDevice.decoder.getVideoInfo().getProfile();
							if (log.isDebugEnabled()) {
								log.debug("Decoder video info profile: {}", decoderProfile);
							}
							
							if (decoderProfile.startsWith("42")) {
								if (StringUtils.isNotEmpty(decoderProfile) && decoderProfile.length() == 6) {
									profile = decoderProfile;
									log.info("Using decoder profile: {}", profile);
								}
							} else {
								if (decoderProfile.startsWith("64")) {
									log.warn("Browser doesnt support h.264 High profile {}, Baseline will be signaled", decoderProfile);
								} else if (decoderProfile.startsWith("4d")) {
									log.warn("Browser may not support h.264 Main profile {}, Baseline will be signaled", decoderProfile);
								}
							}
						} catch (Exception e) {
							// Any failure here, including videoOutputDevice not yet being assigned
							// (that happens only in start()), keeps the default profile.
							if (log.isDebugEnabled()) {
								log.warn("H264 Profile unavailable, sending default", e);
							}
						}		
					} else {
						profile = rtcSessionService.getH264Profile();
						log.debug("Overriding profile via local config: {}", profile);
					}
					// video settings
					if (selectedVideoCodec == RTPCodecEnum.H264_PMODE1) {
				        videoField.addAttributeField(new AttributeField(AttributeKey.fmtp, String.format("%d level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=%s", selectedVideoCodec.payloadType, profile))); // H.264 fmtp
					} else if (selectedVideoCodec == RTPCodecEnum.H264_PMODE0) {
				        videoField.addAttributeField(new AttributeField(AttributeKey.fmtp, String.format("%d level-asymmetry-allowed=1;packetization-mode=0;profile-level-id=%s", selectedVideoCodec.payloadType, profile))); // H.264 fmtp
					}
		            // firefox needs this
		            if (localSdp.isFirefox()) {		            	
		                // Firefox gets its max-fs value as a separate fmtp line for the same
		                // payload type.
		                videoField.addAttributeField(new AttributeField(AttributeKey.fmtp, String.format("%d max-fs=12288", selectedVideoCodec.payloadType))); // H.264 fmtp
		            }
	    			// add remb and tmmbr support
		            videoField.addAttributeField(new AttributeField(AttributeKey.rtcpfb, String.format("%d goog-remb", selectedVideoCodec.payloadType)));
		            videoField.addAttributeField(new AttributeField(AttributeKey.rtcpfb, String.format("%d ccm tmmbr", selectedVideoCodec.payloadType)));			            
		            // android or opera also get VP8
		            if (conn.isAndroid() || conn.isOpera()) {
		    			videoField.addAttributeField(new AttributeField(AttributeKey.rtpmap, RTPCodecEnum.getRTPMapString(RTPCodecEnum.VP8)));
	            		videoField.addAttributeField(new AttributeField(AttributeKey.rtcpfb, String.format("%d goog-remb", RTPCodecEnum.VP8.payloadType)));
			            videoField.addAttributeField(new AttributeField(AttributeKey.rtcpfb, String.format("%d ccm tmmbr", RTPCodecEnum.VP8.payloadType)));
		            }
				} else {
	    			// add remb and tmmbr support
		            videoField.addAttributeField(new AttributeField(AttributeKey.rtcpfb, String.format("%d goog-remb", RTPCodecEnum.VP8.payloadType)));
		            videoField.addAttributeField(new AttributeField(AttributeKey.rtcpfb, String.format("%d ccm tmmbr", RTPCodecEnum.VP8.payloadType)));
				}
				// add ssrc info				
				if (localSdp.isFirefox()) {
					log.debug("Using Mozilla msid/ssrc for video");
					// supply msid
					videoField.addAttributeField(new AttributeField(AttributeKey.msid, String.format("{%s} {%s}", msid, trackId)));
					videoField.addAttributeField(new AttributeField(AttributeKey.ssrc, String.format("%s msid:{%s} {%s}", ssrc, msid, trackId)));
					videoField.addAttributeField(new AttributeField(AttributeKey.ssrc, String.format("%s cname:{%s}", ssrc, sourceStreamName)));
				} else {
					if (localSdp.isEdge()) {
						videoField.addAttributeField(new AttributeField(AttributeKey.msid, String.format("%s %s", msid, trackId)));
					}
					videoField.addAttributeField(new AttributeField(AttributeKey.ssrc, String.format("%s cname:%s", ssrc, sourceStreamName)));
					videoField.addAttributeField(new AttributeField(AttributeKey.ssrc, String.format("%s msid:%s %s", ssrc, msid, trackId)));
                	if (localSdp.isChrome() || localSdp.isSafari()) {
                		videoField.addAttributeField(new AttributeField(AttributeKey.ssrc, String.format("%s mslabel:%s", ssrc, msid)));
                		videoField.addAttributeField(new AttributeField(AttributeKey.ssrc, String.format("%s label:%s", ssrc, trackId)));
                	}
				}        
				// add ice candidates
				if (localSdp.isEdge()) {
			        if (!candidates.isEmpty()) {
			            for (String candidate: candidates) {
			            	videoField.addAttributeField(new AttributeField(AttributeKey.candidate, candidate));
			            }
			        }
			        videoField.addAttributeField(new AttributeField(AttributeKey.endofcandidates, null));
				}
			} else if (localSdp.hasVideo()) {
				// Without a local video stream, any video section already in localSdp is removed.
				MediaField mediaDescription = localSdp.getMediaDescription(MediaType.video);
				if (mediaDescription != null) {
					// remove present media section
					localSdp.remove(mediaDescription);
				}
			}	
			
			log.debug("Generated offer: {}", localSdp);
			// generate the text and stash it
			offerText = localSdp.toString().replaceAll("\\r\\n|\\n", "\\\\n");
		} else {
			// not initialized yet no offer yet
			log.debug("Not initialized yet");
		}
	}
	
	@Override
	public SessionDescription getSdp() {
		return remoteSdp;
	}	
	
	public void setAnswer(SessionDescription remoteDescription) throws Exception {
		this.remoteSdp = remoteDescription;
		log.debug("Answer id: {} {}", streamId, this.remoteSdp.toString());
		
		if (useBundle && !this.remoteSdp.isBundle()) {
			log.warn("Answer requests non-bundled");
		}
		
        // get audio / video which will be set in the factory methods where applicable
        MediaField audioDescription = this.remoteSdp.getMediaDescription(MediaType.audio);
        MediaField videoDescription = this.remoteSdp.getMediaDescription(MediaType.video);
        if (audioDescription != null) {
            // set audio codec
            AttributeField[] rtpmap = audioDescription.getAttributes(AttributeKey.rtpmap);
            // get the codec enum
            RTPCodecEnum rtpce = this.remoteSdp.hasAudio() && rtpmap != null && rtpmap.length > 0 ? RTPCodecEnum.getByEncodingName(rtpmap[0].getValue().split("[\\s|/]")[1]) : RTPCodecEnum.NONE;
            if (!selectedAudioCodec.equals(rtpce)) {
                log.debug("Audio codec changed with answer {} != {}", selectedAudioCodec, rtpce);
                selectedAudioCodec = rtpce;
            } 
        }
        if (videoDescription != null) {
            // set video codec        	
            AttributeField[] rtpmap = videoDescription.getAttributes(AttributeKey.rtpmap);
            log.debug("Answered video codecs: {}", Arrays.toString(rtpmap));
            // get the codec enum
            RTPCodecEnum rtpce = this.remoteSdp.hasVideo() && rtpmap != null && rtpmap.length > 0 ? RTPCodecEnum.getByEncodingName(rtpmap[0].getValue().split("[\\s|/]")[1]) : RTPCodecEnum.NONE;
            if (!RTPCodecEnum.NONE.equals(rtpce)) {
            	// An inactive video section is treated as no video.
            	AttributeField inactive = videoDescription.getAttribute(AttributeKey.inactive);
            	if (inactive != null) {
            		rtpce = RTPCodecEnum.NONE;
            	}
            }
            if (!selectedVideoCodec.equals(rtpce)) {
                log.debug("Video codec changed with answer {} != {}", selectedVideoCodec, rtpce);
                selectedVideoCodec = rtpce;
            } 
            // override for webview
            if (selectedVideoCodec != RTPCodecEnum.VP8) {
	            if (conn.isWebView()) {
	            	//always use vp8
	            	log.info("Forcing selected video codec to VP8 for WebView");
	            	selectedVideoCodec = RTPCodecEnum.VP8;
	            }
            }
        }
        log.debug("Codecs after answer: {} {}", selectedAudioCodec, selectedVideoCodec);
        // Only the video section decides the feedback type. goog-remb is preferred and tmmbr is
        // checked only without it. An answer without video leaves both flags unchanged.
        if (videoDescription != null) {
        	// check for remb support
        	useGoogRemb = videoDescription.hasAttributeWithValue(AttributeKey.rtcpfb, "goog-remb");
        	// if no remb, check for tmmbr support
        	if (!useGoogRemb) {
        		useTmmbr = videoDescription.hasAttributeWithValue(AttributeKey.rtcpfb, "tmmbr");
        	}
        }

		// set remote properties
		setRemoteProperties(remoteSdp);	
		
	}
	
	/**
	 * Returns the local offer SDP text, creating it if needed.
	 */
	@Override
	public String getLocalSdp() {
		// The offer is built lazily. This returns null while init() has not completed.
		if (offerText == null) {
			createOffer();
		}
		return offerText;
	}

	@Override
	public ProStream getFlashStream() {
		return flashStream;
	}
    
    /**
     * Returns the resource path of the stream.
     * 
     * @return path
     */
    public String getPath() {
        return path;
    }
    
	@Override
	public String getId() {
		return streamId;
	}
	
	/**
	 * Indicates whether or not video is muted.
	 * 
	 * @return true if video muted and false otherwise
	 */
	public boolean isVideoMuted() {
		return videoMuted;
	}

	/**
	 * Indicates whether or not audio is muted.
	 * 
	 * @return true if audio muted and false otherwise
	 */
	public boolean isAudioMuted() {
		return audioMuted;
	}
	
	/**
	 * Sends publish notify.
	 */
	public void sendPublish() {
		if (conn != null && conn.isConnected()) {
			try {
				// notify with the source stream name
				conn.notifyPublished(sourceStreamName);
			} catch (Exception e) {
				log.warn("Exception sending publish notification", e);
			}
		}			
	}

	/**
	 * Sends an onUnpublish notification to the connection and closes it.
	 */
	public void sendUnpublish() {
		if (conn != null && conn.isConnected()) {
			try {
				conn.notifyUnpublished(false);
				// sleep before closing to allow time for the onUnpublish to propagate to client
				Thread.sleep(100L);
			} catch (Exception e) {
			} finally {		
				// close the connection
				conn.close("Publisher unpublished");
			}
		}
	}
		
	/**
	 * Called when an RR is received; records the reported losses for audio and video.
	 */
	@Override
	public void onRR(RTCPRRPacket rrPacket) {
		// A missing stream leaves its SSRC at 0. Report blocks are matched against the local
		// SSRCs, and only the latest cumulative lost count is kept.
		int videoSsrc = 0, audioSsrc = 0;
		if (videoStream != null) {
			videoSsrc = videoStream.getLocalSourceID();
		}
		if (audioStream != null) {
			audioSsrc = audioStream.getLocalSourceID();
		}
		for (RTCPReportBlock rb : rrPacket.reports) {
			if (rb.getSSRC() == audioSsrc) {
                reportedAudioLost = rb.getNumLost();
			} else if (rb.getSSRC() == videoSsrc) {
				if (log.isTraceEnabled()) {
					log.debug("video receiver report SSRC:{} NumLost:{} Jitter:{} FractionLost:{} current rtcRembValue {}",
					        Integer.toUnsignedString(rb.getSSRC()), rb.getNumLost(), rb.getJitter(), (double) (rb.getFractionLost() / 4095), rembValue);
				}				
			    reportedVideoLost = rb.getNumLost();
			}
		}
	}
	
	public RTCBroadcastStream getThis() {
		return this;
	}
	
	@Override
	public long getRtcRembValue() {
		return rembValue;
	}
	
	/**
	 * REMB feedback handler, sets the bitrate trend used for side stream switching.
	 * 
	 */
	@Override
	public void onREMB(long xp, long mantissa) {
		// REMB carries the bitrate as a mantissa shifted left by the exponent, kept to the low 32
		// bits. For example, mantissa 1000 with xp 10 gives 1,024,000.
		rembValue = ( mantissa << ((int)xp) ) & 0x00000000ffffffffL; // & to 32 bits only.
		// now check this value against the current br value.
		if (sideStream != null && sideStream.getProvisionLevel() != 0) {
			long sideStreamBitrate = Math.max(0, sideStream.getBitrate());			
			// With the default tolerance of 0.25 and a side stream at 1,000,000, the delta is
			// 250,000. An estimate below 750,000 means downgrade, one at or above 1,083,333 (delta
			// / 3 above) means upgrade, and anything between holds steady. With a bitrate of 0 the
			// delta is 0, so every estimate counts as an upgrade.
			long toleranceDelta = (long) ( BandwidthTolerance * sideStreamBitrate);
			if (rembValue < (sideStreamBitrate - toleranceDelta)) {  
				// the estimate was lower i.e. worsening network conditions.
				log.trace("remb suggests downgrade {} {} from {}",  rembValue, sideStreamBitrate - toleranceDelta, sideStream.getBitrate());				
				// The trend is added to the provision level and a higher level is the
				// lower-bitrate variant, so 1 steps down in quality and -1 steps up.
				bitrateTrend  = 1; // force a decrease in descending order.
			} else if (rembValue >= (sideStreamBitrate + (toleranceDelta / 3))) {
				// the estimate is higher i.e. improved network conditions.
				log.trace("remb suggests upgrade {} {} from {}   t:{}",  rembValue, sideStreamBitrate, sideStream.getBitrate(), toleranceDelta/3);				
				bitrateTrend  = -1; // force a increase in descending order.
			} else {   
				// within bandwidth estimate tolerance.
				log.trace("remb suggests remain {} {} from {}",  rembValue, sideStreamBitrate - toleranceDelta, sideStream.getBitrate());				
                bitrateTrend  = 0; // force a remaining steady trend.		
			}
		} 
	}

	/**
	 * Returns the provisioning level of the side stream, or -1 if there is none.
	 * @return provision level
	 */
	public int getProvisionLevel() {
		// Returns -1 without a side stream. onREMB leaves the trend unchanged at level 0.
		if (sideStream != null) {
			return sideStream.getProvisionLevel();
		}
		return -1;
	}

	/**
	 * Returns the provisioned bitrate of the side stream, or -1 if there is none.
	 * @return bitrate
	 */
	public long getProvisionBitRate() {
		// Returns -1 without a side stream.
		if (sideStream != null) {
			return sideStream.getBitrate();
		}
		return -1;
	}

   /**
	* Returns the bitrate of the variant with the given provision id.
	* 
	* @return
	*   -1 if the variant does not exist, otherwise its bitrate
	*/
	public long mbrApiGetBitrate(int provisionId) {
		// Requires a non-null side stream. Returns -1 when the variant is absent.
		return sideStream.hasVariant(provisionId);
	}

	/**
	 * Switches to the variant with the given provision id, if present.
	 */
	public void mbrApiSwitch(int provisionId) {
		log.debug("switch  level {}", provisionId);
		// The switch is requested only when the variant exists, passing this stream as the
		// subscriber.
		if (sideStream.hasVariant(provisionId) > -1) {  // is variant present ?
			sideStream.switchToVariant(provisionId, this);
		}
	}
	
	/** 
	 * Callback when switching to another side stream.
	*/
	@Override
	public void switchingTo(RTCSideStream newSideStream) {
		log.debug("now cueing To  {}", newSideStream.getProvisionLevel());				
		// Moves this subscriber from the current side stream to newSideStream.
		cueAction(newSideStream);
	}	
	
	public void cueAction(RTCSideStream newSideStream) {
		log.debug("now switching To  {}", newSideStream.getProvisionLevel());				
		// unsubscribe from the current provider
		this.sideStream.onRemoveSubscriber(this);	
		this.sideStream = newSideStream;
		// a critical frame is needed before accepting other frames.
		pliRequested = true;
		// subscribe to provider
		this.sideStream.onAddSubscriber(this);
	}	
	 
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((streamId == null) ? 0 : streamId.hashCode());
		result = prime * result + ((sourceStreamName == null) ? 0 : sourceStreamName.hashCode());
		return result;
	}

	@Override
	public boolean isRequestingPLI() {
		return pliRequested;
	}
	
	public long getReportedAudioLost() {
		return reportedAudioLost;
	}

	public void setReportedAudioLost(long reportedAudioLost) {
		this.reportedAudioLost = reportedAudioLost;
	}

	public long getReportedVideoLost() {
		return reportedVideoLost;
	}

	public void setReportedVideoLost(long reportedVideoLost) {
		this.reportedVideoLost = reportedVideoLost;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("RTCBroadcastStream [");
		sb.append("id=");
		sb.append(streamId);
		sb.append(", initialized=");
		sb.append(initialized);
		sb.append(", starting=");
		sb.append(starting);
		sb.append(", sourceStreamName=");
		sb.append(sourceStreamName);
		sb.append(", scope=");
		sb.append(scope.getName());
		sb.append("]");		
		return sb.toString();
	}

}
