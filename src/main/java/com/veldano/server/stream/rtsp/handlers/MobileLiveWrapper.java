/*
 * Gives a non-RTMP subscriber a stream whose state follows the playback calls made on it; no media
 * passes through it. The constructor takes the stream id from the connection and the scope and
 * name from the broadcast stream, so the wrapper reports as a subscriber of that broadcast.
 * Scheduling calls go to the scheduling service bean of the scope's context, so they need the
 * scope that the constructor sets.
 */
package com.veldano.server.stream.rtsp.handlers;

import com.veldano.override.ProStream;
import com.veldano.webrtc.RTCConnection;

import org.red5.server.api.scheduling.IScheduledJob;
import org.red5.server.api.scheduling.ISchedulingService;
import org.red5.server.api.stream.ISubscriberStream;
import org.red5.server.api.stream.OperationNotSupportedException;
import org.red5.server.api.stream.StreamState;
import org.red5.server.stream.AbstractClientStream;

/**
 * Stands for a subscriber whose media goes out over another transport than RTMP, so that the
 * application sees it start and close as any subscriber of the broadcast stream.
 */
public class MobileLiveWrapper extends AbstractClientStream implements ISubscriberStream {

	public MobileLiveWrapper(RTCConnection conn, ProStream broadcastStream) {
		setConnection(conn);
		setStreamId(conn.getStreamId());
		setScope(broadcastStream.getScope());
		setName(broadcastStream.getPublishedName());
	}

	@Override
	public void start() {
		setState(StreamState.STARTED);
	}

	@Override
	public void play() {
		setState(StreamState.PLAYING);
	}

	@Override
	public void pause(int position) {
		// The position is ignored; only the state changes, and resume just returns to PLAYING.
		setState(StreamState.PAUSED);
	}

	@Override
	public void resume(int position) {
		setState(StreamState.PLAYING);
	}

	@Override
	public void stop() {
		setState(StreamState.STOPPED);
	}

	@Override
	public void close() {
		setState(StreamState.CLOSED);
	}

	/**
	 * A live stream cannot seek.
	 */
	@Override
	public void seek(int position) throws OperationNotSupportedException {
		throw new OperationNotSupportedException();
	}

	@Override
	public boolean isPaused() {
		return getState() == StreamState.PAUSED;
	}

	/**
	 * The tracks were chosen when the RTC session was negotiated.
	 */
	@Override
	public void receiveVideo(boolean receive) {
	}

	@Override
	public void receiveAudio(boolean receive) {
	}

	@Override
	public void onChange(StreamState state, Object... changed) {
		// Takes the reported state as it is and ignores the changed values.
		setState(state);
	}

	@Override
	public String scheduleOnceJob(IScheduledJob job) {
		// A delay of 0 runs the job once, as soon as the service gets to it.
		return getSchedulingService().addScheduledOnceJob(0L, job);
	}

	@Override
	public String scheduleWithFixedDelay(IScheduledJob job, int interval) {
		// The interval is passed on unchanged as the delay between runs.
		return getSchedulingService().addScheduledJob(interval, job);
	}

	@Override
	public void cancelJob(String name) {
		getSchedulingService().removeScheduledJob(name);
	}

	private ISchedulingService getSchedulingService() {
		// The bean is looked up on every call rather than kept.
		return (ISchedulingService) getScope().getContext().getBean(ISchedulingService.BEAN_NAME);
	}

}
