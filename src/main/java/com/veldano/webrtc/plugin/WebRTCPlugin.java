/*
 * Starts and stops the WebRTC plugin inside the Red5 server. doStartProPlugin loads a Spring
 * context and a properties file, copies the settings into static fields and into static setters of
 * other classes, starts the media executor and libjitsi, then sets up websocket listeners and
 * session and ping services on each application scope found. Room scopes are set up by
 * configureRoomScope, which reuses the services stored per application in scopeServices, so an
 * application must be configured before its rooms. A final preflight check instantiates codecs and
 * drops H.264 packet mode 1 from the offered codecs if its encoder cannot be opened. Other classes
 * read the results through the static getters, which return null or their initial values until
 * start has run.
 */
package com.veldano.webrtc.plugin;

import com.veldano.io.rtp.transform.dtls.DtlsControlImpl;
import com.veldano.io.rtp.transform.dtls.DtlsPacketTransformer;
import com.veldano.io.rtp.transform.srtp.SRTPCryptoContext;
import com.veldano.jmfext.codec.video.h264.CauldronH264Encoder;
import com.veldano.jmfext.renderer.rtmp.RTMPAudioSystem;
import com.veldano.jmfext.util.MediaExecutor;
import com.veldano.media.rtp.RTPCodecEnum;
import com.veldano.override.ProStream;
import com.veldano.plugin.VeldaNoPlugin;
import com.veldano.server.stream.VeldaNoConnManager;
import com.veldano.server.stream.util.PortManager;
import com.veldano.server.util.NetworkManager;
import com.veldano.server.util.PerformanceUtil;
import com.veldano.util.crypto.TlsCipher;
import com.veldano.webrtc.RTCConnection;
import com.veldano.webrtc.codec.AudioDecoder;
import com.veldano.webrtc.codec.H264PassThruVideoDecoder;
import com.veldano.webrtc.codec.VideoDecoder;
import com.veldano.webrtc.service.IRTCSessionService;
import com.veldano.webrtc.service.PingService;
import com.veldano.webrtc.stream.FlashToRTCTransformerStream;
import com.veldano.webrtc.stream.RTCBroadcastStream;
import com.veldano.webrtc.stream.RTCStream;
import com.veldano.webrtc.stream.SideTransformFactory;
import com.veldano.webrtc.websocket.listener.JSONDataListener;

import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;

import javax.media.Format;
import javax.media.PackageManager;
import javax.media.format.YUVFormat;

import net.sf.fmj.media.AbstractCodec;

import org.ice4j.Transport;
import org.ice4j.TransportAddress;
import org.ice4j.ice.harvest.MappingCandidateHarvesters;
import org.jitsi.impl.libjitsi.LibJitsiImpl;
import org.jitsi.impl.neomedia.MediaServiceImpl;
import org.jitsi.impl.neomedia.codec.AbstractCodec2;
import org.jitsi.impl.neomedia.device.DeviceConfiguration;
import org.red5.net.websocket.WebSocketPlugin;
import org.red5.net.websocket.WebSocketScope;
import org.red5.net.websocket.WebSocketScopeManager;
import org.red5.net.websocket.listener.IWebSocketDataListener;
import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.listeners.IScopeListener;
import org.red5.server.api.scope.IGlobalScope;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.scope.ScopeType;
import org.red5.server.plugin.PluginRegistry;
import org.red5.server.util.ScopeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.core.io.Resource;

public class WebRTCPlugin extends VeldaNoPlugin {

	public static final String NAME = "Red5-Pro-Web-RTC";

	static Logger log = LoggerFactory.getLogger(WebRTCPlugin.class);

	static Map<String, FlashToRTCTransformerStream> flashStreams = new HashMap<>();

	private static MediaServiceImpl mediaService;

	private static String pluginPropsFileName = "webrtc-plugin.properties";

	/**
	 * Services registered on each application scope, keyed by that scope; configureRoomScope looks
	 * them up here to register the same handlers on rooms.
	 */
	private static ConcurrentMap<IScope, Map<String, Object>> scopeServices = new ConcurrentHashMap<>();

	private FileSystemXmlApplicationContext appContext;

	private LibJitsiImpl libJitsi;

	private Properties props = new Properties();

	private IScopeListener scopeListener;

	IGlobalScope globalScope;

	/**
	 * One listener shared by every application's WebSocketScopeManager; created lazily by the
	 * first configureApplicationScope call.
	 */
	private WebSocketScopeCreationListener wsManagerListener;

	private Map<String, Object> candidateHarvesters = new ConcurrentHashMap<>();

	/**
	 * Initial value only; replaced at start by forced.keyframe.interval, whose default is also
	 * 3000.
	 */
	private static long pliInterval = 3000;

	private static boolean favorLipSync = false;

	/*
	 * Characters that are not safe in stream names or paths.
	 */
	public static String safeStreamRegEx = "[+.^:,/\\s]";

	private static String publicIp;
	
	private static String localIp;

	private static int[] dtlsCiphers;

	/** The transport address to use as a STUN server. */
	private static TransportAddress stunAddress;

	private static String defaultTransport;

	static {
		// Runs once when the class loads, before doStartProPlugin, so these properties are in
		// place before LibJitsiImpl is instanced and started; the file name is captured here, so a
		// later setPluginPropsFileName call does not change this property.
		System.setProperty("net.java.sip.communicator.CONFIGURATION_FILE_NAME", pluginPropsFileName);
		System.setProperty("net.java.sip.communicator.CONFIGURATION_FILE_IS_READ_ONLY", "true");
		System.setProperty("net.java.sip.communicator.service.media.DISABLE_AUDIO_SUPPORT", "true");
		System.setProperty("net.java.sip.communicator.service.media.DISABLE_VIDEO_SUPPORT", "true");
		System.setProperty("net.java.sip.communicator.impl.neomedia.video.maxbandwidth", Integer.toString(Integer.MAX_VALUE));
		//ensures we don't get 'replay check' messages
		SRTPCryptoContext.setCheckReplay(false);
	}

	/** {@inheritDoc} */
	@Override
	public void doStartProPlugin(FileSystemXmlApplicationContext context) throws IOException {

		log.debug("Start with activation context: {}", context);

		// The ice4j logger follows this class's slf4j level: trace maps to FINEST, debug to FINE,
		// and anything else turns it off.
		java.util.logging.Logger.getLogger("java.util.logging.Logger").setLevel(Level.OFF);

		final java.util.logging.Logger logger = java.util.logging.Logger.getLogger("org.ice4j.util.Logger");

		if (log.isTraceEnabled()) {
			logger.setLevel(Level.FINEST);
		}
		else if (log.isDebugEnabled()) {
			logger.setLevel(Level.FINE);
		}
		else {
			logger.setLevel(Level.OFF);
		}

		// Register new RTC connection type
		VeldaNoConnManager.add(RTCConnection.class);

		try {
			// Tries the conf folder first and falls back to the classpath root if that context
			// cannot be built; both use this.context as parent.
			appContext = new FileSystemXmlApplicationContext(new String[] { "classpath:/conf/veldano-webrtc.xml" }, true, this.context);
		}
		catch (Exception ex) {
			appContext = new FileSystemXmlApplicationContext(new String[] { "classpath:/veldano-webrtc.xml" }, true, this.context);
		}

		// Start media executor
		MediaExecutor.start();

		try {
			// The properties are searched in three places in order: classpath conf folder,
			// classpath root, then the resource packaged with this class. If none is found, is
			// stays null, load throws, and the outer catch logs the error, so nothing after this
			// point runs.
			InputStream is = null;
			// check conf directory first
			log.trace("Loading properties");
			Resource propFile = appContext.getResource("classpath:/conf/" + pluginPropsFileName);
			if (!propFile.exists()) {
				// check classloader next
				log.trace("Properties not found in classpath conf, trying from classloader now");
				propFile = appContext.getResource("classpath:/" + pluginPropsFileName);
				if (!propFile.exists()) {
					// fall back to the props packaged in the jar
					log.trace("Properties not found in classpath next, trying from jar now");
					is = getClass().getResourceAsStream("/" + pluginPropsFileName);
					if (is == null) {
						log.warn("Properties not found in classloader!");
					}
				} else {
					log.trace("Properties found in classpath");
					is = propFile.getInputStream();
				}
			} else {
				log.trace("Properties found in classpath: {}", propFile.getFile().getAbsolutePath());
				is = propFile.getInputStream();
			}
			props.load(is);
			is.close();

			if (log.isTraceEnabled()) {
				log.trace("Properties: {}", props);
			}

			// Jitter and MTU tuning
			RTMPAudioSystem.JITTER_TOL_IN = Long.valueOf(props.getProperty("jitter", "500"));
			// Integer division: the default 500 gives 25, and 510 would also give 25.
			RTMPAudioSystem.JITTER_TOL_OUT = Long.valueOf(props.getProperty("rtc.audio.maxpkt", "500")) / 20L;
			H264PassThruVideoDecoder.AdjustedMTUSize = Integer.valueOf(props.getProperty("jitter.mtu", "1000"));

			log.info("Jitter: {} mtu: {}  abr threshold: {}", new Object[] { RTMPAudioSystem.JITTER_TOL_IN, H264PassThruVideoDecoder.AdjustedMTUSize, RTCBroadcastStream.BandwidthTolerance });

			pliInterval = Long.valueOf(props.getProperty("forced.keyframe.interval", "3000"));

			favorLipSync = Boolean.valueOf(props.getProperty("subscriber.favor.lipsync", "false"));
			log.info("Subscriber - Favor lipsync: {}", favorLipSync);

			// Override video codec availability list
			EnumSet<RTPCodecEnum> videoCodecs = EnumSet.noneOf(RTPCodecEnum.class);
			// The codec set decides which side stream factories are registered below, so it is
			// built before RTCStream and ProStream are given it.
			try {
				// Names are split on commas and trimmed, and must match RTPCodecEnum constants
				// exactly. An unknown name is logged and left out; the other codecs are added.
				String[] provides = props.getProperty("rtc.video.codecs", "H264_PMODE1").split(",");
				for (String p : provides) {
					try {
						videoCodecs.add(RTPCodecEnum.valueOf(p.trim()));
					} catch (IllegalArgumentException e) {
						log.warn("Unknown video codec: {}", p);
					}
				}
				// always include packet mode 1 in the list
				if (!videoCodecs.contains(RTPCodecEnum.H264_PMODE1)) {
					log.trace("Adding H264 packet mode 1");
					videoCodecs.add(RTPCodecEnum.H264_PMODE1);
				}
				log.debug("Available video codecs: {}", videoCodecs);
			}
			catch (Exception e) {
				log.warn("Exception adding a video codec to available codecs list", e);
			}
			RTCStream.setAvailableVideoCodecs(videoCodecs);

			// One SideTransformFactory per video codec, each paired with Opus audio, registered in
			// the set's enum declaration order.
			videoCodecs.forEach((vc) -> {
				SideTransformFactory stf = new SideTransformFactory();
				stf.audioCodec = RTPCodecEnum.OPUS;
				stf.videoCodec = vc;
				ProStream.addSideStreamFactory(stf);
			});

			DtlsPacketTransformer.setReadyWaitMs(Long.valueOf(props.getProperty("dtls.ready.wait.interval", "1500")));

			// A comma-separated list of TlsCipher constant names; names are not trimmed, so a
			// space after a comma makes that entry fail to match.
			String[] allCiphers = props.getProperty("dtls.ciphers", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256," +
					"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256," +
					"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA," +
					"TLS_RSA_WITH_AES_128_CBC_SHA256," +
					"TLS_RSA_WITH_AES_128_CBC_SHA").split(",");

			log.info("Configured DTLS ciphers: {}", Arrays.toString(allCiphers));

			// pos advances only for recognised names, while the array is sized to the full name
			// count. With five names of which one is unknown, four ids fill slots 0 to 3 and slot
			// 4 stays 0.
			int pos = 0;
			dtlsCiphers = new int[allCiphers.length];
			for (String dCipher : allCiphers) {
				try {
					TlsCipher tc = Enum.valueOf(TlsCipher.class, dCipher);
					dtlsCiphers[pos++] = tc.getId();
				}
				catch (IllegalArgumentException e) {
					log.warn("Exception building DTLS cipher list", e);
				}
			}

			log.info("DTLS cipher values: {}", dtlsCiphers);

			final boolean perfDebug = Boolean.valueOf(props.getProperty("perf.debug", "false"));
			// Only when perf.debug is true, a ProcessInfoTask is scheduled through the session
			// service with a start delay of 10 and the period taken from perf.interval.ms.
			if (perfDebug) {
				final long perfInterval = Long.valueOf(props.getProperty("perf.interval.ms", "100"));
				PerformanceUtil.setCpuCutoff(Double.valueOf(props.getProperty("perf.cpu.cutoff", "50")));
				((IRTCSessionService) appContext.getBean("service.session")).submitScheduledTask(new ProcessInfoTask(this), 10L, perfInterval);
			}

			// A regular expression character class; the property default is the same as the
			// field's initial value.
			safeStreamRegEx = props.getProperty("stream.regex", "[+.^:,/\\s]");
			log.debug("SafeRegEx: {}", safeStreamRegEx);

			// If forced, the local ip is set in the server's static utility class; otherwise we discover it.
			localIp = props.getProperty("force.local.ip");
			// A forced local address is pushed into NetworkManager before the address is read back
			// from it below.
			if (localIp != null) {
				NetworkManager.setServerLocalIp(localIp);
			} else {
				localIp = NetworkManager.getLocalAddress();
			}

			// Get local ip
			localIp = NetworkManager.getLocalAddress();
			log.trace("Local IP address: {}", localIp);

			// If forced, the public ip is set in the NetworkManager; otherwise we discover it.
			publicIp = props.getProperty("force.public.ip");
			// A forced public address is pushed into NetworkManager; the value used afterwards is
			// always the one returned by getPublicAddress.
			if (publicIp != null) {
				NetworkManager.setServerIp(publicIp);
			}

			// Get public ip
			publicIp = NetworkManager.getPublicAddress();
			log.trace("Public IP address: {}", publicIp);

			//don't allow port changes
			System.setProperty("org.ice4j.BIND_RETRIES", "1");
			// set the configuration information to be used by the IceAgent
			System.setProperty("org.ice4j.ice.harvest.NAT_HARVESTER_LOCAL_ADDRESS", localIp);
			// Both addresses must be known at this point, because ice4j harvesters read them from
			// these system properties.
			System.setProperty("org.ice4j.ice.harvest.NAT_HARVESTER_PUBLIC_ADDRESS", publicIp);

			// Read through getProperty so the default applies when the key is absent.
			defaultTransport = getProperty("ice.default.transport", "udp");
			// Split host and port
			String[] stunSplit = getProperty("stun.address", "stun.l.google.com:19302").split(":");
			// Create a stun transport address
			stunAddress = new TransportAddress(stunSplit[0], Integer.valueOf(stunSplit[1]), Transport.UDP);

			// Get a list of available harvesters for establishing conn info for peers.
			MappingCandidateHarvesters.getHarvesters();

			// Perform port availability checks
			PortManager.setCheckPortAvailability(Boolean.valueOf(props.getProperty("check.port.availability", "true")));

			JSONDataListener.setAggressiveConnectionCleanup(Boolean.valueOf(props.getProperty("aggressive.connection.cleanup", "false")));

			log.trace("Instancing Jitsi");
			libJitsi = new LibJitsiImpl();

			log.trace("Starting Jitsi");
			// libjitsi is started before MediaServiceImpl is created, and both come after the
			// system properties above have been set.
			LibJitsiImpl.start();

			if (log.isDebugEnabled()) {
				log.debug("DTLS algorithm: {}", DtlsControlImpl.getSignatureAlgorithm());
			}

			mediaService = new MediaServiceImpl();

			if (log.isTraceEnabled()) {
				log.trace("Registered - content prefixes: {} protocols prefixes: {}", PackageManager.getContentPrefixList(), PackageManager.getProtocolPrefixList());
			}

			// set the scope listener
			scopeListener = new ScopeEventListener(this);
			log.info("Setting server scope listener");
			// The scope listener is added before existing scopes are walked, so scopes created
			// from this point on are also reported to ScopeEventListener.
			server.addListener(scopeListener);

			Iterator<String> it;

			// Every application of every global scope is configured; after the loop globalScope
			// holds the last global scope iterated.
			Iterator<?> globalScopeIterator = server.getGlobalScopes();
			while (globalScopeIterator.hasNext()) {
				globalScope = (IGlobalScope) globalScopeIterator.next();
				log.info("Got global scope: {}", globalScope.getName());

				// Get apps so we can create service handler for each
				Set<String> apps = globalScope.getBasicScopeNames(ScopeType.APPLICATION);
				it = apps.iterator();
				while (it.hasNext()) {
					String appName = it.next();
					log.debug("Setting up websockets for {}", appName);
					IScope app = (IScope) globalScope.getBasicScope(ScopeType.APPLICATION, appName);
					log.debug("Configuring services on application scope: {}", app);
					configureApplicationScope(app);
				}
			}

			// codec preflight check
			runCodecPreflightCheck();

		}
		catch (Throwable t) {
			// Any failure during start is only logged, so the plugin stays registered with
			// whatever settings were applied before the failure.
			log.error("Error on start", t);
		}
		log.debug("Start completed");
	}

	/** {@inheritDoc} */
	@Override
	public void doStopProPlugin() throws Exception {
		log.info("Stop plugin and remove websocket scope listener");
		if (appContext != null) {
			appContext.close();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void doStop() throws Exception {
		log.info("Stop plugin");
		if (scopeListener != null) {
			// The listener is removed before the executor and libjitsi stop, so no new scope
			// events arrive while media is shutting down.
			server.removeListener(scopeListener);
		}
		try {
			// Stop media executor
			MediaExecutor.destroy();
			log.trace("Stopping Jitsi");
			LibJitsiImpl.stop();
			log.debug("Jitsi stopped");
		}
		catch (Throwable t) {
			// Errors while stopping media are logged at debug level only, and super.doStop still
			// runs.
			log.debug("Screetch on stop {}", t);
		}
		super.doStop();
	}

	/** Attempt to instance installed decoders/encoders for check purposes. */
	private void runCodecPreflightCheck() {
		log.info("Codec preflight check");
		// video decoders
		VideoDecoder videoDecoder = null;
		AudioDecoder audioDecoder = null;
		// check H.264/AVC decoder
		String decoder = props.getProperty("flash.h264.decoder");
		// Each decoder is optional and is instantiated only when its property names a class. Only
		// an H.264 class whose name contains Cauldron is also run through test(). Any failure is
		// logged, and the finally block closes whatever instance was created.
		if (decoder != null) {
			try {
				if (decoder.contains("Cauldron")) {
					videoDecoder = (VideoDecoder) Class.forName(decoder).newInstance();
					videoDecoder.test();
					log.info("Decoder check completed: {}", decoder);
				}
				else {
					videoDecoder = (VideoDecoder) Class.forName(decoder).newInstance();
				}
			}
			catch (Throwable e) {
				log.warn("Exception testing: {}", decoder, e);
			}
			finally {
				if (videoDecoder != null) {
					videoDecoder.close();
					videoDecoder = null;
				}
			}
		}
		// check AAC decoder
		decoder = props.getProperty("flash.aac.decoder");
		if (decoder != null) {
			try {
				if (decoder.contains("Cauldron")) {
					audioDecoder = (AudioDecoder) Class.forName(decoder).newInstance();
					log.info("Decoder check completed: {}", decoder);
				}
				else {
					audioDecoder = (AudioDecoder) Class.forName(decoder).newInstance();
				}
			}
			catch (Throwable e) {
				log.warn("Exception testing: {}", decoder, e);
			}
			finally {
				if (audioDecoder != null) {
					audioDecoder.close();
					audioDecoder = null;
				}
			}
		}
		// check MP3 decoder
		decoder = props.getProperty("flash.mp3.decoder");
		if (decoder != null) {
			try {
				if (decoder.contains("Cauldron")) {
					audioDecoder = (AudioDecoder) Class.forName(decoder).newInstance();
					log.info("Decoder check completed: {}", decoder);
				}
				else {
					audioDecoder = (AudioDecoder) Class.forName(decoder).newInstance();
				}
			}
			catch (Throwable e) {
				log.warn("Exception testing: {}", decoder, e);
			}
			finally {
				if (audioDecoder != null) {
					audioDecoder.close();
					audioDecoder = null;
				}
			}
		}
		// Speex decoder check is disabled
		decoder = null;
		if (decoder != null) {
			try {
				if (decoder.contains("Cauldron")) {
					audioDecoder = (AudioDecoder) Class.forName(decoder).newInstance();
					log.info("Decoder check completed: {}", decoder);
				}
				else {
					audioDecoder = (AudioDecoder) Class.forName(decoder).newInstance();
				}
			}
			catch (Throwable e) {
				log.warn("Exception testing: {}", decoder, e);
			}
			finally {
				if (audioDecoder != null) {
					audioDecoder.close();
					audioDecoder = null;
				}
			}
		}
		// check encoders / decoders
		// video
		AbstractCodec2 opusDecoder = null;
		AbstractCodec opusEncoder = null;
		AbstractCodec h264Encoder = null;
		String codecFullyQualifiedClass = "com.veldano.jmfext.codec.video.h264.CauldronH264Encoder";
		try {
			// The encoder is loaded by name and cast to CauldronH264Encoder, so any failure to
			// load, configure or open it lands in the catch.
			h264Encoder = (AbstractCodec) Class.forName(codecFullyQualifiedClass).newInstance();
			// encoder check
			h264Encoder.setInputFormat(new YUVFormat(new Dimension(16, 16), Format.NOT_SPECIFIED, Format.byteArray, Format.NOT_SPECIFIED, YUVFormat.YUV_420, Format.NOT_SPECIFIED, Format.NOT_SPECIFIED, Format.NOT_SPECIFIED, Format.NOT_SPECIFIED, Format.NOT_SPECIFIED));
			((CauldronH264Encoder) h264Encoder).setPacketizationMode("1");
			// Opening with a 16 by 16 YUV 4:2:0 input and packetization mode 1 checks the encoder
			// works before clients are offered that mode.
			h264Encoder.open();
			log.info("Encoder check completed: {}", codecFullyQualifiedClass);
		}
		catch (Throwable e) {
			log.warn("Exception testing: {}", codecFullyQualifiedClass, e);
			// remove block from video available lists
			RTCStream.removeAvailableVideoCodec(RTPCodecEnum.H264_PMODE1);
		}
		finally {
			if (h264Encoder != null) {
				h264Encoder.close();
				h264Encoder = null;
			}
		}
		// audio encoders
		codecFullyQualifiedClass = "com.veldano.jmfext.codec.audio.opus.CauldronOpusEncoder";
		try {
			opusEncoder = (AbstractCodec) Class.forName(codecFullyQualifiedClass).newInstance();
			// encoder check
			opusEncoder.open();
			log.info("Encoder check completed: {}", codecFullyQualifiedClass);
		}
		catch (Throwable e) {
			log.warn("Exception testing: {}", codecFullyQualifiedClass, e);
		}
		finally {
			if (opusEncoder != null) {
				opusEncoder.close();
				opusEncoder = null;
			}
		}
		// audio decoder
		codecFullyQualifiedClass = "com.veldano.jmfext.codec.audio.opus.CauldronOpusDecoder";
		try {
			opusDecoder = (AbstractCodec2) Class.forName(codecFullyQualifiedClass).newInstance();
			// open check
			opusDecoder.open();
			log.info("Decoder check completed: {}", codecFullyQualifiedClass);
		}
		catch (Throwable e) {
			log.warn("Exception testing: {}", codecFullyQualifiedClass, e);
		}
		finally {
			if (opusDecoder != null) {
				opusDecoder.close();
				opusDecoder = null;
			}
		}
		// clean up any text links in the lib directory
		try {
			// for textlink files
			Path libs = Paths.get(System.getProperty("red5.root", "/usr/local/veldano"), "lib", "amd64-Linux-gpp", "jni");
			if (Files.exists(libs)) {
				Files.walkFileTree(libs, new FileCleanupVisitor(this));
			}
		}
		catch (Throwable t) {
			log.warn("Exception removing text links", t);
		}
		log.info("Codec preflight check completed");
	}

	/**
	 * Setup a web socket scope to listen at new scope creation.
	 * 
	 * @param app application scope
	 */
	final void configureApplicationScope(IScope app) {
		//check to see if application scope is configured
		if (app.hasAttribute("ws.scope")) {
			log.debug("Application scope already configured: {}", app);
		} else {
			log.debug("Configuring application scope: {}", app);
			WebSocketPlugin plugin = (WebSocketPlugin) PluginRegistry.getPlugin("WebSocketPlugin");
			WebSocketScopeManager manager = plugin.getManager(app);
			// With no manager yet, the application handler is passed to the websocket plugin,
			// which creates one; the manager is then fetched again.
			if (manager == null) {
				MultiThreadedApplicationAdapter handler = (MultiThreadedApplicationAdapter) app.getHandler();
				log.info("Creating WebSocketScopeManager for {}", handler);
				// set application adapter which will take care of the correct context path
				plugin.setApplication(handler);
				// now retrieve the manager
				manager = plugin.getManager(app);
			}
			// Only need one listener seeing that multiple scopes are tossing events.
			if (wsManagerListener == null) {
				wsManagerListener = new WebSocketScopeCreationListener(this);
			}
			// listen for scope creation within the manager
			manager.addListener(wsManagerListener);
			// setup services for room scopes to use
			Map<String, Object> services = new HashMap<>();
			// add session service
			IRTCSessionService sessionService = (IRTCSessionService) appContext.getBean("service.session");
			services.put("service.session", sessionService);
			sessionService.setApplicationScope(app);
			app.registerServiceHandler("service.session", sessionService);
			sessionService.start();
			// add ping service
			PingService pingService = (PingService) appContext.getBean("service.pinger");
			services.put("service.pinger", pingService);
			pingService.setApplicationScope(app);
			app.registerServiceHandler("service.pinger", pingService);
			pingService.start();
			// put all services in a tracking map to get them later
			scopeServices.put(app, services);
			// configure listener
			JSONDataListener listener = new JSONDataListener();
			// The listener gets the application's Spring context, and afterPropertiesSet runs
			// before it is added to a new WebSocketScope. If this fails, it is only logged, and
			// the services registered above stay in place.
			listener.setApplicationContext(app.getContext().getApplicationContext());
			try {
				listener.afterPropertiesSet();
				// add the listener
				WebSocketScope wsScope = new WebSocketScope(app);
				wsScope.addListener(listener);
				wsScope.register();
			}
			catch (Exception e) {
				log.warn("Websocket setup failure", e);
			}
		}
	}

	/**
	 * Configures the newly created scope with the websocket listeners of its application.
	 * 
	 * @param room room scope
	 */
	final void configureRoomScope(IScope room) {
		//check to see if room scope is configured
		if (room.hasAttribute("ws.scope")) {
			log.debug("Room scope already configured: {}", room);
		} else {
			log.debug("Configuring room scope: {}", room);
			IScope app = ScopeUtils.findApplication(room);
			// get the service handlers used in the app
			Map<String, Object> services = scopeServices.get(app);
			log.debug("Scope services: {}", services);
			IRTCSessionService sessionService = (IRTCSessionService) services.get("service.session");
			PingService pingService = (PingService) services.get("service.pinger");
			// register handlers
			room.registerServiceHandler("service.session", sessionService);
			room.registerServiceHandler("service.pinger", pingService);
			// transfer listeners from app web socket scope to room web socket scope
			WebSocketPlugin plugin = (WebSocketPlugin) PluginRegistry.getPlugin("WebSocketPlugin");
			String roomPath = room.getContextPath();
			log.debug("Room path: {}", roomPath);
			WebSocketScopeManager manager = plugin.getManager(app);
			// With no websocket manager for the application, the room gets only the service
			// handlers and no websocket listeners.
			if (manager != null) {
				// get the room ws scope
				WebSocketScope roomScope = manager.getScope(roomPath);
				// The room's websocket scope is created on demand, then bound to the room.
				if (roomScope == null) {
					// create a new scope
					manager.makeScope(room);
					// now retrieve it
					roomScope = manager.getScope(roomPath);
				}
				// add the room to the new room scope
				roomScope.setScope(room);
				// get listeners from app scope
				WebSocketScope appScope = manager.getScope(app.getContextPath());
				// Listeners are copied from the application's websocket scope, so a room handles
				// the same JSON data listener set up in configureApplicationScope.
				Set<IWebSocketDataListener> appListeners = appScope.getListeners();
				// add each to the room
				Iterator<IWebSocketDataListener> iter = appListeners.iterator();
				while (iter.hasNext()) {
					IWebSocketDataListener listener = iter.next();
					log.debug("Adding listener: {}", listener);
					roomScope.addListener(listener);
				}
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void activateCluster() {
		// not configured
		log.debug("Cluster not configured for {}", getClass().getName());
		// activate cluster specific parameters
		FlashToRTCTransformerStream.GlobalTranscoder = VeldaNoPlugin.getCluster().getConfiguration().isUsingIntercom() && Boolean.valueOf(props.getProperty("codec.global.transcoder", "false"));
	}

	/** {@inheritDoc} */
	@Override
	public void setValidatedLicense(String license) {
		log.info("Set valid license: {}", license);
		// Stores the license in the inherited valid field.
		super.valid = license;
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return NAME;
	}

	/**
	 * Sets the application instance; this is a no-op.
	 * 
	 * @param application application adapter
	 */
	@Override
	public void setApplication(MultiThreadedApplicationAdapter application) {
		log.trace("NO-OP setApplication: {}", application);
	}

	public static void setPluginPropsFileName(String fileName) {
		pluginPropsFileName = fileName;
	}

	/**
	 * @return the publicIp
	 */
	public static String getPublicIP() {
		return publicIp;
	}

	/**
	 * @return the localIp
	 */
	public static String getLocalIP() {
		return localIp;
	}

	public static int[] getDTLSCiphers() {
		return dtlsCiphers;
	}

	public static MediaServiceImpl getMediaService() {
		return mediaService;
	}

	public static DeviceConfiguration getDeviceConfiguration() {
		// Null until doStartProPlugin has created the media service.
		if (mediaService != null) {
			return mediaService.getDeviceConfiguration();
		}
		return null;
	}

	public static TransportAddress getStunTransportAddress() {
		return stunAddress;
	}

	public static String getDefaultTransport() {
		return defaultTransport;
	}

	public static long getPliInterval() {
		return pliInterval;
	}

	public static boolean isFavorLipSync() {
		return favorLipSync;
	}

	/**
	 * Both getProperty overloads read the properties loaded at start; before that they return null
	 * or the default.
	 */
	public String getProperty(String key) {
		return props.getProperty(key);
	}

	public String getProperty(String key, String defaultValue) {
		return props.getProperty(key, defaultValue);
	}

	public Properties getProperties() {
		return props;
	}

}
