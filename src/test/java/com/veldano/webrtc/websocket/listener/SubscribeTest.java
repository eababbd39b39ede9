package com.veldano.webrtc.websocket.listener;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldano.io.rtp.transform.dtls.DtlsControlImpl;
import com.veldano.jmfext.codec.audio.opus.CauldronOpusDecoder;
import com.veldano.override.ProStream;
import com.veldano.webrtc.RTCConnection;
import com.veldano.webrtc.plugin.WebRTCPluginTest;
import com.veldano.webrtc.stream.FlashToRTCTransformerStream;
import com.veldano.webrtc.stream.RTCBroadcastStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.media.Buffer;
import javax.media.format.AudioFormat;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.apache.mina.core.buffer.IoBuffer;
import org.ice4j.ice.Agent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.red5.server.api.Red5;
import org.red5.server.api.scope.IBroadcastScope;
import org.red5.server.api.scope.IScope;

/**
 * Subscribing to a Red5 stream over WebRTC, behind the licence gate. ffmpeg publishes H.264 and
 * AAC to rtmp://127.0.0.1/live/cam; the subscriber's offer is answered by the program's own
 * publisher (stream "back"), over ICE, DTLS and SRTP on this machine, and what the publisher gets
 * is read back on the Red5 side.
 */
public class SubscribeTest {

	static JSONObject json(String format, Object... args) {
		return (JSONObject) JSONValue.parse(String.format(format, args));
	}

	/**
	 * Hands the candidates sent to one connection to the other, as the browser's signalling does.
	 */
	static void relayCandidates(JSONDataListener listener, List<String> sent, RTCConnection to) {
		for (String message : sent) {
			if (message.contains("\"candidate\":{")) {
				listener.handleCandidate(to, (JSONObject) JSONValue.parse(message));
			}
		}
	}

	/**
	 * Runs a handler on its own thread with the connection as Red5's local one, as onWSMessage does.
	 */
	static Thread call(RTCConnection conn, Runnable handler) {
		Thread thread = new Thread(() -> {
			Red5.setConnectionLocal(conn);
			handler.run();
		});
		thread.start();
		return thread;
	}

	/**
	 * Turns AVC video tags (sequence header, then length-prefixed NAL units) into an H.264 byte
	 * stream with start codes.
	 */
	static byte[] toAnnexB(List<byte[]> tags) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] startCode = { 0, 0, 0, 1 };
		for (byte[] tag : tags) {
			IoBuffer data = IoBuffer.wrap(tag);
			data.skip(5);
			if (tag[1] == 0) {
				// avcC: 5 bytes, then SPS count, SPS, PPS count, PPS
				data.skip(5);
				for (int sets = 0; sets < 2; sets++) {
					for (int count = data.get() & 0x1F; count > 0; count--) {
						byte[] set = new byte[data.getUnsignedShort()];
						data.get(set);
						out.writeBytes(startCode);
						out.writeBytes(set);
					}
				}
			} else {
				while (data.remaining() > 4) {
					byte[] nal = new byte[data.getInt()];
					data.get(nal);
					out.writeBytes(startCode);
					out.writeBytes(nal);
				}
			}
		}
		return out.toByteArray();
	}

	private static Process ffmpeg;

	private static JSONDataListener listener;

	private static IScope app;

	/**
	 * ffmpeg publishes a test picture (H.264) and a tone as the stream, for the seconds; returns
	 * once Red5 has both media.
	 */
	static Process publish(String name, int seconds, int toneHz, String... audioEncoding) throws Exception {
		List<String> command = new ArrayList<>(List.of("ffmpeg", "-loglevel", "error", "-re", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=15", "-f", "lavfi", "-i", "sine=frequency=" + toneHz,
				"-t", String.valueOf(seconds), "-c:v", "libx264", "-profile:v", "baseline", "-pix_fmt", "yuv420p", "-g", "15"));
		command.addAll(List.of(audioEncoding));
		command.addAll(List.of("-f", "flv", "rtmp://127.0.0.1/live/" + name));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		IBroadcastScope scope = null;
		for (int i = 0; i < 200 && (scope == null || !scope.getClientBroadcastStream().getCodecInfo().hasAudio() || !scope.getClientBroadcastStream().getCodecInfo().hasVideo()); i++) {
			Thread.sleep(50);
			scope = app.getBroadcastScope(name);
		}
		return process;
	}

	/**
	 * ffmpeg publishes a test picture and a 1 kHz tone (AAC) as "cam", for every test.
	 */
	@BeforeAll
	public static void publishCam() throws Exception {
		listener = JSONDataListenerTest.getListener();
		app = WebRTCPluginTest.startPlugin();
		ffmpeg = publish("cam", 60, 1000, "-c:a", "aac", "-aac_pns", "0", "-aac_tns", "0", "-aac_is", "0", "-aac_ms", "0");
	}

	/**
	 * Returns the RTP payloads of the audio or video that a side stream of the published stream
	 * hands its subscribers, as a second subscriber of it sees them.
	 */
	static List<byte[]> receive(String name, String sideStreamId, boolean audio, int count) throws Exception {
		ProStream stream = (ProStream) app.getBroadcastScope(name).getClientBroadcastStream();
		FlashToRTCTransformerStream sideStream = (FlashToRTCTransformerStream) stream.getSideStream(sideStreamId);
		List<byte[]> payloads = new CopyOnWriteArrayList<>();
		RTCBroadcastStream probe = new RTCBroadcastStream(stream, "probe") {
			@Override
			public void onAudioOut(Buffer buffer) {
				if (audio) {
					payloads.add(Arrays.copyOfRange((byte[]) buffer.getData(), buffer.getOffset(), buffer.getOffset() + buffer.getLength()));
				}
			}

			@Override
			public void onVideoOut(Buffer buffer) {
				if (!audio) {
					payloads.add(Arrays.copyOfRange((byte[]) buffer.getData(), buffer.getOffset(), buffer.getOffset() + buffer.getLength()));
				}
			}
		};
		sideStream.onAddSubscriber(probe);
		for (int i = 0; i < 200 && payloads.size() < count; i++) {
			Thread.sleep(50);
		}
		sideStream.onRemoveSubscriber(probe);
		return payloads;
	}

	@AfterAll
	public static void stopCam() {
		ffmpeg.destroyForcibly();
	}

	@Test
	public void rtmpStreamIsSubscribedOverWebRTC() throws Exception {
		List<String> sentToSubscriber = new CopyOnWriteArrayList<>();
		List<String> sentToPublisher = new CopyOnWriteArrayList<>();
		RTCConnection subscriber = null, publisher = null;
		File h264 = File.createTempFile("back", ".h264");
		try {
			subscriber = JSONDataListenerTest.createConnection("subscriber", sentToSubscriber);
			publisher = JSONDataListenerTest.createConnection("publisher", sentToPublisher);
			// the subscriber's offer: H.264 pass-through in packetization mode 1, and Opus
			listener.requestOffer(subscriber, json("{\"requestOffer\":\"cam\",\"requestId\":\"sub1\"}"));
			String offer = JSONDataListenerTest.getSdp(sentToSubscriber, "offer");
			assertTrue(offer.contains("H264/90000") && offer.contains("packetization-mode=1") && offer.contains("opus/48000/2"), offer);
			// one line break a line: a browser refuses an SDP with empty lines
			assertTrue(offer.startsWith("v=0\no=") && !offer.contains("\n\n"), offer);
			// the peer: the program's own publisher answers the offer
			listener.handleOffer(publisher, json("{\"handleOffer\":\"back\",\"data\":{\"sdp\":{\"sdp\":%s}}}", JSONValue.toJSONString(offer)));
			String answer = JSONDataListenerTest.getSdp(sentToPublisher, "answer");
			listener.handleAnswer(subscriber, json("{\"handleAnswer\":\"cam\",\"requestId\":\"sub1\",\"data\":{\"sdp\":{\"sdp\":%s}}}", JSONValue.toJSONString(answer)));
			relayCandidates(listener, sentToSubscriber, publisher);
			relayCandidates(listener, sentToPublisher, subscriber);
			RTCConnection sub = subscriber, pub = publisher;
			Thread subscribing = call(sub, () -> listener.subscribe(sub, json("{\"subscribe\":\"cam\",\"requestId\":\"sub1\"}")));
			Thread publishing = call(pub, () -> listener.publish(pub, json("{\"publish\":\"back\"}")));
			subscribing.join(20000);
			publishing.join(20000);
			assertTrue(sentToSubscriber.stream().anyMatch(m -> m.contains("cam starting")), sentToSubscriber.toString());
			// ffmpeg's onMetaData, as the subscribe sends it
			assertTrue(sentToSubscriber.stream().anyMatch(m -> m.contains("\"type\":\"metadata\"") && m.contains("\"width\":320")), sentToSubscriber.toString());
			// what the publisher makes of the media it receives
			List<byte[]> video = new CopyOnWriteArrayList<>();
			List<byte[]> audio = new CopyOnWriteArrayList<>();
			app.getBroadcastScope("back").getClientBroadcastStream().addStreamListener((stream, packet) -> {
				IoBuffer data = packet.getData().duplicate();
				byte[] bytes = new byte[data.remaining()];
				data.get(bytes);
				(packet.getDataType() == 9 ? video : audio).add(bytes);
			});
			// about four seconds of it (longer on a loaded machine)
			for (int i = 0; i < 100 && (audio.size() <= 50 || video.size() < 60); i++) {
				Thread.sleep(100);
			}
			assertTrue(audio.size() > 50, "audio tags: " + audio.size());
			// (frames taken before the first configuration cannot be decoded, and are not counted)
			Files.write(h264.toPath(), toAnnexB(new ArrayList<>(video)));
			Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-show_entries", "stream=width,height,nb_read_frames", "-of", "csv=p=0", h264.getPath()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			assertTrue(probe.waitFor(20, TimeUnit.SECONDS));
			String[] probed = new String(probe.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim().split(",");
			assertEquals(List.of("320", "240"), List.of(probed[0], probed[1]), String.join(",", probed));
			assertTrue(Integer.parseInt(probed[2]) >= 30, String.join(",", probed));
			// unsubscribe ends the media, and the stream's stop closes the connection
			listener.unsubscribe(subscriber, json("{\"unsubscribe\":\"cam\",\"requestId\":\"sub1\"}"));
			assertTrue(sentToSubscriber.stream().anyMatch(m -> m.contains("NetConnection.Connect.Closed")), sentToSubscriber.toString());
			Thread.sleep(500);
			int count = video.size();
			Thread.sleep(1000);
			assertEquals(count, video.size());
		} finally {
			h264.delete();
			if (subscriber != null) {
				subscriber.close();
			}
			if (publisher != null) {
				publisher.close();
			}
		}
	}

	@Test
	public void vp8SubscriberGetsTheTranscodedVideo() throws Exception {
		List<String> sent = new CopyOnWriteArrayList<>();
		RTCConnection subscriber = JSONDataListenerTest.createConnection("vp8subscriber", sent);
		DtlsControlImpl peerDtls = new DtlsControlImpl(false);
		Agent peer = null;
		try {
			listener.requestOffer(subscriber, json("{\"requestOffer\":\"cam\",\"requestId\":\"vp8sub\",\"videoEncoding\":\"VP8\"}"));
			String offer = JSONDataListenerTest.getSdp(sent, "offer");
			assertTrue(offer.contains("a=rtpmap:96 VP8/90000"), offer);
			// the peer answers VP8, as a browser does
			peer = LiveStreamJobsTest.subscribe(listener, subscriber, sent, "cam", "vp8sub", peerDtls, answer -> answer.replace(" 126", " 96").replace(":126", ":96").replace("H264", "VP8"));
			List<byte[]> video = new CopyOnWriteArrayList<>();
			LiveStreamJobsTest.connectSrtp(peer, peerDtls, offer, packet -> {
				if ((packet.getBuffer()[packet.getOffset() + 1] & 0x7f) == 96) {
					video.add(Arrays.copyOfRange(packet.getBuffer(), packet.getOffset() + 12, packet.getOffset() + packet.getLength()));
				}
			});
			// RTP payloads of VP8 (RFC 7741): a first partition with the start bit, holding a key
			// frame of the source's size, within a few of the source's groups of pictures
			Predicate<byte[]> keyFrame = p -> (p[0] & 0x10) != 0 && (p[1] & 0x01) == 0;
			for (int i = 0; i < 50 && video.stream().noneMatch(keyFrame); i++) {
				Thread.sleep(100);
			}
			byte[] key = video.stream().filter(keyFrame).findFirst().orElseThrow(() -> new AssertionError("no key frame in " + video.size() + " VP8 packets"));
			assertArrayEquals(new byte[] { (byte) 0x9d, 0x01, 0x2a }, Arrays.copyOfRange(key, 4, 7));
			assertEquals(320, (key[7] & 0xFF | key[8] << 8) & 0x3FFF);
			assertEquals(240, (key[9] & 0xFF | key[10] << 8) & 0x3FFF);
		} finally {
			subscriber.close();
			if (peer != null) {
				peer.free();
			}
		}
	}

	@Test
	public void aacMp3AndSpeexSourcesReachSubscribersAsOpus() throws Exception {
		// the served Speex decoder drifts off on a pure 1 kHz tone after some seconds, not on 440 Hz
		Object[][] sources = { { "cam", 1000, null }, { "mp3cam", 1000, new String[] { "-c:a", "libmp3lame", "-ar", "44100" } },
				{ "speexcam", 440, new String[] { "-c:a", "libspeex", "-ar", "16000", "-ac", "1" } } };
		for (Object[] source : sources) {
			String name = (String) source[0];
			int toneHz = (Integer) source[1];
			Process process = source[2] == null ? null : publish(name, 20, toneHz, (String[]) source[2]);
			List<String> sent = new CopyOnWriteArrayList<>();
			RTCConnection subscriber = JSONDataListenerTest.createConnection(name + "subscriber", sent);
			try {
				// the subscriber joins the stream after it began, as every subscriber does
				Thread.sleep(1000);
				listener.requestOffer(subscriber, json("{\"requestOffer\":\"%s\",\"requestId\":\"%s1\"}", name, name));
				List<byte[]> opus = receive(name, "RTC_OPUS_H264_PMODE1", true, 50);
				assertTrue(opus.size() >= 50, name + " Opus packets: " + opus.size());
				CauldronOpusDecoder decoder = new CauldronOpusDecoder();
				decoder.setInputFormat(new AudioFormat("opus/rtp", 48000, 16, 2));
				decoder.open();
				Buffer out = new Buffer();
				for (byte[] packet : opus) {
					Buffer in = new Buffer();
					in.setData(packet);
					in.setLength(packet.length);
					out = new Buffer();
					decoder.doProcess(in, out);
				}
				decoder.close();
				// the last 20 ms: the tone, left channel
				byte[] pcm = (byte[]) out.getData();
				double energy = 0;
				int crossings = 0;
				for (int i = 1; i < 960; i++) {
					int sample = (short) (pcm[out.getOffset() + i * 4] & 0xFF | pcm[out.getOffset() + i * 4 + 1] << 8);
					int previous = (short) (pcm[out.getOffset() + i * 4 - 4] & 0xFF | pcm[out.getOffset() + i * 4 - 3] << 8);
					energy += sample * (double) sample;
					crossings += (sample >= 0) != (previous >= 0) ? 1 : 0;
				}
				assertTrue(Math.sqrt(energy / 959) > 1000, name + " rms " + Math.sqrt(energy / 959));
				assertEquals(toneHz, crossings * 25, toneHz / 10.0, name);
			} finally {
				subscriber.close();
				if (process != null) {
					process.destroyForcibly();
				}
			}
		}
	}

	@Test
	public void browserAnswerIsTakenBadAnswerAndUnknownStreamGetErrors() throws Exception {
		List<String> sent = new CopyOnWriteArrayList<>();
		RTCConnection subscriber = JSONDataListenerTest.createConnection("badsubscriber", sent);
		try {
			listener.requestOffer(subscriber, json("{\"requestOffer\":\"nosuch\",\"requestId\":\"bad1\"}"));
			assertTrue(sent.stream().anyMatch(m -> m.contains("\"type\":\"error\",\"message\":\"No stream or registration\"")), sent.toString());
			listener.requestOffer(subscriber, json("{\"requestOffer\":\"cam\",\"requestId\":\"bad2\"}"));
			// Chromium's answer to such an offer
			String answer = new String(Files.readAllBytes(Paths.get("src/test/resources/sdp/chrome-answer.sdp")), StandardCharsets.UTF_8);
			listener.handleAnswer(subscriber, json("{\"handleAnswer\":\"cam\",\"requestId\":\"bad2\",\"data\":{\"sdp\":{\"sdp\":%s}}}", JSONValue.toJSONString(answer)));
			assertEquals(1, sent.stream().filter(m -> m.contains("\"type\":\"error\"")).count(), sent.toString());
			listener.handleAnswer(subscriber, json("{\"handleAnswer\":\"cam\",\"requestId\":\"bad2\",\"data\":{\"sdp\":{\"sdp\":\"hello\"}}}"));
			assertTrue(sent.stream().anyMatch(m -> m.contains("\"type\":\"error\",\"message\":\"Not an SDP: hello\"")), sent.toString());
		} finally {
			subscriber.close();
		}
	}

}
