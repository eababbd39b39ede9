/*
 * Logs one line with the process CPU load, thread count and heap use, as a warning once the CPU
 * load reaches a settable cutoff, otherwise as info.
 */
package com.veldano.server.util;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the load of the server process.
 */
public class PerformanceUtil {

	private static Logger log = LoggerFactory.getLogger(PerformanceUtil.class);

	/** The process CPU load, in percent, from which the load is logged as a warning. */
	private static volatile double cpuCutoff = 50;

	public static void setCpuCutoff(double cutoff) {
		cpuCutoff = cutoff;
	}

	public static void printProcessInfo() {
		OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		double cpu = -1;
		if (os instanceof com.sun.management.OperatingSystemMXBean) {
			// The load comes as a fraction, so 0.42 becomes 42; without this bean type, cpu stays
			// -1 and logs as info.
			cpu = ((com.sun.management.OperatingSystemMXBean) os).getProcessCpuLoad() * 100;
		}
		Runtime runtime = Runtime.getRuntime();
		String format = "Process cpu: {}% threads: {} memory used: {} MB of {} MB";
		// Shifting by 20 turns bytes into whole megabytes, e.g. 3145728 becomes 3.
		Object[] args = { String.format("%.1f", cpu), ManagementFactory.getThreadMXBean().getThreadCount(), (runtime.totalMemory() - runtime.freeMemory()) >> 20, runtime.maxMemory() >> 20 };
		if (cpu >= cpuCutoff) {
			log.warn(format, args);
		} else {
			log.info(format, args);
		}
	}

}
