package com.veldano.io.cycle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lifecycle events of RTC sessions, each logged under its own logger name.
 */
public enum CrtcEvent {

	SessionEvent;

	private final Logger log = LoggerFactory.getLogger(CrtcEvent.class.getName() + '.' + name());

	public static void Log(CrtcEvent event, String format, Object... args) {
		event.log.info(format, args);
	}

}
