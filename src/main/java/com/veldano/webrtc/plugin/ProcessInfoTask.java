/*
 * Runnable that prints process performance information each time it is run, holding a reference to
 * the plugin.
 */
package com.veldano.webrtc.plugin;

import com.veldano.server.util.PerformanceUtil;

class ProcessInfoTask implements Runnable {
		
		final WebRTCPlugin plugin;
		
		ProcessInfoTask(WebRTCPlugin plugin) {
			this.plugin = plugin;
		}		
		
		@Override
		public void run() {
			PerformanceUtil.printProcessInfo();
		}
		
	}
