package com.veldano.webrtc.service;

/**
 * Scheduled task waits for the initial delay before it will begin running a task on the
 * provided time interval.
 * 
 */
class ScheduledTask implements Runnable {

    final long initialDelayMs;

    final long periodMs;

    final Runnable task;
  
    final RTCSessionService service;

    ScheduledTask(RTCSessionService service, long initialDelayMs, long periodMs, Runnable task) {
        this.service = service;
        this.initialDelayMs = initialDelayMs;
        this.periodMs = periodMs;
        this.task = task;
    }

    /** {@inheritDoc} */
    @Override
    public void run() {
        // initial delay happens before running
        if (initialDelayMs > 0L) {
            // do the inital delay
            try {
                // An interrupt here, as from shutdownNow, ends the task before its first run.
                Thread.sleep(initialDelayMs);
            } catch (Exception e) {
                if (RTCSessionService.log.isDebugEnabled()) {
                    RTCSessionService.log.warn("Exception during inital delay before run", e);
                }
                return;
            }
        }
        // The period is a sleep after each run, so runs are spaced by period plus run time (5 s
        // period and 1 s run gives every 6 s). An exception of a run is logged and the loop goes
        // on; an interrupt ends it for good.
        while (periodMs > 0) {
            try {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    RTCSessionService.log.warn("Exception during run", e);
                }
                // sleep for the given period
                Thread.sleep(periodMs);
            } catch (Exception e) {
                if (RTCSessionService.log.isDebugEnabled()) {
                    RTCSessionService.log.warn("Exception during run delay before run", e);
                }
                return;
            }
        }   
        // if the period is not set, then run strictly once
        if (periodMs == 0L) {
            task.run();
        }
    }

}
