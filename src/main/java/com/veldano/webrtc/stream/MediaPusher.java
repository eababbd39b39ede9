/*
 * Push loop that drains the owner's audio and video buffer queues and fans each buffer out to the
 * subscriber streams while the owner is started. Before the loop each subscriber is told to
 * publish. Inside it, output devices and their formats are fetched lazily and audio is paced. With
 * VP8 video and the global transcoder flag, buffers are also wrapped as data events for the
 * owner's executor. On exit, subscribers receive a discard, end-of-media buffer and both queues
 * are cleared.
 */
package com.veldano.webrtc.stream;

import com.veldano.io.amf.ComDataEvent;
import com.veldano.io.amf.classes.StreamData;
import com.veldano.jmfext.util.BufferUtil;
import com.veldano.media.rtp.RTPCodecEnum;

import java.util.Iterator;

import javax.media.Buffer;
import javax.media.format.AudioFormat;
import javax.media.format.VideoFormat;

import org.jitsi.impl.neomedia.format.AudioMediaFormatImpl;
import org.jitsi.impl.neomedia.format.VideoMediaFormatImpl;
import org.jitsi.service.neomedia.device.MediaDevice;
import org.red5.server.net.rtmp.message.Constants;

class MediaPusher implements Runnable {

	final FlashToRTCTransformerStream owner;
	
	/**
	 * Wall-clock time in ms of the last audio send, used to pace audio-only output.
	 */
	private long lastSendTime;
	
	MediaPusher(FlashToRTCTransformerStream stream) {
		owner = stream;
	}	

	@Override
	@SuppressWarnings("all")
	public void run() {
		final String currentThreadName = Thread.currentThread().getName();
		Thread.currentThread().setName(String.format("MediaPusher@%s:%s", owner.streamName, owner.streamId));
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		FlashToRTCTransformerStream.log.debug("Start pushing");
		for (RTCBroadcastStream subscriberStream : owner.subscribers) {
			try {
				subscriberStream.sendPublish();
			} catch (Exception e) {
				FlashToRTCTransformerStream.log.warn("Exception during subscriber removal", e);
			}
		}

		MediaDevice audioDevice = null;
		MediaDevice videoDevice = null;
		AudioMediaFormatImpl audioFormat = null;
		VideoMediaFormatImpl videoFormat = null;
		boolean stopNotifySubscribers = false;
		long now = -1;
		long lastReport = System.currentTimeMillis();
		long lastLoop = lastReport;
		// Starting 20 ms in the past lets the first audio buffer pass the 15 ms pacing check.
		lastSendTime = lastReport - 20;
		do {
			now = System.currentTimeMillis();
			try {
				if (FlashToRTCTransformerStream.log.isTraceEnabled()) {
					// With trace logging on, system info is logged about every 10 seconds.
					if ((lastLoop - lastReport) > 10000) {
						FlashToRTCTransformerStream.log.trace("Report: {}", owner.getSystemInfo());
						lastReport = lastLoop;
					}
					lastLoop = System.currentTimeMillis();					
				}
				// Devices and formats are looked up on each pass until found, and each found
				// format is passed back to its output once.
				if (audioDevice == null) {
					if (owner.audioOutput != null) {
						audioDevice = owner.audioOutput.getDevice();
					}
				}
				if (videoDevice == null) {
					if (owner.videoOutput != null) {
						videoDevice = owner.videoOutput.getDevice();
					}
				}
				if (audioFormat == null) {
					if (audioDevice != null) {
						audioFormat = (AudioMediaFormatImpl) audioDevice.getFormat();
						if (audioFormat != null) {
							owner.audioOutput.setFormat(audioFormat);	
						}
					}
				}
				if (videoFormat == null) {
					if (videoDevice != null) {
						videoFormat = (VideoMediaFormatImpl) videoDevice.getFormat();
						if (videoFormat != null) {
							owner.videoOutput.setFormat(videoFormat);	
						}
					}
				}
				// Long.MAX_VALUE marks a queue that had nothing to peek, so that queue is not
				// polled this pass.
				long audioTs = Long.MAX_VALUE;
				long videoTs = Long.MAX_VALUE;
				Buffer audioBuffer = owner.audioBuffers.peek();
				Buffer videoBuffer = owner.videoBuffers.peek();
				if (audioBuffer == null && videoBuffer == null) {
					Thread.sleep(5L);
				} else {
					if (audioBuffer != null) {
						audioTs = BufferUtil.getMilliseconds(audioBuffer);
						// pace audio-only output to roughly one packet per 15 ms
						if ((now - lastSendTime) < 15) {
							// A pending video buffer lets audio go out at once despite pacing;
							// continue jumps to the owner.started check. With now minus
							// lastSendTime at 10 ms and no video, the loop sleeps 5 ms and
							// retries.
							if (videoBuffer == null) {
								Thread.sleep(5L);
								continue;
							}
						}
						lastSendTime = System.currentTimeMillis();
						// The peeked references are cleared so that only buffers actually polled
						// below reach subscribers.
						audioBuffer = null;
					}
					if (videoBuffer != null) {
						videoTs = BufferUtil.getMilliseconds(videoBuffer);
						videoBuffer = null;
					}
					if (audioTs < Long.MAX_VALUE) {
						audioBuffer = owner.audioBuffers.poll();
						if (audioBuffer != null) {
							// Audio goes to the event dispatcher as Opus data only when video is
							// VP8 and the global transcoder flag is on.
							if (RTPCodecEnum.VP8.equals(owner.videoCodecType) && FlashToRTCTransformerStream.GlobalTranscoder) {
								StreamData streamData = StreamData.build(Constants.TYPE_AUDIO_DATA, (int) BufferUtil.getMilliseconds(audioBuffer), audioBuffer.getFlags(), RTPCodecEnum.OPUS.getEncodingName(), (byte[]) audioBuffer.getData(), BufferUtil.getClockRate(audioBuffer), ((AudioFormat) audioBuffer.getFormat()).getChannels());
								FlashToRTCTransformerStream.log.debug("Dispatching audio to edge: {}", streamData);
								ComDataEvent audioEvent = new ComDataEvent(streamData);
								Runnable eventDispatcher = new AudioEventDispatcher(this, audioEvent);
								owner.executor.submit(eventDispatcher);
							}
						}
					}	
					if (videoTs < Long.MAX_VALUE) {
						videoBuffer = owner.videoBuffers.poll();
						if (videoBuffer != null) {
							if (FlashToRTCTransformerStream.log.isTraceEnabled()) {
								FlashToRTCTransformerStream.log.debug("Video - keyframe: {} last packet: {}", BufferUtil.isCriticalFrame(videoBuffer), BufferUtil.isLastPacket(videoBuffer));
							}
							if (RTPCodecEnum.VP8.equals(owner.videoCodecType) && FlashToRTCTransformerStream.GlobalTranscoder) {
								StreamData streamData = StreamData.build(Constants.TYPE_VIDEO_DATA, (int) BufferUtil.getMilliseconds(videoBuffer), videoBuffer.getFlags(), RTPCodecEnum.VP8.getEncodingName(), (byte[]) videoBuffer.getData(), ((VideoFormat) videoBuffer.getFormat()).getSize());
								FlashToRTCTransformerStream.log.debug("Dispatching video to edge: {}", streamData);
								ComDataEvent videoEvent = new ComDataEvent(streamData);
								Runnable eventDispatcher = new VideoEventDispatcher(this, videoEvent);
								owner.executor.submit(eventDispatcher);
							}
						}
					}
					// Stopped subscribers are removed, standby ones get nothing, and the rest get
					// each buffer unless that media is muted for them.
					Iterator<RTCBroadcastStream> subscribers = owner.subscribers.iterator();
					while (subscribers.hasNext()) {
						RTCBroadcastStream subscriber = subscribers.next();
						try {
							if (subscriber.isStopped()) {
								if (FlashToRTCTransformerStream.log.isDebugEnabled()) {
									FlashToRTCTransformerStream.log.debug("subscriber isStopped. remove");
								}
								owner.onRemoveSubscriber(subscriber);
							} else if (subscriber.isSubscriberModeStandby()) {
							} else {
								if (audioBuffer != null && audioBuffer.getData() != null && !subscriber.isAudioMuted()) {
									// The RTP timestamp is saved and restored around each
									// subscriber, so the next one sees the same value even if
									// onAudioOut changes it.
									long ats = audioBuffer.getRtpTimeStamp();
									subscriber.onAudioOut(audioBuffer);
									audioBuffer.setRtpTimeStamp(ats);
								}
								if (videoBuffer != null) {
									if (!subscriber.isVideoMuted()) {
										long vts = videoBuffer.getRtpTimeStamp();
										subscriber.onVideoOut(videoBuffer);
										videoBuffer.setRtpTimeStamp(vts);
									}
								}
							}
						} catch (Exception e) {
							FlashToRTCTransformerStream.log.warn("Exception feeding subscriber: {}", subscriber.getId(), e);
						}
					}
					
				}
			} catch (InterruptedException ie) {
				stopNotifySubscribers = true;
				if (FlashToRTCTransformerStream.log.isDebugEnabled()) {
					FlashToRTCTransformerStream.log.debug("Interrupted Exception, closing pusher for {} on {}", owner.streamName, owner.streamId);
				}
				break;
			} catch (Exception e) {
				FlashToRTCTransformerStream.log.debug("Exception in pusher", e);
			}
		} while (owner.started);
		FlashToRTCTransformerStream.log.debug("Stop pushing");
		try {
			// The same buffer, marked discard and end-of-media, is sent to each subscriber for
			// both audio and video.
			Buffer audioEncoderBuffer = new Buffer();
			audioEncoderBuffer.setDiscard(true);
			audioEncoderBuffer.setEOM(true);
			for (RTCBroadcastStream subscriberStream : owner.subscribers) {
				if (owner.audioBuffers != null) {
					if (stopNotifySubscribers) {
						subscriberStream.onAudioOut(owner.audioBuffers);
					}
					subscriberStream.onAudioOut(audioEncoderBuffer);	
				}
				if (owner.videoBuffers != null) {
					if (stopNotifySubscribers) {
						subscriberStream.onVideoOut(owner.videoBuffers);
					}
					subscriberStream.onVideoOut(audioEncoderBuffer);	
				}
			}
		} catch (Exception e) {
			FlashToRTCTransformerStream.log.warn("Exception notifying subscribers", e);
		} finally {
			// The queues are cleared even if notifying a subscriber fails.
			owner.audioBuffers.clear();
			owner.videoBuffers.clear();
		}
		FlashToRTCTransformerStream.log.info("exit");
		Thread.currentThread().setName(currentThreadName);
	}
		
}
