package com.veldano.jmfext.media.protocol.rtmp;

import org.jitsi.utils.MediaType;
import com.veldano.jmfext.renderer.rtmp.RTMPAudioRenderer;
import com.veldano.webrtc.stream.MuxMaster;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.Renderer;
import javax.media.format.AudioFormat;

import com.veldano.jmfext.device.MediaDeviceImpl;
import org.jitsi.service.neomedia.MediaDirection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Media Output Device for MuxMaster instance. 
 * 
 *
 */
public class RTMPAudioOutputDevice extends MediaDeviceImpl {
	
	private Logger log = LoggerFactory.getLogger(RTMPAudioOutputDevice.class);
	
	public final AudioFormat outputFormat; // RTMP (flv) audio format
	
	private final AudioFormat inputFormat;
	
	private Renderer renderer;
	
	/**
	 * Initializes VeldaNo Audio Output Device (Render Proxy)
	 * @param master		Mux Master instance
	 * @param inputFormat	AudioFormat expected input format
	 */
	public RTMPAudioOutputDevice(MuxMaster master, AudioFormat inputFormat) {
		super(MediaType.AUDIO);
		this.inputFormat = inputFormat;
		// The output copies the input's sample rate and channel count and fixes 16-bit signed
		// little-endian samples; frame size and frame rate stay unspecified. For example, a 48000
		// Hz stereo input gives a 48000 Hz stereo "aac/rtmp" output.
		outputFormat = new AudioFormat(
				"aac/rtmp", 
				inputFormat.getSampleRate(), // codec media info
				16, 
				inputFormat.getChannels(),
				AudioFormat.LITTLE_ENDIAN, 
				AudioFormat.SIGNED,
				AudioFormat.NOT_SPECIFIED,
				AudioFormat.NOT_SPECIFIED, 
				Format.byteArray);
		log.debug("Stream: {}\nInput: {}\nOutput: {}", master.getPublishedName(), this.inputFormat, outputFormat);
		// The renderer gets the input format and is started here, so it is ready before the first
		// onReceive call.
		renderer = RTMPAudioRenderer.build(master);
		renderer.setInputFormat(this.inputFormat);
		renderer.start();
	}

	/**
	 * From parent: Receive buffer from track and pass along to underlying stream in re-usable format.
	 * Happens as the `onReceive` handler for the track it is associated with.
	 * 
	 * @param buffer Buffer
	 */
	@Override
	public void onReceive(Buffer buffer) {
		// The renderer is null after destroy, so buffers that arrive late are dropped without
		// logging.
		if (renderer != null) {
			int result = renderer.process(buffer);
			if(result != Renderer.BUFFER_PROCESSED_OK) {
				log.warn("Renderer process failed: {}", result);
			}
		}
	}
	
	@Override
	public MediaDirection getDirection() {
		return MediaDirection.RECVONLY;
	}
	
	/**
	 * Closes and cleans up data source instance.
	 */
	public void destroy() {
		log.debug("destroy");
		// A second destroy call does nothing because the renderer is already cleared.
		if(renderer != null) {
			renderer.stop();
			renderer = null;
		}
	}

	
	
}
