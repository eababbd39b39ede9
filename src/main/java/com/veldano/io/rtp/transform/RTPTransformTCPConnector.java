package com.veldano.io.rtp.transform;

import com.veldano.io.StreamConnector;
import com.veldano.io.rtp.AbstractRTPConnector;
import com.veldano.io.rtp.RTPConnectorInputStream;
import com.veldano.io.rtp.RTPConnectorOutputStream;
import com.veldano.io.rtp.RTPConnectorTCPOutputStream;
import com.veldano.jmfext.procesor.IProRTPInputProcessor;
import com.veldano.webrtc.RTCConnection;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements <tt>RTPConnector</tt> over TCP which supports
 * RTP/RTCP transformations using an <tt>TransformEngine</tt>.
 *
 */
public class RTPTransformTCPConnector extends AbstractRTPConnector {

    /**
     * The <tt>Logger</tt> used by the <tt>RTPTransformTCPConnector</tt> class
     * and its instances to print debug information.
     */
    private static final Logger logger = LoggerFactory.getLogger(RTPTransformTCPConnector.class);

    /**
     * The <tt>TransformEngine</tt> which transforms the RTP and RTCP
     * traffic.
     */
    private TransformEngine transformEngine;

    /**
     * Initializes new <tt>RTPTransformTCPConnector</tt> with given
     * <tt>StreamConnector</tt>.
     *
     * @param connector the connector to create this class and it's RTP/RTCP packets
     * @param processor rtp packet processor
     * @param conn the RTC connection handling this class
     */
    public RTPTransformTCPConnector(StreamConnector connector, IProRTPInputProcessor processor, RTCConnection conn) {
        super(connector, processor, conn);
    }

    /**
     * Creates <tt>RTPConnectorInputStream</tt> with current
     * <tt>PacketTransformer</tt>.
     */
    @Override
    protected RTPConnectorInputStream createInputStream() throws IOException {
        // The stream reads the connector's incoming message queue, which must be a
        // LinkedTransferQueue.
        RTPConnectorInputStream inputStream = new RTPConnectorInputStream(connector, processor);
        // set the rtc connection
        inputStream.setRTCConnection(rtcConnection);
        // get the transformer
        PacketTransformer transformer = processor.getSrtpControl().getTransformEngine().getRTPTransformer();
        // Starts the receive thread, which casts this transformer to DtlsPacketTransformer. Both
        // directions use the RTP transformer from the SRTP control's engine, not the engine held
        // by setEngine.
        inputStream.addTransformer(transformer);
        return inputStream;
    }

    /**
     * Creates <tt>RTPConnectorOutputStream</tt> with current
     * <tt>PacketTransformer</tt>.
     */
    @Override
    protected RTPConnectorOutputStream createOutputStream() throws IOException {
        RTPConnectorOutputStream outputStream = new RTPConnectorTCPOutputStream(connector);
        // get the transformer
        PacketTransformer transformer = processor.getSrtpControl().getTransformEngine().getRTPTransformer();
        // write() casts this transformer to DtlsPacketTransformer.
        outputStream.addTransformer(transformer);
        // set the rtc connection
        outputStream.setRTCConnection(rtcConnection);
        return outputStream;
    }

    /**
     * Gets the <tt>TransformEngine</tt> associated with this
     * <tt>RTPTransformTCPConnector</tt>.
     *
     * @return the <tt>TransformEngine</tt> associated with this
     * <tt>RTPTransformTCPConnector</tt>
     */
    public TransformEngine getEngine() {
        // Null until setEngine is called; the streams created here never read it.
        return transformEngine;
    }

    /**
     * Sets the <tt>TransformEngine</tt> associated with this
     * <tt>RTPTransformTCPConnector</tt>.
     *
     * @param transformEngine the <tt>TransformEngine</tt> to use by this
     * <tt>RTPTransformTCPConnector</tt>
     */
    public void setEngine(TransformEngine transformEngine) {
        logger.debug("setEngine: {}", transformEngine);
        // Compared by identity, so an equal but distinct engine still replaces the current one.
        if (this.transformEngine != transformEngine) {
            this.transformEngine = transformEngine;
        }
    }
}
