package com.veldano.jmfext.media.protocol.rtmp;

import org.jitsi.utils.MediaType;
import com.veldano.jmfext.renderer.rtmp.RTMPVideoRenderer;
import com.veldano.webrtc.stream.MuxMaster;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.Renderer;
import javax.media.format.VideoFormat;

import com.veldano.jmfext.device.MediaDeviceImpl;
import org.jitsi.impl.neomedia.format.ParameterizedVideoFormat;
import org.jitsi.service.neomedia.MediaDirection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Media Output Device for MuxMaster instance. 
 * 
 *
 */
public class RTMPVideoOutputDevice extends MediaDeviceImpl {
	
	private Logger log = LoggerFactory.getLogger(RTMPVideoOutputDevice.class);
	
	private VideoFormat inputFormat;
	
	private VideoFormat outputFormat;
	
	private RTMPVideoRenderer renderer;
	
	/**
	 * Initializes VeldaNo Video Output Device (Render Proxy)
	 * @param master		Mux Master instance
	 * @param inputFormat	VideoFormat expected input format
	 */
	public RTMPVideoOutputDevice(MuxMaster master, VideoFormat inputFormat) {
		super(MediaType.VIDEO);
		this.inputFormat = inputFormat;
		// The input must be a ParameterizedVideoFormat, or the cast throws ClassCastException
		// here. Size, frame rate and format parameters carry over to the "h264/rtmp" output; the
		// data type is a byte array and the maximum data length is unspecified.
		outputFormat = new ParameterizedVideoFormat("h264/rtmp",
				this.inputFormat.getSize(),
                Format.NOT_SPECIFIED,
                Format.byteArray,
                this.inputFormat.getFrameRate(), ((ParameterizedVideoFormat) this.inputFormat).getFormatParameters());
		log.debug("Stream: {}\nInput: {}\nOutput: {}", master.getPublishedName(), this.inputFormat, outputFormat);
		// No input format is set on this renderer before it is started.
		renderer = RTMPVideoRenderer.build(master);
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
	public void mute(boolean shouldMute) {
		// Mute requests are ignored once the device is destroyed.
		if(renderer != null) {
			renderer.mute(shouldMute);
		}
	}
	
	@Override
	public void flush() {
		// Flush is ignored once the device is destroyed.
		if(renderer != null) {
			renderer.flush();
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
