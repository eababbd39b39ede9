/*
 * Runs a SessionReaper once over an RTCSessionService that holds two sessions. It checks that only
 * the session whose creation time lies 31 seconds back is removed and the fresh one stays; the
 * service is stopped even when the check fails.
 */
package com.veldano.webrtc.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldano.webrtc.session.RTCStreamSession;

import java.util.Set;

import org.junit.jupiter.api.Test;
import org.red5.server.scope.GlobalScope;

/**
 * The reaper that the session service schedules at its first session.
 */
public class SessionReaperTest {

	@Test
	public void sessionsUnstartedForThirtySecondsAreRemoved() {
		RTCSessionService service = new RTCSessionService();
		service.setApplicationScope(new GlobalScope());
		RTCStreamSession fresh = new RTCStreamSession(null, null);
		RTCStreamSession old = new RTCStreamSession(null, null) {
			@Override
			public long getCreated() {
				// One second past the thirty of the test's name, so this is the stale session.
				return System.currentTimeMillis() - 31_000L;
			}
		};
		try {
			service.add(fresh);
			service.add(old);
			new SessionReaper(service).run();
			assertEquals(Set.of(fresh), Set.copyOf(service.sessions));
		} finally {
			service.stop();
		}
	}

}
