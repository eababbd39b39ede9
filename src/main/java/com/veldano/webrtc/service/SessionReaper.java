/*
 * Run repeatedly by the service's scheduled task, drops from the shared session set any session
 * created at least 30 s ago that has still not started.
 */
package com.veldano.webrtc.service;

import com.veldano.webrtc.session.RTCStreamSession;

/**
 * Handles removal of sessions that remain "unstarted" after creation.
 * 
 */
class SessionReaper implements Runnable {

	final RTCSessionService service;

	SessionReaper(RTCSessionService service) {
		this.service = service;
	}

	/** {@inheritDoc} */
	@Override
	public void run() {
		String name = service.applicationScope.getName();
		Thread.currentThread().setName("RTCSessionReaper@" + name);
        if (service.sessions == null || service.sessions.isEmpty()) {
            if (RTCSessionService.log.isTraceEnabled()) {
                RTCSessionService.log.trace("No sessions to reap on");
            }
            return;
        }
		long now = System.currentTimeMillis();
		// Iterating the copy-on-write set walks a snapshot, so removing inside the loop does not
		// disturb it.
		for (RTCStreamSession session : service.sessions) {
			//get created time
			long started = session.getCreated();
			long diff = now - started;
			// Created at 10 000 with now at 40 000 gives 30 000 and is reaped if unstarted; 39 999
			// gives 29 999 and waits.
			if (diff >= 30_000L && !session.isStarted()) {
				RTCSessionService.log.debug("Reaping: {}", session);
				service.sessions.remove(session);
			}
		}
	}

}
