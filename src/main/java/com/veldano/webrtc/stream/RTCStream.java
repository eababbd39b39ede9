/*
 * Holds the WebRTC session machinery that source and broadcast streams share. It creates an ice4j
 * Agent, binds a port through PortManager and harvests local candidates, and builds DTLS controls
 * per media type. It applies the remote SDP's ICE credentials, fingerprints and DTLS setup role,
 * then wires each ICE stream's selected candidate pair to a media stream as connector and target.
 * The code expects conn and localSdp to be set before setupICE, setupICE and setupDTLS to run
 * before setRemoteProperties, and selected pairs plus filled mediaStreams before
 * setupMediaConnectors. allocatedPort records the held port; stop releases it and frees the agent,
 * and finalize warns if it is still held.
 */
package com.veldano.webrtc.stream;

import com.veldano.io.NIOStreamConnector;
import com.veldano.io.StreamConnector;
import com.veldano.io.cycle.CrtcEvent;
import com.veldano.io.rtp.transform.dtls.DtlsControl;
import com.veldano.io.rtp.transform.dtls.DtlsControlImpl;
import com.veldano.media.rtp.RTPCodec;
import com.veldano.media.rtp.RTPCodecEnum;
import com.veldano.media.sdp.SessionDescription;
import com.veldano.media.sdp.model.AttributeField;
import com.veldano.media.sdp.model.AttributeKey;
import com.veldano.media.sdp.model.MediaField;
import com.veldano.override.ProStream;
import com.veldano.server.stream.util.PortManager;
import com.veldano.webrtc.RTCConnection;
import com.veldano.webrtc.plugin.WebRTCPlugin;
import com.veldano.webrtc.service.IRTCSessionService;
import com.veldano.webrtc.util.CandidateParser;

import java.io.IOException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.text.RandomStringGenerator;
import org.ice4j.Transport;
import org.ice4j.TransportAddress;
import org.ice4j.ice.Agent;
import org.ice4j.ice.CandidateExtendedType;
import org.ice4j.ice.CandidatePair;
import org.ice4j.ice.CandidateTcpType;
import org.ice4j.ice.CandidateType;
import org.ice4j.ice.Component;
import org.ice4j.ice.HostCandidate;
import org.ice4j.ice.IceMediaStream;
import org.ice4j.ice.LocalCandidate;
import org.ice4j.ice.PeerReflexiveCandidate;
import org.ice4j.ice.RemoteCandidate;
import org.ice4j.ice.ServerReflexiveCandidate;
import org.ice4j.ice.harvest.AbstractCandidateHarvester;
import org.ice4j.ice.harvest.CandidateHarvester;
import org.ice4j.ice.harvest.StunCandidateHarvester;
import org.ice4j.ice.harvest.TcpHarvester;
import org.jitsi.impl.neomedia.AudioMediaStreamImpl;
import org.jitsi.impl.neomedia.BundleMediaStreamImpl;
import org.jitsi.impl.neomedia.MediaStreamImpl;
import org.jitsi.impl.neomedia.VideoMediaStreamImpl;
import org.jitsi.service.neomedia.MediaService;
import org.jitsi.service.neomedia.MediaStreamTarget;
import org.jitsi.utils.MediaType;
import org.red5.server.api.IConnection;
import org.red5.server.api.scope.IScope;
import org.red5.server.stream.ClientBroadcastStream;
import org.slf4j.Logger;

/**
 * Base stream class for source and broadcast implementations.
 *
 */
public abstract class RTCStream implements IRTCStream {

	/**
	 * Never assigned in this class, yet almost every method logs through it, so a subclass must
	 * set it before any of them run.
	 */
	protected Logger log;

	protected MediaService mediaService;

	protected IRTCSessionService rtcSessionService;
	
	protected IScope scope;

	protected RTCConnection conn;

	protected ProStream flashStream;
	
	protected String sourceStreamName;

	protected SessionDescription localSdp;

	/**
	 * Starts as ACTPASS; setRemoteProperties rewrites it from the remote setup attribute and
	 * pushes the result into each matching DTLS control.
	 */
	protected DtlsControl.Setup dtlsControlSetup = DtlsControl.Setup.ACTPASS;
	
	protected Agent agent;

	/**
	 * The listener that a TCP client connects to; it closes with the agent.
	 */
	private TcpHarvester tcpHarvester;
	
	protected long iceStartTime;

	/**
	 * Created with a count of one by setupICE; setTrickleComplete counts it down and
	 * isTrickleComplete reports zero, so both need setupICE to have run first.
	 */
	protected CountDownLatch iceSetupLatch;

	/**
	 * Both addresses are filled by the instance initializer; localIPAddress may later be replaced
	 * by harvestCandidates when it is a loopback address.
	 */
	protected String publicIPAddress;

	protected String localIPAddress;

	/**
	 * Static, so setAvailableVideoCodecs and removeAvailableVideoCodec change the set seen by
	 * every instance.
	 */
	protected static EnumSet<RTPCodecEnum> availableVideoCodecs = EnumSet.of(RTPCodecEnum.H264_PMODE1, RTPCodecEnum.VP8);

	protected EnumSet<RTPCodecEnum> preferredAudioCodecs = EnumSet.of(RTPCodecEnum.OPUS);

	protected EnumSet<RTPCodecEnum> preferredVideoCodecs = EnumSet.of(RTPCodecEnum.H264_PMODE1, RTPCodecEnum.VP8);

	protected RTPCodecEnum selectedAudioCodec = RTPCodecEnum.OPUS;

	protected RTPCodecEnum selectedVideoCodec = RTPCodecEnum.H264_PMODE1;
	
	/**
	 * Keyed by "audio" and "video"; setupDTLS fills it and setRemoteProperties looks entries up by
	 * the SDP media type.
	 */
	protected Map<String, DtlsControl> controls = new HashMap<>();

	/**
	 * Index 0 pairs with the ICE stream MEDIA_0 and index 1 with MEDIA_1 in setupMediaConnectors;
	 * with bundling only index 0 is read there.
	 */
	protected LinkedList<MediaStreamImpl> mediaStreams = new LinkedList<>();
	
	protected boolean useTrickleIce = true;
	
	protected boolean useIceLite = false;
	
	protected boolean useBundle = false;
	
	protected boolean useRed = false;
	
	protected boolean useUlpfec = false;
	
	protected boolean useFir = false;
	
	protected boolean useNack = false;
	
	protected boolean usePli = true;
	
	protected boolean useGoogRemb = true;
	
	protected boolean useTmmbr = false;
	
	protected boolean useTransportCC = false;
	
	protected String packetizationMode;

	private long bitrateSendDelay = 3000L;
	
	/**
	 * stop resets this to false.
	 */
	protected AtomicBoolean starting = new AtomicBoolean(false);
	
	protected boolean stopped;
	
	/**
	 * Zero means no port is held; otherwise it is the port actually bound by the default
	 * candidate, which stop and finalize hand back to PortManager.
	 */
	int allocatedPort = 0;
	
	private boolean subscriberModeStandby;

	protected Map<String, Object> cookie = new ConcurrentHashMap<>();
	
	protected static RandomStringGenerator randomNumericStringGenerator = new RandomStringGenerator.Builder().withinRange(49, 57).build();
	
	{
		// Runs before the constructor body, so both addresses are set on every instance before any
		// setup method can use them.
		publicIPAddress = WebRTCPlugin.getPublicIP();
		localIPAddress = WebRTCPlugin.getLocalIP();	
	}	
	/**
	 * Joins the scope's context path and the published name with a slash, for example "/live" and
	 * "cam" give "/live/cam".
	 */
	public static String asResource(ClientBroadcastStream streamCast) {
		return String.format("%s/%s", streamCast.getScope().getContextPath(),  streamCast.getPublishedName());
	}
	
	
	public RTCStream(IScope scope) {
		this.scope = scope;
		// The session service is found by its handler name in the scope; the cast fails with
		// ClassCastException if a handler of another type is registered under that name.
		rtcSessionService = (IRTCSessionService) scope.getServiceHandler("service.session");
	}
	
	/**
	 * A null stream is ignored, so callers can pass a stream that is not yet created.
	 */
	protected void maybeSendRemb(MediaStreamImpl stream, int estimate, long now) throws IOException {
		if(stream != null) {
			stream.maybeSendRemb(estimate, now);
		}
	}
	
	protected void maybeSendTmmbr(MediaStreamImpl stream, int estimate, long now) throws IOException {
		if(stream != null) {
			stream.maybeSendTmmbr(estimate, now);
		}
	}
	
	@Override
	public void finalize() {
		// Runs only when the object is collected while a port is still recorded, releasing it as a
		// last resort.
		if(allocatedPort > 0) {
			log.warn("Destroyed without udp deallocation {}", allocatedPort);
			if(allocatedPort > 0) PortManager.clearRTPServerPort(allocatedPort);
		}
	}
	
	
	@Override
	public void stop() {
		if(!stopped) {
			log.info("Stream stop {}", getId());
			starting.set(false);
			// clean up the ICE agent
			if (agent != null) {
				// The port is released only when the agent has ICE streams; otherwise
				// allocatedPort stays set and the warning below fires.
				if (agent.getStreamCount() > 0) {
					PortManager.clearRTPServerPort(allocatedPort);
					allocatedPort = 0;
				} else {
					log.debug("No ICE media streams");
				}
				CrtcEvent.Log(CrtcEvent.SessionEvent, "Freeing agent  {}", conn.getSessionId());
				agent.free();
				// Closed after agent.free so the TCP listener created in createComponent does not
				// outlive the agent.
				if (tcpHarvester != null) tcpHarvester.close();
			} else {
				log.debug("Agent is null");
			}
			// clean up the media service
			mediaStreams.forEach(as -> {
				if (as instanceof BundleMediaStreamImpl) {
					releaseAudio();
					releaseVideo();
				} else if (as instanceof AudioMediaStreamImpl) {
					releaseAudio();
				} else if (as instanceof VideoMediaStreamImpl) {
					releaseVideo();
				}
				as.close();
			});
			// set as stopped
			stopped = true;
		} else {
			log.debug("Stream already stopped");
		}
		// Reached on every call; a nonzero value here means the agent was null or had no ICE
		// streams during teardown.
		if(allocatedPort > 0) {
			log.warn("Port was not deallocated: {}", allocatedPort);
		}
		// close client connection
		if (conn != null) {
			if (conn.isConnected()) {
				conn.close();
			}
			CrtcEvent.Log(CrtcEvent.SessionEvent, "RTC Stream stopped  {}", conn.getSessionId());
		}
	}

	public void muteAudio() {
		// Stops at the first bundled or audio stream, so at most one stream is muted; if none
		// matches nothing happens. The other three mute methods follow the same rule.
		for(MediaStreamImpl stream : mediaStreams) {
			if (stream instanceof BundleMediaStreamImpl) {
				((BundleMediaStreamImpl)stream).getAudioMediaStream().setMute(true);
				log.debug("Audio muted");
				break;
			} else if (stream instanceof AudioMediaStreamImpl) {
				stream.setMute(true);
				log.debug("Audio muted");
				break;
			}
		}
	}

	public void unmuteAudio() {
		for(MediaStreamImpl stream : mediaStreams) {
			if (stream instanceof BundleMediaStreamImpl) {
				((BundleMediaStreamImpl)stream).getAudioMediaStream().setMute(false);
				log.debug("Audio unmuted");
				break;
			} else if (stream instanceof AudioMediaStreamImpl) {
				stream.setMute(false);
				log.debug("Audio unmuted");
				break;
			}
		}
	}

	public void muteVideo() {
		for(MediaStreamImpl stream : mediaStreams) {
			if (stream instanceof BundleMediaStreamImpl) {
				((BundleMediaStreamImpl)stream).getVideoMediaStream().setMute(true);
				log.debug("Video muted");
				break;
			} else if (stream instanceof VideoMediaStreamImpl) {
				stream.setMute(true);
				log.debug("Video muted");
				break;
			}
		}
	}

	public void unmuteVideo() {
		for(MediaStreamImpl stream : mediaStreams) {
			if (stream instanceof BundleMediaStreamImpl) {
				((BundleMediaStreamImpl)stream).getVideoMediaStream().setMute(false);
				log.debug("Video unmuted");
				break;
			} else if (stream instanceof VideoMediaStreamImpl) {
				stream.setMute(false);
				log.debug("Video unmuted");
				break;
			}
		}
	}
	
	
	/**
	 * Called by stop once per media stream of the matching type, and both are called for a bundled
	 * stream.
	 */
	abstract void releaseAudio();
	
	abstract void releaseVideo();
	
	/**
	 * Each call replaces any existing entries in controls. Example: audio NONE and video VP8 puts
	 * only a "video" control, which becomes the master session itself when bundling.
	 */
	public void setupDTLS() {
		log.debug("setupDTLS control: {}", dtlsControlSetup);
		DtlsControlImpl adControl = null;
		if (selectedAudioCodec != RTPCodecEnum.NONE) {
			// setup the audio dtls
			adControl = new DtlsControlImpl(false);
			adControl.setMasterSession(useBundle);
			// set the media type 
			adControl.setMediaType(MediaType.AUDIO);
			controls.put("audio", adControl);
		}
		if (selectedVideoCodec != RTPCodecEnum.NONE) {
			// setup the video dtls
			DtlsControlImpl vdControl = null;
			if (selectedAudioCodec != RTPCodecEnum.NONE) {
				// The video control is built from the audio control, and when bundling it also
				// shares its session as a multistream.
				vdControl = new DtlsControlImpl(adControl);
				if (useBundle)
					vdControl.setMultistream(adControl);
			} else {
				// no audio
				vdControl = new DtlsControlImpl(false);
				vdControl.setMasterSession(useBundle);
			}
			// set the media type 
			vdControl.setMediaType(MediaType.VIDEO);
			controls.put("video", vdControl);
		}				
	}
	
	public void setupICE(boolean controlling) {
		log.debug("setupICE - client: {} controlling: {}", conn.getClient().getId(), controlling);
		// A new agent is created per call and replaces any earlier one without freeing it.
		agent = new Agent();
		Transport requestedTransport = conn.getTransport();
		if(requestedTransport == Transport.UDP) {
			agent.setControlling(controlling);
		} else {
			// In case of TCP - the client socket should always start the Ice4j process.
			agent.setControlling(false);
		}
		// localSdp must already be set; an edge SDP always turns trickling off regardless of
		// useTrickleIce.
		if (localSdp.isEdge()) {
			agent.setTrickling(false);
		} else {
			// set our trickle support from the properties
			agent.setTrickling(useTrickleIce);
		}
		// get our initial state
		log.trace("Agent state: {}", agent.getState());
		// instance our countdown
		iceSetupLatch = new CountDownLatch(1);
		// get our state change changes
		agent.addStateChangeListener(new AgentStateChangeListener(this));
		if (useBundle) {
			// A BindException is logged and swallowed, so setupICE returns normally even when no
			// port could be bound and the stream has no component.
			try {
				// Only have one media stream property
				IceMediaStream ims = agent.createMediaStream(RTPCodec.MEDIA_0);
				harvestCandidates(ims);
			} catch (BindException be) {
				log.warn("Exception in setupICE  for :{} ", getId());
			}
		} else {
			// one ICE media stream per media line
			try {
				IceMediaStream ims = agent.createMediaStream(RTPCodec.MEDIA_0);
				harvestCandidates(ims);
				// If binding fails for MEDIA_0, this second stream is never created because the
				// catch skips it.
				ims = agent.createMediaStream(RTPCodec.MEDIA_1);
				harvestCandidates(ims);
			} catch (BindException be) {
				log.warn("Exception in setupICE  for :{} ", getId());
			}
		}
	}

	private void harvestCandidates(IceMediaStream ims) throws BindException {

		Component rtpComponent = null;
		Transport requestedTransport = conn.getTransport();
		
		/*
		 * Try the reserved port first and fall back to a free system port in case of a
		 * failure.
		 */
		int wrtcPort = PortManager.getRTPServerPort();
		log.info("Checking port: {} for {}", wrtcPort, getId());
		try {
			rtpComponent = createComponent(ims, requestedTransport, wrtcPort);
			allocatedPort = rtpComponent.getDefaultCandidate().getHostAddress().getPort();
			if (log.isDebugEnabled()) {
				log.debug("Port requested: {} port bound: {}", wrtcPort, allocatedPort);
			}
			if (wrtcPort != allocatedPort) {
				//release the reservation
				PortManager.clearRTPServerPort(wrtcPort);
			}
		} catch (Throwable t) {
			// Catches Throwable, so any failure in the reserved-port attempt, not only a bind
			// error, leads to the free-port fallback.
			log.warn("Port: {} allocation failed for {}", wrtcPort, getId(), t); 
			PortManager.clearRTPServerPort(wrtcPort);
			log.info("Checking for free system port for {}", getId());
			/*
			 * We will search for a free random port should reserved allocation fail. If no 
			 * ports are available for allocation the server does not have enough resources 
			 * to handle the request.
			 */
			try {
				wrtcPort = PortManager.findFreeUdpPort();
				rtpComponent = createComponent(ims, requestedTransport, wrtcPort);
				allocatedPort = rtpComponent.getDefaultCandidate().getHostAddress().getPort();
				if (log.isDebugEnabled()) {
					log.debug("After failure, port requested: {} port bound: {}", wrtcPort, allocatedPort);
				}
				if (wrtcPort != allocatedPort) {
					//release the reservation
					PortManager.clearRTPServerPort(wrtcPort);
				}
			} catch (Throwable t2) {
				log.warn("Free system port allocation failed for {}", getId(), t2); 
				// The caught cause is only logged; callers see a BindException with this fixed
				// message.
				throw new BindException("Server capacity full, no available ports");
			}
		}

		
		// prepare extra STUN/TURN harvesters
		StunCandidateHarvester stunCandidateHarvester = null;
		
		// A null STUN address means no STUN harvesting at all, including the separate UDP step for
		// TCP.
		TransportAddress transportAddress = WebRTCPlugin.getStunTransportAddress();
		if (transportAddress != null) {
			stunCandidateHarvester = new StunCandidateHarvester(transportAddress);
			/*
			 * The STUN harvester is only added to the agent for UDP when the STUN server
			 * uses the same transport; for TCP it is used separately below.
			 */
			if (requestedTransport == Transport.UDP) {
				if (transportAddress.getTransport().equals(requestedTransport)) {
					agent.addCandidateHarvester(stunCandidateHarvester);
				}
			}
		}
		/*
		 * Walk over the agent's harvesters, stopping at the first one that yields
		 * candidates.
		 */
		boolean matchingCandidate = false;
		Iterator<CandidateHarvester> iter = agent.getHarvesters().iterator();
		while (iter.hasNext()) {
			CandidateHarvester harvester = iter.next();
			log.debug("Harvesting {} for rtp via {}", requestedTransport, harvester);
			try {
				// The cast assumes every registered harvester is an AbstractCandidateHarvester; a
				// failing cast is caught below and the loop moves on.
				Collection<? extends LocalCandidate> harvest = ((AbstractCandidateHarvester) harvester).harvest(rtpComponent);
				if (harvest.isEmpty()) {
					if (log.isTraceEnabled()) {
						log.trace("No candidates found for {}", ims);
					}
				} else {
					log.debug("Harvested candidates: {}", harvest);
					for (LocalCandidate candidate : harvest) {
						// One candidate of the requested transport is enough to mark the harvest
						// as matching.
						if(requestedTransport == candidate.getTransport()) {
							matchingCandidate = true;
						}
						rtpComponent.addLocalCandidate(candidate);
					}
					// Later harvesters are never consulted once one harvester returns candidates,
					// even if none of them matched the transport.
					break;
				}
			} catch (Exception e) {
				log.warn("Harvest exception", e);
			}
		}

		/*
		 * STUN harvesting needs a UDP component, so for TCP another Component is created
		 * for UDP only to discover UDP candidates.
		 */
		if (requestedTransport == Transport.TCP && stunCandidateHarvester != null) {
			log.debug("Harvesting udp for rtp via {}", stunCandidateHarvester);
			Component udpRtpComponent = null;
			try {
				wrtcPort = PortManager.findFreeUdpPort();
				// The STUN candidates found through this UDP component are added to the TCP
				// rtpComponent, so they appear among the candidates reported for the stream.
				udpRtpComponent = createComponent(ims, Transport.UDP, wrtcPort);
				int udpAllocation = udpRtpComponent.getDefaultCandidate().getHostAddress().getPort();
				if (log.isDebugEnabled()) {
					log.debug("Port requested: {} port bound: {}", wrtcPort, udpAllocation);
				}
				if (wrtcPort != udpAllocation) {
					//release the reservation
					PortManager.clearRTPServerPort(wrtcPort);
				}
				Collection<? extends LocalCandidate> harvest = stunCandidateHarvester.harvest(udpRtpComponent);
				// An empty result is only traced; the loop below then adds nothing.
				if (harvest.isEmpty()) {
					if (log.isTraceEnabled()) {
						log.trace("No UDP candidates found for {}", ims);
					}
				}
				log.debug("Harvested candidates: {}", harvest);
				for (LocalCandidate candidate : harvest) {
					rtpComponent.addLocalCandidate(candidate);
				}
			} catch (Exception e) {
				log.warn("Harvest exception", e);
			}
		}
		
		// Also false when no harvester returned anything, which leads to the reflexive fallback
		// below.
		if(matchingCandidate) {
			log.info("Successfully harvested candidates for requested transport: {}", requestedTransport);
		} else {
			log.warn("None of the harvested candidates match requested transport: {}", requestedTransport);
			LocalCandidate defaultCandidate = rtpComponent.getDefaultCandidate();
			if (defaultCandidate != null) {
				// Despite its name, this is the local address of the default candidate, whose port
				// is reused for the added candidate.
				TransportAddress remoteAddress = defaultCandidate.getTransportAddress();
				/*
				 * The default candidate is of the wrong transport so add a reflexive candidate
				 * on the public IP with the default candidate's port and the requested transport.
				 */
				TransportAddress localTransportAddress = 
						new TransportAddress(WebRTCPlugin.getPublicIP(), remoteAddress.getPort(), requestedTransport);
				if (agent.isControlling()) {
					// Only the controlling side adds a peer reflexive candidate, with a priority
					// computed for that type from the default candidate.
					long priority = defaultCandidate.computePriorityForType(CandidateType.PEER_REFLEXIVE_CANDIDATE);
					rtpComponent.addLocalCandidate(new PeerReflexiveCandidate(localTransportAddress, 
							rtpComponent, defaultCandidate, priority));
				} else {
					// The controlled side adds a statically mapped server reflexive candidate
					// whose base is the default candidate, which the cast requires to be a
					// HostCandidate.
					rtpComponent.addLocalCandidate(new ServerReflexiveCandidate(localTransportAddress, 
							(HostCandidate) defaultCandidate, null, CandidateExtendedType.STATICALLY_MAPPED_CANDIDATE));
				}
			}
		}
		// replace a loopback local IP with the default candidate's host address
		if (localIPAddress.startsWith("127") && rtpComponent.countLocalHostCandidates() > 0) {
			localIPAddress = rtpComponent.getDefaultCandidate().getHostAddress().getAddress().getHostAddress();
			log.debug("Overriding local IP with candidate host address: {}", localIPAddress);
		}
	}
	
	/**
	 * Creates a component with host candidates of the given transport on the given port: UDP
	 * sockets, or a TCP listener that the client connects to. The passive tcptype that ice4j's
	 * TcpHarvester sets is cleared: getLocalCandidates gives TCP candidates the one of our ICE role.
	 */
	private Component createComponent(IceMediaStream ims, Transport transport, int port) throws IOException {
		// Dynamic ports are enabled only for UDP.
		agent.setUseDynamicPorts(transport == Transport.UDP);
		if (transport == Transport.TCP) {
			// Each TCP call replaces the stored harvester, so stop closes only the latest one.
			tcpHarvester = new TcpHarvester(port);
			agent.addCandidateHarvester(tcpHarvester);
		}
		// The same port is given as preferred, lowest and highest, so the component binds that
		// port or fails.
		Component component = agent.createComponent(ims, port, port, port);
		component.getLocalCandidates().forEach(candidate -> candidate.setTcpType(null));
		return component;
	}

	/**
	 * Returns the local candidates for the decision-making process of the ICE
	 * agent.
	 *
	 * @return the local candidates for the decision-making process of the ICE
	 *         agent
	 */
	@Override
	public List<String> getLocalCandidates() {
		log.trace("getLocalCandidates");
		// Returns an empty list when no agent exists.
		List<String> candidates = new ArrayList<String>(2);
		if (agent != null) {
			for (String name : agent.getStreamNames()) {
				log.trace("Getting ICE media stream for {}", name);
				for (Component component : agent.getStream(name).getComponents()) {
					List<LocalCandidate> localCandidates = component.getLocalCandidates();
					for (LocalCandidate candidate : localCandidates) {
						log.debug("Local candidate: {}", candidate);
						String cand = null;
						// A TCP candidate that already has a tcptype is skipped; one without gets
						// ACTIVE when controlling and PASSIVE otherwise.
						if (candidate.getTransport() == Transport.TCP) {
							if (candidate.getTcpType() == null) {
								cand = String.format("%s@%s tcptype %s", name, candidate.toString(), agent.isControlling() ? CandidateTcpType.ACTIVE : CandidateTcpType.PASSIVE);
							}
						} else if (candidate.getTransport() == Transport.UDP) {
							// Each entry is prefixed with the ICE stream name and "@", in the form
							// "name@candidate".
							cand = String.format("%s@%s", name, candidate.toString());
						}

						// Duplicates across components and streams are dropped, and the list is
						// then sorted so the order does not depend on harvesting order.
						if (cand != null && !candidates.contains(cand)) {
							candidates.add(cand);
						}
					}
				}
			}
			Collections.sort(candidates);
			log.info("Local candidate results: {}", candidates);
		}
		return candidates;
	}

	/**
	 * Returns the local candidates for the decision-making process of
	 * the ICE agent.
	 *
	 * @return the local candidates for the decision-making process of
	 * the ICE agent
	 */
	protected Set<String> getCandidates()
	{
		log.trace("getLocalCandidates");
		// Unlike getLocalCandidates, this keeps every candidate's raw text with no stream prefix
		// or transport filter, and the set has no order.
		Set<String> candidates = new HashSet<String>();
		if (agent != null) {
			for (IceMediaStream stream : agent.getStreams()) {
				for (Component component : stream.getComponents()) {
					List<LocalCandidate> localCandidates = component.getLocalCandidates();
					for (LocalCandidate candidate : localCandidates) {
						log.debug("Local candidate: {}", candidate);
						candidates.add(candidate.toString());
					}
				}
			}
			log.info("Local candidate results: {}", candidates);
		}
		return candidates;
	}	
	
	void setupMediaConnectors() {
		log.debug("Setting up the socket and stream connections on {}", getId());
		// The agent must exist and each ICE stream must already have a selected RTP pair, or the
		// lookups below fail.
		int numStreams = agent.getStreamCount();
		log.debug("ICE streams: {} bundle: {}", numStreams, useBundle);
		for(String streamName : agent.getStreamNames()) {
			log.debug("Checking ICE stream: {}", streamName);
			//get the stream from the agent
			IceMediaStream stream = agent.getStream(streamName);
			if(log.isTraceEnabled()) {
				log.trace("ICE: {}", stream);
			}
			Component component = stream.getComponent(Component.RTP);
			CandidatePair rtpPair = component.getSelectedPair();
			// get the address we chose, all is pre-negotiated at this point
			TransportAddress rtpTransportAddress = rtpPair.getRemoteCandidate().getTransportAddress();
			log.debug("Remote address: {}", rtpTransportAddress);
			// create the target
			MediaStreamTarget target = new MediaStreamTarget(rtpTransportAddress, rtpTransportAddress);
			log.debug("Stream target for {} - {}", streamName, target);
			if(RTPCodec.MEDIA_0.equals(streamName)) {
				StreamConnector connector = new NIOStreamConnector(rtpPair.getLocalCandidate());
				// name the connector
				connector.setName(getId());
				// With bundling the first media stream gets the connector whatever its type and
				// codec.
				if (useBundle) {
					// retrieve the media stream
					MediaStreamImpl ms = mediaStreams.get(0);
					log.debug("Bundled media, setting connector and target: {}", ms);
					ms.setConnector(connector);
					ms.setTarget(target);					
				} else {
					// specific to the streamName and codec selection
					MediaStreamImpl ms = mediaStreams.get(0);
					// Without bundling a stream is wired only if its type's codec was not NONE; a
					// stream of another type at index 0 is left without a connector.
					if (ms instanceof AudioMediaStreamImpl && (selectedAudioCodec != RTPCodecEnum.NONE)) {
						log.debug("Audio media stream 0, setting connector and target");
						ms.setConnector(connector);
						ms.setTarget(target);
					} else if (ms instanceof VideoMediaStreamImpl && (selectedVideoCodec != RTPCodecEnum.NONE)) {
						log.debug("Video media stream 0, setting connector and target");
						ms.setConnector(connector);
						ms.setTarget(target);
					}
				}
			} else if (RTPCodec.MEDIA_1.equals(streamName)) {
				StreamConnector connector = new NIOStreamConnector(rtpPair.getLocalCandidate());
				// name the connector
				connector.setName(getId());
				log.debug("Video media stream 1, setting connector and target");
				// mediaStreams must hold a second entry here, since MEDIA_1 exists only without
				// bundling.
				MediaStreamImpl ms = mediaStreams.get(1);
				if (ms instanceof AudioMediaStreamImpl && (selectedAudioCodec != RTPCodecEnum.NONE)) {
					log.debug("Audio media stream 1, setting connector and target");
					ms.setConnector(connector);
					ms.setTarget(target);
				} else if (ms instanceof VideoMediaStreamImpl && (selectedVideoCodec != RTPCodecEnum.NONE)) {
					log.debug("Video media stream 1, setting connector and target");
					ms.setConnector(connector);
					ms.setTarget(target);
				}
			}
		}
	}

	public String getId() {
		// The id is the source stream name, which also names each connector and appears in the
		// logs.
		return getName();
	}
	
	@Override
	public String getName() {
		return sourceStreamName;
	}

	@Override
	public void setRemoteProperties(SessionDescription remoteSdp) {
		log.trace("setRemoteProperties");
		MediaField[] mediaDescriptions = remoteSdp.getMediaDescriptions();
		if (mediaDescriptions != null) {
			// set properties for local streams
			List<IceMediaStream> streams = agent.getStreams();
			for (IceMediaStream stream : streams) {
				if (stream != null) {
					// ICE stream i stands for media line i; a stream past the last line takes the last
					MediaField mediaField = mediaDescriptions[Math.min(streams.indexOf(stream), mediaDescriptions.length - 1)];
					log.debug("setRemoteProperties: {} {}", mediaField.getMediaId(), stream.getName());
					// Media-level ICE credentials win; session-level ones are the fallback and
					// must exist if a media line lacks them.
					String ufrag = mediaField.getAttribute(AttributeKey.iceufrag) != null ? mediaField.getAttribute(AttributeKey.iceufrag).getValue() : null;
					String pwd = mediaField.getAttribute(AttributeKey.icepwd) != null ? mediaField.getAttribute(AttributeKey.icepwd).getValue() : null;
					if (ufrag == null)
						ufrag = remoteSdp.getAttribute(AttributeKey.iceufrag).getValue();
					if (pwd == null)
						pwd = remoteSdp.getAttribute(AttributeKey.icepwd).getValue();
					log.trace("Setting remote audio ufrag: {} passwd: {}", ufrag, pwd);
					stream.setRemoteUfrag(ufrag);
					stream.setRemotePassword(pwd);
					// set the control's supplementary Map
					Map<String, String> dtls = new HashMap<>();
					// get fingerprints
					AttributeField af = mediaField.getAttribute(AttributeKey.fingerprint);
					if (af == null) {
						// fall back to the session level
						af = remoteSdp.getAttribute(AttributeKey.fingerprint);
					}
					if (af != null) {
						String val = af.getValue();
						// The value is "algorithm fingerprint", for example "sha-256 AB:CD" maps
						// "sha-256" to "AB:CD"; a value without a space fails with an index error.
						String[] fpData = val.split(" ");
						dtls.put(fpData[0], fpData[1]);
						// get the dtls setup for the stream
						AttributeField asetup = remoteSdp.getAttribute(AttributeKey.setup) != null ? remoteSdp.getAttribute(AttributeKey.setup) : mediaField.getAttribute(AttributeKey.setup);
						// The attribute text is uppercased to match the enum, so "actpass" gives
						// ACTPASS; an unknown word throws IllegalArgumentException.
						DtlsControl.Setup remoteDtlsSetup = DtlsControl.Setup.valueOf(asetup.getValue().toUpperCase());
						log.debug("Remote DTLS: {}", remoteDtlsSetup);
						switch (remoteDtlsSetup) {
							case ACTIVE:
								dtlsControlSetup = DtlsControl.Setup.PASSIVE;
								break;
							case ACTPASS:
								// an edge peer offering actpass makes us active, otherwise we are passive
								if (remoteSdp.isEdge()) {
									dtlsControlSetup = DtlsControl.Setup.ACTIVE;
								} else {
									dtlsControlSetup = DtlsControl.Setup.PASSIVE;
								}
								break;
							// We become ACTIVE only when our own value is already PASSIVE; if it
							// is still ACTPASS, for example on the first stream, it stays ACTPASS.
							case PASSIVE:
								//if the remote party has said 'passive' then we should defer to them and be 'active'
								if (dtlsControlSetup.equals(remoteDtlsSetup)) {
									dtlsControlSetup = DtlsControl.Setup.ACTIVE;
								}
								break;
							default:
								break;
						}
						DtlsControl mediaControl = null;
						if (mediaField.getMediaType().equals(com.veldano.media.sdp.model.MediaType.audio)) {
							log.trace("Setting remote audio dtls: {}", dtls);
							mediaControl = controls.get("audio");
							if (mediaControl != null) {
								mediaControl.setRemoteFingerprints(dtls);
								mediaControl.setSetup(dtlsControlSetup);
							} else {
								log.debug("Audio control not found");
							}
						} else if (mediaField.getMediaType().equals(com.veldano.media.sdp.model.MediaType.video)) {
							log.trace("Setting remote video dtls: {}", dtls);
							mediaControl = controls.get("video");
							if (mediaControl != null) {
								mediaControl.setRemoteFingerprints(dtls);
								mediaControl.setSetup(dtlsControlSetup);
							} else {
								log.debug("Video control not found");
							}
						}
						// With bundling and several media lines, the video control gets the same
						// fingerprints and setup, and the method returns so later ICE streams are
						// not processed.
						if (useBundle && mediaDescriptions.length > 1) {
							log.trace("Setting remote video dtls: {}", dtls);
							mediaControl = controls.get("video");
							if (mediaControl != null) {
								mediaControl.setRemoteFingerprints(dtls);
								mediaControl.setSetup(dtlsControlSetup);
							} else {
								log.debug("Video control not found");
							}
							return;
						}
					} else {
						log.warn("Fingerprint was not found in the sdp, media: {} will not be available", mediaField.getMediaId());
					}
				}
			}
		} else {
			log.warn("No media entries exist in the sdp, session is not valid for streaming");
		}
	}

	@Override
	public void setRemoteCandidates(int mlineIndex, String candidate) {
		log.debug("setRemoteCandidates mlineIndex: {} {}", mlineIndex, candidate);
		List<IceMediaStream> streams = agent.getStreams();
		if(mlineIndex < streams.size()) {
			IceMediaStream stream = streams.get(mlineIndex);
			if(stream != null) {
				// parse candidates out
				List<RemoteCandidate> candidates = CandidateParser.parseRemoteCandidates(stream, candidate);
				// get rtp candidate
				Component component = stream.getComponent(Component.RTP);
				// add remote
				for(RemoteCandidate rc : candidates) {
					// Candidates always go to the RTP component of the stream chosen by the media
					// line index.
					component.addRemoteCandidate(rc);
					log.debug("Added remote candidate at {}: {}", mlineIndex, rc);
				}
			} else {
				log.warn("Unhandled mlineIndex: {}", mlineIndex);
			}
		} else {
			log.debug("No ICE stream for index: {}", mlineIndex);
		}
	}

	public void setConnection(RTCConnection conn) {
		this.conn = conn;
		// A broadcast stream serves subscribers, so its connection is marked SUBSCRIBER; a source
		// stream is marked PUBLISHER, and other subclasses leave the duty as it is.
		if(this instanceof RTCBroadcastStream) {
			this.conn.setDuty(IConnection.Duty.SUBSCRIBER);
		} else if(this instanceof RTCSourceStream) {
			this.conn.setDuty(IConnection.Duty.PUBLISHER);
		}
	}

	@Override
	public IScope getScope() {
		return scope;
	}
	
	/**
	 * Method returns the stream for this object so we can do Flash stuff. For
	 * example this can be used to send notifiactions with status message to
	 * subscribers.
	 * 
	 * @return ClientBroadcastStream stream instance
	 */
	@Override
	public ProStream getFlashStream() {
		// Created lazily on the first call from the scope's bean "clientBroadcastStream";
		// exceptions are logged rather than thrown, and the current value of flashStream is
		// returned.
		if(flashStream == null) {
			log.info("Creating new rtc flash stream {}", scope);
			try {
				// default is ClientBroadcastStream
				flashStream = (ProStream) scope.getContext().getBean("clientBroadcastStream");
				// add the stream as an attribute to the connection
				conn.setAttribute("publish.active", flashStream);
				// set a reference to the scope
				flashStream.setScope(scope);
				// set the stream name
				flashStream.setName(sourceStreamName);
				flashStream.setPublishedName(sourceStreamName);
				// set some parameters on it
				flashStream.setStreamId(1);
				flashStream.setRegisterJMX(false);
				// set the connection
				flashStream.setConnection(conn);
				// add an event listener on client conn for it to start the stream
				conn.addListener(new FlashStreamConnectionListener(this));
			} catch (Exception e) {
				log.warn("Exception getting stream instance", e);
			}
		}
		return flashStream;
	}

	/**
	 * Replaces the set shared by all instances.
	 */
	public static void setAvailableVideoCodecs(EnumSet<RTPCodecEnum> availableVideoCodecs) {
		RTCStream.availableVideoCodecs = availableVideoCodecs;
	}

	public static boolean removeAvailableVideoCodec(RTPCodecEnum codec) {
		return availableVideoCodecs.remove(codec);
	}

	public EnumSet<RTPCodecEnum> getPreferredAudioCodecs() {
		return preferredAudioCodecs;
	}

	public void setPreferredAudioCodecs(EnumSet<RTPCodecEnum> preferredAudioCodecs) {
		this.preferredAudioCodecs = preferredAudioCodecs;
	}

	/**
	 * Replaces the whole preference set with a single codec; the video variant below does the
	 * same.
	 */
	public void setPreferredAudioCodec(RTPCodecEnum preferredAudioCodec) {
		this.preferredAudioCodecs = EnumSet.of(preferredAudioCodec);
	}

	public EnumSet<RTPCodecEnum> getPreferredVideoCodecs() {
		return preferredVideoCodecs;
	}

	public void setPreferredVideoCodecs(EnumSet<RTPCodecEnum> preferredVideoCodecs) {
		this.preferredVideoCodecs = preferredVideoCodecs;
	}

	public void setPreferredVideoCodec(RTPCodecEnum preferredVideoCodec) {
		this.preferredVideoCodecs = EnumSet.of(preferredVideoCodec);
	}
	
	public void setPacketizationMode(String pmode) {
		packetizationMode = pmode;
	}
	
	public RTPCodecEnum getSelectedAudioCodec() {
		return this.selectedAudioCodec;
	}

	public void setSelectedAudioCodec(RTPCodecEnum selectedAudioCodec) {
		this.selectedAudioCodec = selectedAudioCodec;
	}
	
	public RTPCodecEnum getSelectedVideoCodec() {
		return selectedVideoCodec;
	}
	
	public void setSelectedVideoCodec(RTPCodecEnum selectedVideoCodec) {
		this.selectedVideoCodec = selectedVideoCodec;
	}	

	public boolean isTrickleIce() {
		return useTrickleIce;
	}

	public void useTrickleIce(boolean useTrickleIce) {
		this.useTrickleIce = useTrickleIce;
	}

	public boolean isIceLite() {
		return useIceLite;
	}

	public void useIceLite(boolean useIceLite) {
		this.useIceLite = useIceLite;
	}

	@Override
	public void setTrickleComplete() {
		// release whatever blocks
		iceSetupLatch.countDown();
	}

	@Override
	public boolean isTrickleComplete() {
		return iceSetupLatch.getCount() == 0;
	}
	
	@Override
	public boolean isIceController() {
		// Needs the agent, so it is valid only after setupICE.
		return agent.isControlling();
	}
	
	public boolean isBundle() {
		return useBundle;
	}
	
	public void useBundle(boolean useBundle) {
		this.useBundle = useBundle;
	}
	
	public boolean isRed() {
		return useRed;
	}

	public void useRed(boolean useRed) {
		this.useRed = useRed;
	}	
	
	public boolean isUlpFec() {
		return useUlpfec;
	}

	public void useUlpfec(boolean useUlpfec) {
		this.useUlpfec = useUlpfec;
	}	

	public void useFir(boolean useFir) {
		this.useFir = useFir;
	}

	public void useNack(boolean useNack) {
		this.useNack = useNack;
	}

	public void usePli(boolean usePli) {
		this.usePli = usePli;
	}
	
	public void useGoogRemb(boolean useGoogRemb) {
		this.useGoogRemb = useGoogRemb;
	}
	
	public void setUseTmmbr(boolean useTmmbr) {
		this.useTmmbr = useTmmbr;
	}	
	
	public void useTransportCC(boolean useTransportCC) {
		this.useTransportCC = useTransportCC;
	}

	public long getBitrateSendDelay() {
		return bitrateSendDelay;
	}

	public void setBitrateSendDelay(long bitrateSendDelay) {
		this.bitrateSendDelay = bitrateSendDelay;
	}

	public boolean isStopped() {
		return stopped;
	}

	public String getMediaId(int mlineIndex) {
		// Any failure, such as a null SDP or an index past the last media line, yields null after
		// a warning.
		try {
			return localSdp.getMediaDescriptions()[mlineIndex].getMediaId();
		} catch(Exception e) {
			log.warn("Invalid media id index: {}", mlineIndex);
		}
		return null;
	}

	/**
	 * @return total streams
	 */
	public int getTotalStreamCount() {
		return mediaStreams.size();
	}
	
	@Override
	public void setSubscriberModeStandby(boolean standby) {
		log.debug("setting subscribe state {}", standby);
		this.subscriberModeStandby = standby;
	}

	@Override
	public boolean isSubscriberModeStandby() {
		return this.subscriberModeStandby;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Uses only the stream name: a null name gives 31, otherwise 31 plus the name's hash.
		int result = 1;
		result = prime * result + ((sourceStreamName == null) ? 0 : sourceStreamName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RTCStream other = (RTCStream) obj;
		// Two streams of the same class count as equal when their names and hash codes match; the
		// hash takes in what a subclass adds to it, such as a broadcast stream's id.
		if (sourceStreamName == null ? other.sourceStreamName != null : !sourceStreamName.equals(other.sourceStreamName))
			return false;
		if (hashCode() != other.hashCode())
			return false;
		return true;
	}
	
}
