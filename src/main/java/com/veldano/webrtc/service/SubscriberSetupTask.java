package com.veldano.webrtc.service;

import com.veldano.media.rtp.RTPCodecEnum;
import com.veldano.webrtc.RTCConnection;
import com.veldano.webrtc.stream.RTCBroadcastStream;

/**
 * Performs the subscriber session setup.
 */
class SubscriberSetupTask implements Runnable {

    final RTCSessionService service;

    final String requestId;

    final RTCBroadcastStream stream;

    final Object[] options;

    final RTCConnection conn;

    SubscriberSetupTask(RTCSessionService service, String requestId, RTCBroadcastStream stream, Object[] options,
            RTCConnection conn) {
        this.service = service;
        this.requestId = requestId;
        this.stream = stream;
        this.options = options;
        this.conn = conn;
    }

    /** {@inheritDoc} */
    @Override
    public void run() {
        // set thread name
        final String curThreadName = Thread.currentThread().getName();
        // The thread name carries the request id while setup runs and is put back afterwards for
        // the pooled thread.
        Thread.currentThread().setName(String.format("SubscriberSetup@%s", requestId));
        // options: [bundle, audio codec, video codec]
        // set bundle usage
        stream.useBundle((Boolean) options[0]);
        // set preferred output codecs
        stream.setPreferredAudioCodec(service.rtcOutAudioCodec);
        stream.setPreferredVideoCodec(service.rtcOutVideoCodec);
        // set the selected codecs contained in "options"
        stream.setSelectedAudioCodec((RTPCodecEnum) options[1]);
        // options must hold at least three entries in order: Boolean, RTPCodecEnum, RTPCodecEnum.
        // Otherwise the indexing or casts throw and the session is never started.
        stream.setSelectedVideoCodec((RTPCodecEnum) options[2]);
        // All stream settings are applied before the session starts, so start must stay last. conn
        // must already carry the session.
        stream.setPacketizationMode(service.packetizationMode);
        // start the session
        conn.getSession().start(conn.getUserAgentEnum());
        //restore thread name
        Thread.currentThread().setName(curThreadName);
    }
}
