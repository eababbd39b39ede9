/*
 * Executor task that hands one video data event to the broadcaster of the pusher owner's stream,
 * keeping that dispatch off the push loop.
 */
package com.veldano.webrtc.stream;

import com.veldano.io.amf.ComDataEvent;

@SuppressWarnings("all")
class VideoEventDispatcher implements Runnable {

	final ComDataEvent event;
	
	final MediaPusher pusher;
	
	VideoEventDispatcher(MediaPusher pusher, ComDataEvent event) {
		this.pusher = pusher;
		this.event = event;
	}
	
    @Override
    public void run() {
    	pusher.owner.stream.getBroadcaster().dispatchEvent(event);
    }
    	
}
