package com.veldano.io.rtp;

import static com.veldano.io.rtp.RTPConnectorInputStream.logger;

import com.veldano.io.rtp.transform.PacketTransformer;
import com.veldano.io.rtp.transform.dtls.DtlsPacketTransformer;
import com.veldano.io.rtp.transform.srtp.SrtpControl;

import java.util.LinkedList;

import org.ice4j.stack.RawMessage;
import org.jitsi.service.neomedia.RawPacket;
import org.red5.server.api.IConnection;

/**
 * The RTP receive thread.
 *
 */
class RTPReceiveThread extends Thread {

    /**
     * The list of pending messages drained from the queue.
     */
    LinkedList<RawMessage> messages = new LinkedList<>();

    /**
     * Transformer in use.
     */
    final PacketTransformer transformer;

    /**
     * The input stream handling inbound packets.
     */
    final RTPConnectorInputStream inputStream;

    /**
     * Created by RTPConnectorInputStream.addTransformer. run() casts the transformer to
     * DtlsPacketTransformer.
     */
    RTPReceiveThread(RTPConnectorInputStream input, PacketTransformer transformer) {
        // save reference to input stream
        this.inputStream = input;
        // save reference to transformer
        this.transformer = transformer;
    }

    /** {@inheritDoc} */
    @Override
    public void run() {
        // Idle sleep between empty polls: 150 ms for subscribers, 100 ms for every other duty.
        long pause;
        // get the RTCConnection's duty to determine push vs watch
        if (IConnection.Duty.SUBSCRIBER.equals(inputStream.rtcConnection.getDuty())) {
            logger.debug("Subscriber detected");
            pause = 150L;
        } else {
            logger.debug("Publisher assumed");
            pause = 100L;
        }
        int marker = 0;
        // continue looping while not closed and still connected
        while (!inputStream.closed && !inputStream.socket.getUDPSocket().isClosed() && inputStream.rtcConnection.isConnected()) {
            // read waiting messages
            if (inputStream.incomingMessageQueue.drainTo(messages) > 0) {
                // drainTo appends to messages, which is cleared after each batch so nothing is
                // handled twice.
                for (RawMessage message : messages) {
                    byte[] data = message.getBytes();
                    int len = data.length;
                    // calculate the length
                    inputStream.receivedBytes += Math.max(len, 0);
                    if (logger.isTraceEnabled()) {
                        logger.trace("Bytes received: {} total: {}", len, inputStream.receivedBytes);
                    }
                    // With no processor, messages are counted but dropped. The first byte routes
                    // each message: 128 to 191 is RTP or RTCP, 20 to 63 is DTLS, and anything else
                    // is only logged.
                    if (inputStream.processor != null) {
                        // get the first byte as an int
                        marker = (0xFF & data[0]);
                        // check to see if we are processing RTP or DTLS
                        if (marker > 127 && marker < 192) {
                            // reverse transform the RTP packet
                            RawPacket pkt = ((DtlsPacketTransformer) transformer).reverseTransform(data, 0, data.length);
                            logger.trace("Incoming packet: {}", pkt);
                            // if the conversion was possible
                            if (pkt != null) {
                                // an RTCP bye of the peer (type 203, also within a compound packet) goes to the connection
                                byte[] b = pkt.getBuffer();
                                for (int o = pkt.getOffset(), end = o + pkt.getLength(); o + 4 <= end && (b[o + 1] & 0xff) >= 192 && (b[o + 1] & 0xff) <= 223; o += 4 + 4 * (((b[o + 2] & 0xff) << 8) | (b[o + 3] & 0xff))) {
                                    if ((b[o + 1] & 0xff) == 203) {
                                        inputStream.rtcConnection.onBye();
                                        break;
                                    }
                                }
                                // Only a packet that reverse-transforms is handed on and refreshes
                                // the receive time.
                                inputStream.processor.packetReceived(pkt);
                                // update rtc connection to prevent idle disconnect
                                inputStream.rtcConnection.updateReceivePacketTime(System.currentTimeMillis());
                            } else {
                                // A null packet is skipped; here the SRTP state is logged.
                                if (logger.isDebugEnabled()) {
                                    // we likely havent completed the SRTP handshake
                                    final SrtpControl control = inputStream.processor.getSrtpControl();
                                    logger.debug("Skipping null packet. DTLS/SRTP started: {} master: {}", control.isStarted(), control.isMaster());
                                }
                            }
                        } else if (marker > 19 && marker < 64) {
                            // dtls
                            logger.trace("Incoming dtls packet");
                            // reverse transform to ensure handshake takes place
                            ((DtlsPacketTransformer) transformer).reverseTransform(data, 0, data.length);
                        } else {
                            logger.warn("Unsupported content marker: {}", marker);
                        }
                    }
                }
                // clear the list
                messages.clear();
                // pause while data arrives in the buffer
                try {
                    // Short pause after a batch. An interrupt here is only printed; the loop then
                    // ends on the closed check instead.
                    Thread.sleep(5L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                logger.trace("No messages received, sleeping for a moment");
                // pause for arriving messages
                try {
                    // An interrupt during this idle sleep ends the loop at once.
                    Thread.sleep(pause);
                } catch (InterruptedException e) {
                    if (logger.isDebugEnabled()) {
                        logger.warn("Interrupted", e);
                    }
                    break;
                }
            }
        }
        logger.debug("Exit");
    }

}
