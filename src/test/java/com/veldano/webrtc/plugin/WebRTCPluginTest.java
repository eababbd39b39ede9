package com.veldano.webrtc.plugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldano.media.rtp.RTPCodecEnum;
import com.veldano.util.crypto.TlsCipher;
import com.veldano.webrtc.service.PingService;
import com.veldano.webrtc.service.RTCSessionService;
import com.veldano.webrtc.stream.RTCStream;
import com.veldano.webrtc.websocket.listener.JSONDataListener;

import java.io.File;
import java.util.EnumSet;

import org.ice4j.Transport;
import org.ice4j.TransportAddress;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.red5.net.websocket.WebSocketPlugin;
import org.red5.net.websocket.WebSocketScope;
import org.red5.server.Server;
import org.red5.server.api.scope.IScope;
import org.red5.server.plugin.PluginRegistry;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Starts the plug-in as Red5's plug-in launcher does, in the host's own Red5 configuration
 * (host/conf and the application "live"), once for every test of the JVM.
 */
public class WebRTCPluginTest {

	private static IScope app;

	/**
	 * Starts the host's Red5 configuration (host/conf/red5.xml: RTMP on 127.0.0.1:1935, websocket on
	 * 127.0.0.1:8081, the application "live") in this JVM, then the plug-in as Red5's plug-in launcher
	 * does, once for the JVM; returns the application scope.
	 */
	public static synchronized IScope startPlugin() throws Exception {
		if (app == null) {
			System.setProperty("red5.root", new File("host").getAbsolutePath());
			System.setProperty("red5.config_root", new File("host/conf").getAbsolutePath());
			System.setProperty("red5.deployment.type", "test");
			FileSystemXmlApplicationContext root = new FileSystemXmlApplicationContext("classpath:/red5.xml");
			ApplicationContext common = (ApplicationContext) root.getBean("red5.common");
			WebRTCPlugin plugin = new WebRTCPlugin();
			plugin.setApplicationContext(common);
			plugin.setServer((Server) common.getBean("red5.server"));
			PluginRegistry.register(plugin);
			plugin.doStart();
			app = (IScope) ((ApplicationContext) root.getBean("live")).getBean("web.scope");
		}
		return app;
	}

	/**
	 * Returns the websocket scope of the path, as the websocket plug-in holds it for the application.
	 */
	public static WebSocketScope getWebSocketScope(String path) {
		return ((WebSocketPlugin) PluginRegistry.getPlugin("WebSocketPlugin")).getManager(app).getScope(path);
	}

	static boolean hasJSONListener(WebSocketScope wsScope) {
		return wsScope.getListeners().stream().anyMatch(listener -> listener instanceof JSONDataListener);
	}

	@BeforeAll
	public static void testSettings() {
		WebRTCPlugin.setPluginPropsFileName("webrtc-plugin-test.properties");
	}

	@Test
	public void startConfiguresTheApplication() throws Exception {
		IScope app = startPlugin();
		assertTrue(app.getServiceHandler("service.session") instanceof RTCSessionService);
		assertTrue(app.getServiceHandler("service.pinger") instanceof PingService);
		assertTrue(hasJSONListener(getWebSocketScope("/live")));
		assertEquals(1234L, WebRTCPlugin.getPliInterval());
		assertEquals(new TransportAddress("127.0.0.1", 3478, Transport.UDP), WebRTCPlugin.getStunTransportAddress());
	}

	@Test
	public void badCodecAndCipherNamesAreLeftOut() throws Exception {
		startPlugin();
		// a bad cipher name leaves a 0 at the end of the list
		assertArrayEquals(new int[] { TlsCipher.TLS_RSA_WITH_AES_128_CBC_SHA.getId(), 0 }, WebRTCPlugin.getDTLSCiphers());
		// a bad codec name is left out, and H.264 mode 1 is still added
		assertTrue(RTCStream.removeAvailableVideoCodec(RTPCodecEnum.H264_PMODE1));
		assertTrue(RTCStream.removeAvailableVideoCodec(RTPCodecEnum.VP8));
		RTCStream.setAvailableVideoCodecs(EnumSet.of(RTPCodecEnum.VP8));
	}

	@Test
	public void roomScopeGetsTheApplicationServices() throws Exception {
		IScope app = startPlugin();
		assertTrue(app.createChildScope("room1"));
		IScope room = app.getScope("room1");
		// scope creation is announced about 10 ms later; the listener is the last thing the room gets
		for (int i = 0; i < 250 && (getWebSocketScope("/live/room1") == null || !hasJSONListener(getWebSocketScope("/live/room1"))); i++) {
			Thread.sleep(20);
		}
		assertTrue(hasJSONListener(getWebSocketScope("/live/room1")));
		assertSame(app.getServiceHandler("service.session"), room.getServiceHandler("service.session"));
		assertSame(app.getServiceHandler("service.pinger"), room.getServiceHandler("service.pinger"));
	}

}
