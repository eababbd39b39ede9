package com.veldano.jmfext.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The shared pool that runs the media tasks: pushers, transcoders and connection tasks. Many of
 * them loop for the life of a stream, so the pool grows with demand.
 */
public class MediaExecutor {

	private static final AtomicInteger threadCount = new AtomicInteger();

	private static volatile ExecutorService executor;

	public static synchronized void start() {
		if (executor == null || executor.isShutdown()) {
			executor = Executors.newCachedThreadPool(runnable -> {
				Thread thread = new Thread(runnable, "MediaExecutor-" + threadCount.incrementAndGet());
				thread.setDaemon(true);
				return thread;
			});
		}
	}

	public static Future<?> submit(Runnable task) {
		return executor.submit(task);
	}

	public static synchronized void destroy() {
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
	}

}
