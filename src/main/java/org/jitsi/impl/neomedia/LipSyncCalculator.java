package org.jitsi.impl.neomedia;

import com.veldano.io.rtcp.RTCPPacketParserListener;
import com.veldano.io.rtcp.RTCPSRPacket;

/**
 * Works out the offset between the audio and the video of a publisher from their RTCP sender
 * reports, each of which ties an RTP timestamp of its stream to a wall clock (NTP) time.
 */
public class LipSyncCalculator implements RTCPPacketParserListener {

	private volatile int ssrcAudio;

	private volatile int ssrcVideo;

	/**
	 * The wall clock time, in milliseconds, at which each stream's RTP clock was at 0; null until a
	 * sender report of the stream arrives.
	 */
	private volatile Long audioBase, videoBase;

	public void setSsrcAudio(int ssrcAudio) {
		this.ssrcAudio = ssrcAudio;
	}

	public void setSsrcVideo(int ssrcVideo) {
		this.ssrcVideo = ssrcVideo;
	}

	@Override
	public void senderReportReceived(RTCPSRPacket sr) {
		// NTP seconds and fraction of a second, in milliseconds
		long ntpMs = sr.ntpTimestampMsw * 1000L + (sr.ntpTimestampLsw * 1000L >>> 32);
		if ((int) sr.ssrc == ssrcAudio) {
			audioBase = ntpMs - sr.rtpTimestamp / 48L;
		} else if ((int) sr.ssrc == ssrcVideo) {
			videoBase = ntpMs - sr.rtpTimestamp / 90L;
		}
	}

	/**
	 * @return how many milliseconds the video clock starts after the audio clock, or 0 while the
	 *         sender reports of both streams are not known
	 */
	public long getOffset() {
		Long audio = audioBase, video = videoBase;
		return (audio == null || video == null) ? 0 : video - audio;
	}

}
