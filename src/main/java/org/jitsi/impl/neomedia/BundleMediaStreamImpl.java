/*
 * Bundles one audio stream and one video stream over a single transport connector and a single
 * shared SRTP/DTLS control. After the sub-streams are set, start(boolean) starts the shared
 * control, registers each sub-stream's payload type, starts both sub-streams over that control and
 * then calls super.start(). setConnector must run after setSrtpControl, because it hands the new
 * connector to the shared control before both sub-streams take it over. packetReceived is the
 * entry point for incoming packets, and it branches on the stream direction: SENDONLY parses only
 * RTCP feedback for the REMB handler. RECVONLY feeds sender reports to the lip-sync calculator and
 * routes RTP by payload type, rebasing timestamps against the pro stream start time.
 */
package org.jitsi.impl.neomedia;

import com.veldano.io.StreamConnector;
import com.veldano.io.rtcp.RTCPCompoundPacket;
import com.veldano.io.rtcp.RTCPPacket;
import com.veldano.io.rtcp.RTCPPacketParser;
import com.veldano.io.rtcp.RTCPREMBPacket;
import com.veldano.io.rtcp.RTCPRRPacket;
import com.veldano.io.rtp.AbstractRTPConnector;
import com.veldano.io.rtp.transform.RTPTransformTCPConnector;
import com.veldano.io.rtp.transform.RTPTransformUDPConnector;
import com.veldano.io.rtp.transform.dtls.DtlsControl;
import com.veldano.io.rtp.transform.srtp.SrtpControl;
import com.veldano.webrtc.stream.RTCSideStreamSubscriber;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.media.Format;
import javax.media.protocol.DataSource;
import javax.media.rtp.ReceiveStream;

import net.sf.fmj.media.rtp.util.BadFormatException;

import org.jitsi.impl.neomedia.device.AbstractMediaDevice;
import org.jitsi.impl.neomedia.device.AudioMediaDeviceSession;
import org.jitsi.impl.neomedia.device.MediaDeviceSession;
import org.jitsi.impl.neomedia.device.VideoMediaDeviceSession;
import org.jitsi.impl.neomedia.format.MediaFormatImpl;
import org.jitsi.impl.neomedia.format.ParameterizedVideoFormat;
import org.jitsi.impl.neomedia.rtp.StreamRTPManager;
import org.jitsi.service.neomedia.MediaDirection;
import org.jitsi.service.neomedia.RawPacket;
import org.jitsi.service.neomedia.device.MediaDevice;
import org.jitsi.service.neomedia.format.MediaFormat;
import org.jitsi.util.RTCPUtils;
import org.jitsi.utils.MediaType;
import org.slf4j.LoggerFactory;

/**
 * Stream implementation for Bundle
 */
public class BundleMediaStreamImpl extends MediaStreamImpl {
	
	{
		// The initializer runs before either constructor body, so the logger, timestamp map and
		// parser exist in both constructors.
		log = LoggerFactory.getLogger(BundleMediaStreamImpl.class);		
		tempTimes = new HashMap<Long, Long>();
		rtcpPacketParser = new RTCPPacketParser();
	}
	
	/**
	 * Maps an original video RTP timestamp to the timestamp it was rewritten to, so packets
	 * sharing a frame timestamp get the same new value; pruned in packetReceived once it exceeds
	 * ten entries.
	 */
	private Map<Long, Long> tempTimes;
	
	private AudioMediaStreamImpl audioMediaStream;
	
	private VideoMediaStreamImpl videoMediaStream; 
	
	private int audioPayloadType = -1;
	
	private int videoPayloadType = -1;	
	
	private RTCPPacketParser rtcpPacketParser;
	
	/**
	 * Registered as a listener on rtcpPacketParser in start, so every sender report parsed there
	 * reaches it; its SSRCs are refreshed from the sub-streams as packets arrive.
	 */
	private LipSyncCalculator calculator;
	
	/**
	 * Rewritten timestamp of the latest audio packet in milliseconds, after rebasing onto
	 * proStreamStartTime.
	 */
	private long lastAudioTime;
	
	/**
	 * Milliseconds (RTP timestamp / 48) of the first audio packet, or -1 until one arrives;
	 * firstVideoTime uses / 90 the same way.
	 */
	private long firstAudioTime;
	
	private long firstVideoTime;
	
	/**
	 * Reference time in milliseconds from setProstreamStartTime; stays 0 if that is never called,
	 * in which case the offsets below become the full current wall-clock time.
	 */
	private long proStreamStartTime;
	
	/**
	 * Milliseconds between proStreamStartTime and the arrival of the first audio packet, or -1
	 * before it; videoStreamOffset does the same for video.
	 */
	private long audioStreamOffset;
	
	private long videoStreamOffset;	
	
	/**
	 * Receives REMB and receiver-report feedback parsed in parseFeedback; may stay null, in which
	 * case the feedback is dropped.
	 */
	private RTCSideStreamSubscriber rembHandler;
	
	/**
	 * Creates a bundle stream; the audio and video streams are set later.
	 */
	public BundleMediaStreamImpl() {
		// The -1 values are sentinels that packetReceived checks to capture the first timestamp
		// and offset of each media type.
		super(null, null, null);
		calculator = new LipSyncCalculator();
		firstAudioTime = -1;
		firstVideoTime = -1;
		audioStreamOffset = -1;
		videoStreamOffset = -1;
	}
	
	/**
	 * Constructor
	 * 
	 * @param audioMediaStream
	 * @param videoMediaStream
	 */
	public BundleMediaStreamImpl(AudioMediaStreamImpl audioMediaStream, VideoMediaStreamImpl videoMediaStream) {
		super(null, null, null);
		calculator = new LipSyncCalculator();
		firstAudioTime = -1;
		firstVideoTime = -1;
		audioStreamOffset = -1;
		videoStreamOffset = -1;
		this.audioMediaStream = audioMediaStream;
		this.videoMediaStream = videoMediaStream;
	}
	
	/**
	 * Starts the bundled audio and video streams over the shared srtp control.
	 */
	public void start(boolean subscriber) {
		// Requires the "id" property to be set, otherwise toString() throws a
		// NullPointerException; the same id is copied onto both sub-streams.
		String id = getProperty("id").toString();
		log.debug("start {}", id);		
		// Hooks the calculator to the parser before any packet can arrive, so sender reports
		// parsed in packetReceived update it.
		rtcpPacketParser.addRTCPPacketParserListener(calculator);
		// start dtls
		srtpControl.start();
		log.debug("Bundle dtls ({}) started, starting streams", ((DtlsControl) srtpControl).getSetup());
		// The payload type is recorded here because packetReceived routes RTP to this stream by
		// comparing against it; a stream never started leaves it at -1.
		if (audioMediaStream != null) {
			// set id
			audioMediaStream.setProperty("id", id);
			// get payload type
			audioPayloadType = audioMediaStream.getPayloadType();
			// add to map
			addDynamicRTPPayloadType((byte) audioPayloadType, audioMediaStream.getFormat());
			// save the direction
			direction = audioMediaStream.getDeviceSession().getDevice().getDirection();
			// set subscriber flag
			audioMediaStream.setSubscriber(subscriber);
			// audio start
			audioMediaStream.bundledStart();			
			// audio start with an existing dtls
			audioMediaStream.startInternal(srtpControl);
			// get ssrc
			calculator.setSsrcAudio(audioMediaStream.getRemoteSourceID());
			log.debug("Audio media stream starting {}, payload type: {}", direction, audioPayloadType);
		}
		if (videoMediaStream != null) {			
			// set id
			videoMediaStream.setProperty("id", id);
			// get payload type
			videoPayloadType = videoMediaStream.getPayloadType();
			// add to map
			addDynamicRTPPayloadType((byte) videoPayloadType, videoMediaStream.getFormat());
			// The bundle direction comes from the audio device when there is one, and from the
			// video device only otherwise.
			if (audioMediaStream == null) {
				// save the direction
				direction = videoMediaStream.getDeviceSession().getDevice().getDirection();
			}
			// set subscriber flag
			videoMediaStream.setSubscriber(subscriber);
			// video start
			videoMediaStream.bundledStart();
			// video start with an existing dtls
			videoMediaStream.startInternal(srtpControl);
			// get ssrc
			calculator.setSsrcVideo(videoMediaStream.getRemoteSourceID());
			log.debug("Video media stream starting {}, payload type: {}", direction, videoPayloadType);
		}	
		// Runs after both sub-streams are started over the shared control.
		super.start();
	}
	 
    /**
     * {@inheritDoc}
     */
	@Override
    protected void start(MediaDirection direction)
    {
		// A send start after a receive start, or the reverse, combines into SENDRECV; for example,
		// a prior RECVONLY followed by start(SENDONLY) leaves startedDirection at SENDRECV.
		log.debug("start - direction: {}", direction);
        if (direction.allowsSending())
        {            
            // start the send streams
            startSendStreams();
            
            // Make the device the source of the direction. 
            if (audioMediaStream != null) {
            	MediaDeviceSession deviceSession = audioMediaStream.getDeviceSession();
            	if (deviceSession != null) {
            		deviceSession.start(MediaDirection.SENDONLY);
            	}
            }
            if (videoMediaStream != null) {
            	MediaDeviceSession deviceSession = videoMediaStream.getDeviceSession();
            	if (deviceSession != null) {
            		deviceSession.start(MediaDirection.SENDONLY);
            	}
            }
            // The first send start with nothing yet started sets SENDONLY; an already SENDRECV or
            // SENDONLY value is left unchanged.
            if (MediaDirection.RECVONLY.equals(startedDirection)) {
                startedDirection = MediaDirection.SENDRECV;
            }
            else if (startedDirection == null) {
            	startedDirection = MediaDirection.SENDONLY;
			}
        }
        if (direction.allowsReceiving())
        {
            startReceiveStreams();
            
            // Make the device the playback of the direction. 
            if (audioMediaStream != null) {
            	MediaDeviceSession deviceSession = audioMediaStream.getDeviceSession();
            	if (deviceSession != null) {
            		deviceSession.start(MediaDirection.RECVONLY);
            	}
            }
            if (videoMediaStream != null) {
            	MediaDeviceSession deviceSession = videoMediaStream.getDeviceSession();
            	if (deviceSession != null) {
            		deviceSession.start(MediaDirection.RECVONLY);
            	}
            }
            if (MediaDirection.SENDONLY.equals(startedDirection)) {
                startedDirection = MediaDirection.SENDRECV;
            } else if (startedDirection == null) {
            	startedDirection = MediaDirection.RECVONLY;
			}
        }
		log.debug("started - direction: {}", startedDirection);
    }
	
	/**
     * {@inheritDoc}
     */
    @Override
    protected void startReceiveStreams() {
    	log.debug("startReceiveStreams");
    	// The RTP manager is fetched with true first, as createSendStreams also does, before each
    	// sub-stream's receive streams are listed.
    	if (audioMediaStream != null) {
    		audioMediaStream.getRTPManager(true);
			Collection<ReceiveStream> receiveStreams = audioMediaStream.getReceiveStreams();
			for (ReceiveStream receiveStream : receiveStreams) {
				log.debug("Audio receive stream: {}", receiveStream);	        	
				// An IOException on one data source is logged and the loop continues, so one
				// failing stream doesn't stop the rest.
				try {
					DataSource ds = receiveStream.getDataSource();
					if (ds != null) {
						ds.start();
						if (log.isTraceEnabled()) {
							log.trace("Started ReceiveStream DataSource {}", ds.hashCode());
						}
					} else {
						log.debug("Receive stream datasource was null");
					}
				} catch (IOException ioe) {
					log.warn("Failed to start receive stream {}", receiveStream, ioe);
				}
			}
    	}
    	if (videoMediaStream != null) {
    		videoMediaStream.getRTPManager(true);
			Collection<ReceiveStream> receiveStreams = videoMediaStream.getReceiveStreams();
			for (ReceiveStream receiveStream : receiveStreams) {
				log.debug("Video receive stream: {}", receiveStream);	        	
				try {
					DataSource ds = receiveStream.getDataSource();
					if (ds != null) {
						ds.start();
						if (log.isTraceEnabled()) {
							log.trace("Started ReceiveStream DataSource {}", ds.hashCode());
						}
					} else {
						log.debug("Receive stream datasource was null");
					}
				} catch (IOException ioe) {
					log.warn("Failed to start receive stream {}", receiveStream, ioe);
				}
			}
    	}
    	log.debug("startReceiveStreams - exit");
    }
    
    /**
     * {@inheritDoc}
     */
	@Override
    protected void startSendStreams() {	
    	// sendStreamsAreCreated guards creation, so repeated calls only restart the existing send
    	// streams of each sub-stream.
    	if (!sendStreamsAreCreated) {
    		// create the send streams
    		createSendStreams();
    	}
    	if (audioMediaStream != null) {
    		StreamRTPManager rtpManager = audioMediaStream.getRTPManager(false);
    		// start up the send streams
    		startSendStreams(rtpManager);
    	}
    	if (videoMediaStream != null) {
    		StreamRTPManager rtpManager = videoMediaStream.getRTPManager(false);
    		// start up the send streams
    		startSendStreams(rtpManager);
    	}
    }
    
    /**
     * {@inheritDoc}
     */
	@Override
    protected void createSendStreams() {
		log.debug("createSendStreams  {}", proStreamStartTime);
		// A sub-stream without a device session gets no send streams and no format registration.
		if (audioMediaStream != null) {
			AudioMediaDeviceSession deviceSession = audioMediaStream.getDeviceSession();
			if (deviceSession != null) {
				StreamRTPManager rtpManager = audioMediaStream.getRTPManager(true);
				// create the send streams
	    		createSendStreams(rtpManager, deviceSession, proStreamStartTime);
	    		// register the available formats
	    		registerCustomCodecFormatsInternal(rtpManager, audioMediaStream.getFormat());
			}
		}				
		if (videoMediaStream != null) {
			MediaDeviceSession deviceSession = videoMediaStream.getDeviceSession();
			if (deviceSession != null) {
				StreamRTPManager rtpManager = videoMediaStream.getRTPManager(true);
				// create the send streams
	    		createSendStreams(rtpManager, deviceSession, proStreamStartTime);
	    		// register the available formats
	    		registerCustomCodecFormatsInternal(rtpManager, videoMediaStream.getFormat());
			}
		}		
    }    

    /**
     * {@inheritDoc}
     */
	@Override
    protected void registerCustomCodecFormats(StreamRTPManager rtpManager)
    {
    	// Registers every dynamic payload type collected by addDynamicRTPPayloadType with the
    	// given manager; each value must be a MediaFormatImpl or the cast throws
    	// ClassCastException.
    	for (Map.Entry<Byte, MediaFormat> dynamicRTPPayloadType : dynamicRTPPayloadTypes.entrySet()) {
    		rtpManager.addFormat(
    				((MediaFormatImpl<? extends Format>) dynamicRTPPayloadType.getValue())
    						.getFormat(),
    						dynamicRTPPayloadType.getKey().byteValue());
    	}
    }
        
    /**
     * Internal handling for bundle codec registration.
     * 
     * @param rtpManager rtp manager for stream
     * @param matchingFormat
     */	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void registerCustomCodecFormatsInternal(StreamRTPManager rtpManager, 
    		MediaFormat matchingFormat) {
		// Any format that isn't a MediaFormatImpl wrapping a ParameterizedVideoFormat returns
		// without registering anything.
		if (!(matchingFormat instanceof MediaFormatImpl<?>)) {
			return;		    
		}
	
		Format matchingLibJitsiFormat
		= ((MediaFormatImpl<? extends Format>) matchingFormat).getFormat();
	
		if (!(matchingLibJitsiFormat instanceof ParameterizedVideoFormat)) {
			return;
		}
	
		// register the format under every dynamic payload type whose format matches it both ways
		for (Map.Entry<Byte, MediaFormat> dynamicRTPPayloadType : dynamicRTPPayloadTypes.entrySet()) {
			MediaFormat dynamicMediaFormat = dynamicRTPPayloadType.getValue();
	
			if (!(dynamicMediaFormat instanceof MediaFormatImpl<?>)) {
				continue;
			}
			MediaFormatImpl<? extends Format> dynamicLibJitsiImpl =
					(MediaFormatImpl<? extends Format>) dynamicMediaFormat;
	
			Format dynamicLibJitsiFormat = dynamicLibJitsiImpl.getFormat();
			// Both directions of matches() must hold, so a format is registered only under payload
			// types it is equivalent to, not merely compatible with one way.
			if (matchingLibJitsiFormat.matches(dynamicLibJitsiFormat)
					&& dynamicLibJitsiFormat.matches(matchingLibJitsiFormat)) {
	
				rtpManager.addFormat(
						matchingLibJitsiFormat,
						dynamicRTPPayloadType.getKey().byteValue());
			}
		}		
	}    
	
	/**
	 * {@inheritDoc}
	 */
    @Override
	public void stop() {
		log.debug("stop");
		// The started flag makes a second stop() do nothing; the stats are logged once, and then
		// each sub-stream is stopped.
		if (started) {
			started = false;
			log.info("Stats for: {}\n{}", rtpConnector.getId(), stats);
			if (audioMediaStream != null) {
				audioMediaStream.stop();
			}
			if (videoMediaStream != null) {
				videoMediaStream.stop();
			}
		}
	}        
	
	/**
	 * Called by the RTPConnector when a UDP packet is received.
	 * 
	 * @param packet
	 *            the received UDP packet.
	 */
	@Override
	public void packetReceived(RawPacket packet) {
		// Every incoming packet is counted with its length before any filtering by direction or
		// size.
		stats.update(0, 1);
		stats.update(1, packet.getLength());
		
		MediaDirection direction = getDirection();
		boolean rtcp = false;
		int type = 0;
		
		if (MediaDirection.SENDONLY.equals(direction)) {
			// Packets of three bytes or fewer are counted and skipped before the RTCP check reads
			// their header.
			if (packet.getLength() > 3) {
				rtcp = RTCPUtils.isRtcp(packet.getBuffer(), packet.getOffset(), packet.getLength());
				type = rtcp ? packet.getRTCPPacketType() : packet.getPayloadType();
				if (rtcp) {
					// process feedback from the remote peer
					stats.update(11, 1);
					parseFeedback(packet);
				} else {
					log.debug("RTP packet type: {} was not accepted", type);
				}
			} else {
				log.warn("Skipping packet: {}", packet);
				stats.update(2, 1);
			}			
		} else if (MediaDirection.RECVONLY.equals(direction)) {
			if (packet.getLength() > 3) {
				rtcp = RTCPUtils.isRtcp(packet.getBuffer(), packet.getOffset(), packet.getLength());
				type = rtcp ? packet.getRTCPPacketType() : packet.getPayloadType();
				if (rtcp) {
					stats.update(11, 1);
					// Only sender reports (type 200) go to the parser, which notifies the lip-sync
					// calculator; other RTCP types are only logged.
					switch (type) {
					case 200: // sender report
						log.debug("RTCP sender report");
						stats.update(12, 1);						
	    				try {
	    					rtcpPacketParser.parse(packet.getBuffer(), packet.getOffset(), packet.getLength());
	    				} catch (BadFormatException e) {
	    					log.warn("Bad RTCP format", e);
	    					stats.update(13, 1);
	    				}
	    				break;
					default:
						log.debug("Unparsed RTCP: {}", type);
						break;
					}
				} else if (audioPayloadType == type) {
					/********************* HANDLE AUDIO *********************/
					// set ssrc
					calculator.setSsrcAudio(audioMediaStream.getRemoteSourceID());
					// The first audio packet fixes both the base timestamp and the delay since the
					// pro stream start; later packets reuse them. For example, with
					// proStreamStartTime = 10000 and arrival at 10500, the offset is 500; a first
					// timestamp of 96000 gives firstAudioTime 2000, and a later 144000 becomes
					// (3000 - 2000 + 500) * 48 = 72000.
					if (firstAudioTime == -1) {
						// store offset
						audioStreamOffset = System.currentTimeMillis() - proStreamStartTime;
						// Integer division by 48 turns the 48 kHz clock into milliseconds and
						// drops the sub-millisecond remainder, so every rewritten audio timestamp
						// is a multiple of 48.
						firstAudioTime = packet.getTimestamp() / 48L;
					}      				
					// calculate the new -> original - first entry + stream start offset
					lastAudioTime = packet.getTimestamp() / 48L - firstAudioTime + audioStreamOffset;
					// convert back to the 48 kHz clock
					packet.setTimestamp(lastAudioTime * 48L);
					// The rewritten packet is handed to the audio sub-stream; a refusal is only
					// logged.
					boolean accepted = audioMediaStream.offer(packet);
					if (!accepted) {
						log.warn("Audio packet was not accepted");
					}
				} else if (videoPayloadType == type) {
					/********************* HANDLE VIDEO *********************/
					if (firstVideoTime == -1) {
						// store offset
						videoStreamOffset = System.currentTimeMillis() - proStreamStartTime;
						// Same rebasing as audio on the 90 kHz clock. For example, with a first
						// timestamp of 180000 (2000 ms) and an offset of 300, a later 270000
						// becomes (3000 - 2000 + 300) * 90 = 117000.
						firstVideoTime = packet.getTimestamp() / 90L;
					}
					// set ssrc
					calculator.setSsrcVideo(videoMediaStream.getRemoteSourceID());
					if (audioMediaStream != null && calculator.getOffset() != 0) {
						if (calculator.getOffset() == 0) {
							if (tempTimes.containsKey(packet.getTimestamp())) {
								packet.setTimestamp(tempTimes.get(packet.getTimestamp()));
							} else {
								long videoTime = lastAudioTime * 90L;
								tempTimes.put(packet.getTimestamp(), videoTime);
								packet.setTimestamp(videoTime);
							}
							if (tempTimes.size() > 10) {
								int count = 0;
								Iterator<Map.Entry<Long, Long>> iter = tempTimes.entrySet().iterator();
								while (count < 5 && iter.hasNext()) {
									Map.Entry<Long, Long> entry = iter.next();  
									if (entry.getKey() < packet.getTimestamp()) {
										iter.remove();
										count++;
									}
								}
							}								
						} else {
							// Any saved timestamp pairs are dropped before the packet is rebased
							// on the video stream's own offset.
							if (tempTimes.size() > 0) {
								tempTimes.clear();
							}
							// new -> original - first entry + stream start offset, back on the 90 kHz clock
		    				packet.setTimestamp((packet.getTimestamp() / 90L - firstVideoTime + videoStreamOffset) * 90L);  
						}
					} else {
						// new -> original - first entry + stream start offset, back on the 90 kHz clock
						packet.setTimestamp((packet.getTimestamp() / 90L - firstVideoTime + videoStreamOffset) * 90L);
					}
					// The rewritten packet is handed to the video sub-stream; a refusal is only
					// logged.
					boolean accepted = videoMediaStream.offer(packet);
					if (!accepted) {
						log.warn("Video packet was not accepted");
					}
				}
			} else {
				log.warn("Skipping packet: {}", packet);
				stats.update(2, 1);
			}
		} else if (MediaDirection.SENDRECV.equals(direction)) {
			log.warn("SENDRECV not handled att");
		} 
	}
	
	/**
	 * {@inheritDoc}
	 */
    @Override
	void processPacket(RawPacket packet) {
    	// This method should not get called for the bundle
    	log.warn("processPacket - we should not be here");
    }	
    
    /**
	 * {@inheritDoc}
	 */
	@Override
	public void setConnector(StreamConnector connector) {
		log.debug("Set connector: {}", connector);
		// Passing the same underlying connector again returns early, so the transform chain and
		// sub-stream connectors are not rebuilt.
		if (connector == null)
			throw new NullPointerException("connector");

		final AbstractRTPConnector oldValue = rtpConnector;

		// Is the value of the property really changing?
		if ((oldValue != null) && (oldValue.getConnector() == connector)) {
			log.trace("Connector already set: {} {}", rtpConnector, oldValue);
			return;
		}

		log.debug("Audio: {} Video: {}", audioMediaStream, videoMediaStream);

		// dispatch on the protocol
		switch (connector.getProtocol()) {
		// UDP and TCP build the same setup with a matching transform connector; any other protocol
		// throws before rtpConnector is replaced.
		case UDP:
			log.debug("Setup UDP connectors");
			rtpConnector = new RTPTransformUDPConnector(connector, this, owner);
			// srtpControl must already be set by setSrtpControl, or this call throws a
			// NullPointerException.
			srtpControl.setConnector(rtpConnector);
			transformEngineChain = createTransformEngineChain();
			((RTPTransformUDPConnector) rtpConnector).setEngine( transformEngineChain );
			break;
		case TCP:
			log.debug("Setup TCP connectors");
			rtpConnector = new RTPTransformTCPConnector(connector, this, owner);
			srtpControl.setConnector(rtpConnector);
			transformEngineChain = createTransformEngineChain();
			((RTPTransformTCPConnector) rtpConnector).setEngine( transformEngineChain );
			break;
		default:
			throw new IllegalArgumentException("connector");
		}
		if (rtpConnector != null) {
			// Both sub-streams share this one transform connector, so all their traffic goes
			// through the bundle's engine chain.
			if (audioMediaStream != null) {
				audioMediaStream.setRTPConnector(rtpConnector);
			}
			if (videoMediaStream != null) {
				videoMediaStream.setRTPConnector(rtpConnector);
			}
		}
	}
	
	/**
     * {@inheritDoc}
     *
     * Replaces the device session of the audio or video stream matching the device's media type.
     */
	@Override
	public void setDevice(MediaDevice device) {
		// The device's media type picks which sub-stream gets the new session; nothing changes if
		// that sub-stream already uses this device.
		if (device == null) throw new NullPointerException("device");
		AbstractMediaDevice abstractMediaDevice = (AbstractMediaDevice) device;
		MediaType mediaType = device.getMediaType();
		log.debug("setDevice: {}", mediaType);
		MediaStreamImpl mediaStream = null;
		switch (mediaType) {
			case AUDIO:
				mediaStream = audioMediaStream;
				break;
			case VIDEO:
				mediaStream = videoMediaStream;
				break;
		}	    	
		// Mute state, format and started direction are read from the old session so the new one
		// can take them over.
		boolean mute = mediaStream.isMute();
		MediaDeviceSession deviceSession = mediaStream.getDeviceSession();
		if (deviceSession == null || (deviceSession.getDevice() != device)) {
			// find the current format as we'll need to use it as a format to set
			// to the new device session.
			MediaFormat oldFormat = mediaStream.getFormat();
			// With no previous session the new one is started INACTIVE.
			MediaDirection direction = MediaDirection.INACTIVE;
			if (deviceSession != null) {
				direction = deviceSession.getStartedDirection();
				mediaStream.removePropertyChangeListener();
				// The player is disposed on close for every session type but video.
				deviceSession.setDisposePlayerOnClose(
						!(deviceSession instanceof VideoMediaDeviceSession));
				// close the old deviceSession
				deviceSession.close();
			}
			MediaDeviceSession oldDeviceSession = deviceSession;
			// The device builds the replacement session; if it returns null, the sub-stream keeps
			// no new session and nothing is started.
			deviceSession = abstractMediaDevice.createSession();
			// The bundle's cached direction is cleared after the device change.
			this.direction = null;
			if (deviceSession != null) {
				mediaStream.setDeviceSession(deviceSession);
				if (oldDeviceSession != null) {
					// Bring the playback of the old device session to the new one. 
					deviceSession.copyPlayback(oldDeviceSession);
				}
				mediaStream.addPropertyChangeListener();
				if (oldFormat != null) {
					deviceSession.setFormat(oldFormat);
				}
				deviceSession.setMute(mute);
			}
			deviceSessionChanged(oldDeviceSession, deviceSession);
			if (deviceSession != null) {
				// The bundle's own receive streams are added to the new session after it starts.
				deviceSession.start(direction);
				// hand the existing receive streams to the new device session
				for (ReceiveStream receiveStream : receiveStreams) { 
					deviceSession.addReceiveStream(receiveStream);
				}
			}
		}			
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public MediaType getMediaType() {
    	// Audio takes precedence; the video type is returned only when there is no audio stream,
    	// and null when neither is set.
    	if (audioMediaStream != null) {
    		return audioMediaStream.getMediaType();
    	}
    	if (videoMediaStream != null) {
    		return videoMediaStream.getMediaType();
    	}
        return null;
    }
    
    /**
     * Gets a value indicating whether the mediaStream is set to mute.
     *
     * @return <code>true</code> if mute is on; <code>false</code>, otherwise
     */
    @Override
    public boolean isMute()
    {
    	// Reports the audio stream's mute state when there is one, otherwise the video stream's,
    	// and false when neither is set.
    	if (audioMediaStream != null) {
    		return audioMediaStream.isMute();
    	}
    	if (videoMediaStream != null) {
    		return videoMediaStream.isMute();
    	}
        return false;
    }
    
    /**
     * Sets the state of mute on the media stream.
     *
     * @param mute <code>true</code> for mute; <code>false</code> for audio
     */
    @Override
    public void setMute(boolean mute)
    {
    	// Unlike isMute, this applies the value to both sub-streams.
    	if (audioMediaStream != null) {
    		audioMediaStream.setMute(mute);
    	}
    	if (videoMediaStream != null) {
    		videoMediaStream.setMute(mute);
    	}
    }

	/**
	 * @param audioMediaStream the audioMediaStream to set
	 */
	public void setAudioMediaStream(AudioMediaStreamImpl audioMediaStream) {
		this.audioMediaStream = audioMediaStream;
	}

	/**
	 * @return the audioMediaStream
	 */
	public AudioMediaStreamImpl getAudioMediaStream() {
		return audioMediaStream;
	}

	/**
	 * @param videoMediaStream the videoMediaStream to set
	 */
	public void setVideoMediaStream(VideoMediaStreamImpl videoMediaStream) {
		this.videoMediaStream = videoMediaStream;
	}

	/**
	 * @return the videoMediaStream
	 */
	public VideoMediaStreamImpl getVideoMediaStream() {
		return videoMediaStream;
	}	
	
	/**
	 * @param srtpControl the srtpControl to set
	 */
	public void setSrtpControl(SrtpControl srtpControl) {
		log.debug("setSrtpControl - master: {} {}", srtpControl.isMaster(), srtpControl);
		// Only the first master control is kept; non-master controls and every later call are
		// ignored. A null argument throws a NullPointerException in the log call above.
		if (this.srtpControl == null) {
			if (srtpControl.isMaster()) {
				this.srtpControl = srtpControl;
			} else {
				log.debug("Not master, skipping: {}", srtpControl);
			}
		} else {
			log.debug("Already set: {}", this.srtpControl);
		}
	}         
    
    /**
     * Sets the stream start time used to offset packet timestamps.
     * @param start
     */
    public void setProstreamStartTime(long start) {
		log.debug("setProstreamStartTime {}" , start);
    	// Read when send streams are created and when the first audio and video packets compute
    	// their offsets, so it should be set before those happen.
    	proStreamStartTime = start;
    }

    /**
     * Set the REMB handler.
     * 
     * @param remb
     */
    public void setREMBHandler(RTCSideStreamSubscriber remb) {
    	// May be null, and later feedback is then parsed but not delivered.
    	rembHandler = remb;
    }   
    
	/**
	 * Receives notification from our {@link #rtpConnector} that it has
	 * encountered a fatal error.
	 */
	@Override
	public void socketCatastrophe() {
		log.debug("Socket Catastrophe");
		// The failure is forwarded to the owner when there is one and is otherwise only logged.
		if (owner != null) {
			owner.mediaSocketCatastrophe();
		}
	}

	/**
	 * Publisher dropped-packet notices are ignored by the bundle.
	 */
	@Override
	protected void onPublisherDropPackets(int packets) {}

	private void parseFeedback(RawPacket rtcpPacket) {
		if (rtcpPacket == null) {
			return;
		}
		// here we have incoming REMB for controllable streams
		byte[] data = rtcpPacket.getBuffer();
		int off = rtcpPacket.getOffset();
		int len = rtcpPacket.getLength();
		// Bounds are checked before any byte is read, so a malformed buffer is counted and skipped
		// rather than throwing.
		if (data == null || off < 0 || len < 2 || off + len > data.length) {
			log.debug("Skipping RTCP feedback with invalid bounds: {}", rtcpPacket);
			stats.update(13, 1);
			return;
		}
		// get packet type
		int pt = data[off + 1] & 0xFF;
		// The second header byte is the RTCP packet type: 206 is payload-specific feedback and 201
		// is a receiver report.
		if (pt == 206) {
			// PSFB
			if (len < 20) {
				// Twenty bytes cover the header, both SSRCs, the four-byte identifier, the SSRC
				// count byte and the exponent and mantissa bytes read below.
				log.debug("PSFB packet too short: {}", len);
				stats.update(13, 1);
				return;
			}
			// exponent is the upper 6 bits of byte 17
			long exp = ((data[off + 17] & 0xff) >> 2);
			// mantissa is the lower 2 bits of byte 17 plus bytes 18 and 19
			long mantissa = ((data[off + 17] & 0x03) << 16) | ((data[off + 18] & 0xff) << 8) | (data[off + 19] & 0xff);
			// For example, byte 17 = 0x0B gives exp 2 and mantissa high bits 3; with bytes 18 and
			// 19 = 0x00 0x10, the mantissa is (3 << 16) | 16 = 196624, meaning 196624 * 2^2 =
			// 786496 bps. The media SSRC is assembled big-endian here and is only logged.
			int ssrcMedia = ((data[off + 8]& 0xFF) << 24) | ((data[off + 9]& 0xFF) << 16) | ((data[off + 10]& 0xFF) << 8) | (data[off + 11]& 0xFF);
			log.debug("SSRCMedia {}", ssrcMedia);
			if (rembHandler != null) {
				rembHandler.onREMB(exp, mantissa);
			}
		} else if (pt == 201) {
			// Parse Receiver Report
			try {
				// The same parser used for sender reports handles this, so its listener, the
				// lip-sync calculator, is notified as well.
				RTCPPacket pkt = rtcpPacketParser.parse(data, off, len);
				if (pkt != null) {
					if (pkt instanceof RTCPCompoundPacket) {
						RTCPCompoundPacket comp = (RTCPCompoundPacket) pkt;
						// Only a compound result is examined: REMB entries go to onREMB and
						// receiver reports to onRR, and any parse exception is caught, counted and
						// logged.
						for (RTCPPacket p : comp.packets) {
							if (p instanceof RTCPREMBPacket) {
								RTCPREMBPacket remb = (RTCPREMBPacket) p;
								if (rembHandler != null) {
									rembHandler.onREMB(remb.exp, remb.mantissa);
								}
							} else {
								if (p != null && (p instanceof RTCPRRPacket)) {
									RTCPRRPacket rr = (RTCPRRPacket) p;
									if (rembHandler != null) {
										rembHandler.onRR(rr);
									}
								}								
							}
						}
					}
				}
			} catch (Exception e) {
				log.debug("Exception parsing RTCP", e);
				stats.update(13, 1);
			}
		}
	}       
	
}
