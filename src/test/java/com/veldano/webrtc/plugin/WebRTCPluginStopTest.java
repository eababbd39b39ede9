/*
 * Starts the plug-in with the perf properties file and checks two phases in a fixed order: process
 * info is logged at the configured interval, then a registry shutdown removes the scope listener
 * and stops LibJitsi. The stop test must run last, because nothing restarts the plug-in after it.
 */
package com.veldano.webrtc.plugin;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldano.server.util.PerformanceUtil;

import java.util.List;
import java.util.stream.Collectors;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import org.jitsi.service.libjitsi.LibJitsi;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.red5.server.plugin.PluginRegistry;
import org.slf4j.LoggerFactory;

/**
 * The plug-in started with perf.debug=true and a 300 ms interval, then stopped as the host stops it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class WebRTCPluginStopTest {

	/**
	 * Attaches a list appender to the class's logback logger and returns its live list, so only
	 * events logged after this call appear; the cast needs SLF4J bound to logback.
	 */
	static List<ILoggingEvent> logged(Class<?> type) {
		ListAppender<ILoggingEvent> appender = new ListAppender<>();
		appender.start();
		((Logger) LoggerFactory.getLogger(type)).addAppender(appender);
		return appender.list;
	}

	@BeforeAll
	public static void perfSettings() {
		WebRTCPlugin.setPluginPropsFileName("webrtc-plugin-perf.properties");
	}

	@Test
	@Order(1)
	public void processInfoIsLoggedAtTheConfiguredInterval() throws Exception {
		WebRTCPluginTest.startPlugin();
		List<ILoggingEvent> events = logged(PerformanceUtil.class);
		// 1600 ms at 300 ms gives about five entries; the bounds 3 to 6 allow for start-up and run
		// time.
		Thread.sleep(1600);
		List<Long> times = events.stream().map(ILoggingEvent::getTimeStamp).collect(Collectors.toList());
		// every 300 ms (plus the run time), not the default 100 ms
		assertTrue(times.size() >= 3 && times.size() <= 6, times.toString());
		for (int i = 1; i < times.size(); i++) {
			// 290 leaves 10 ms of timer slack below the 300 ms interval.
			assertTrue(times.get(i) - times.get(i - 1) >= 290, times.toString());
		}
		assertTrue(events.get(0).getFormattedMessage().startsWith("Process cpu: "), events.get(0).getFormattedMessage());
	}

	@Test
	@Order(2)
	public void stopReleasesTheScopeListenerJitsiAndTheServiceContext() throws Exception {
		// startPlugin starts the plug-in once per JVM, so this reuses the plug-in of the first
		// test.
		WebRTCPluginTest.startPlugin();
		List<ILoggingEvent> events = logged(WebRTCPlugin.class);
		WebRTCPlugin plugin = (WebRTCPlugin) PluginRegistry.getPlugin(WebRTCPlugin.NAME);
		// as the host's shutdown server stops the plug-ins
		PluginRegistry.shutdown();
		assertTrue(plugin.getServer().scopeListeners.stream().noneMatch(l -> l instanceof ScopeEventListener));
		assertThrows(IllegalStateException.class, LibJitsi::getMediaService);
		// the plug-in's own part of the stop, which closes its service context
		assertTrue(events.stream().anyMatch(e -> e.getMessage().equals("Stop plugin and remove websocket scope listener")));
	}

}
