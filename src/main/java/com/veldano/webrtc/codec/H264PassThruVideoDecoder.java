/*
 * Turns FLV-style H.264 video tags into a stream of MediaSample objects, one per NAL unit or
 * fragment, ready for RTP packetization, without decoding any pictures. addData is the entry
 * point. It first runs decode on critical samples to fill the shared videoInfo with SPS, PPS,
 * profile and NAL length size. It then either splits a sequence header into an SPS sample and a
 * PPS sample, or walks length-prefixed NAL units, dropping SEI units and cutting units longer than
 * AdjustedMTUSize into FU-A fragments. The SPS and PPS samples are kept in fields so they can be
 * re-emitted ahead of a later IDR unit, and lastNalType and frameIndex carry state from one call
 * to the next, so tags of one stream must arrive in order.
 */
package com.veldano.webrtc.codec;

import org.jitsi.utils.MediaType;
import com.veldano.server.stream.VeldaNoIO;
import com.veldano.webrtc.model.MediaSample;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.media.Buffer;

import org.apache.mina.core.buffer.IoBuffer;
import org.jcodec.codecs.h264.mp4.AvcCBox;
import org.slf4j.LoggerFactory;

public class H264PassThruVideoDecoder extends RTMPVideoCodec {

    /**
     * Largest NAL unit, header byte included, that is sent whole; longer units are fragmented so
     * that every fragment payload is at most AdjustedMTUSize + 1 bytes. Because it is static and
     * public, a change here applies to every instance at once.
     */
    public static int AdjustedMTUSize = 1000;

    private boolean configured;

    /**
     * Type of the last NAL unit emitted, set to 8 after a sequence header; an IDR unit re-inserts
     * the stored SPS and PPS only when this is neither 5 nor 8.
     */
    private int lastNalType;

    /**
     * Last SPS received, built as a key sample and copied ahead of an IDR unit when needed.
     */
    private MediaSample keySample;

    /**
     * Last PPS received; it is set together with keySample, so a non-null keySample implies this
     * is non-null too.
     */
    private MediaSample deltaSample;

    /**
     * Sequence number of each emitted sample; it is pre-incremented, so starting at -1 makes the
     * first sample 0.
     */
    private long frameIndex;

    public H264PassThruVideoDecoder() {
        log = LoggerFactory.getLogger(H264PassThruVideoDecoder.class);
        configured = true;
        frameIndex = -1;
    }

    /**
     * Decode the codec configuration data.
     * 
     * @param mediaSample
     */
    @SuppressWarnings("unchecked")
    @Override
    public void decode(MediaSample mediaSample) {
        // Returns without touching the sample when it has no buffer; the cast requires the buffer
        // to be a byte array.
        byte[] data = (byte[]) mediaSample.getBuffer();
        if (data == null) {
            return;
        }
        // An upper nibble of 1 in the first tag byte marks a key frame.
        if ((data[0] & 0xF0) == 0x10) {
            mediaSample.setFlags(Buffer.FLAG_KEY_FRAME);
        }

        // Drops the first five bytes (the two tag bytes and three composition-time bytes); bb is a
        // copy for manual indexing, while buf is kept for AvcCBox.
        ByteBuffer buf = ByteBuffer.wrap(Arrays.copyOfRange(data, 5, data.length));
        byte[] bb = new byte[buf.remaining()];
        buf.get(bb);
        // get moved buf to its end, so the rewind is needed for parse to start at the first avcC
        // byte.
        buf.rewind();
        String profile = null;

        log.debug("Decode - crit: {} video: {} key: {}", mediaSample.isCritical(), mediaSample.isVideo(), mediaSample.isKeyframe());

        if (mediaSample.isCritical()) {
            // SPS
            int index = 6;
            byte[] decoderConfiguration;
            int configurationLength;
            // Reads a two-byte big-endian length from bb[6] and bb[7] and copies that many bytes
            // from bb[8]; for example 0x00 0x19 gives 25 bytes.
            configurationLength = ((bb[index++] & 0xFF) << 8 | (bb[index++] & 0xFF));
            decoderConfiguration = new byte[configurationLength];
            for (int i = 0; i < configurationLength; i++) {
                decoderConfiguration[i] = bb[index++];
            }

            // Builds six lowercase hex digits from bytes 1 to 3, one nibble per digit, so 0x42,
            // 0x00, 0x1F yields 42001f; splitting by nibble keeps the leading zeros that
            // formatting a whole byte would drop.
            profile = String.format("%s%s%s%s%s%s", Integer.toString((decoderConfiguration[1] >> 4) & 0x0F, 16), Integer.toString((decoderConfiguration[1] & 0x0F), 16), Integer.toString((decoderConfiguration[2] >> 4) & 0x0F, 16), Integer.toString((decoderConfiguration[2] & 0x0F), 16), Integer.toString((decoderConfiguration[3] >> 4) & 0x0F, 16), Integer.toString((decoderConfiguration[3] & 0x0F), 16));

            log.debug("Profile: {}", profile);

            avcCBox = AvcCBox.createEmpty();
            avcCBox.parse(buf);
            List<ByteBuffer> listSPS = avcCBox.getSpsList();
            // get(0) throws when a list is empty, which happens before videoInfo is updated;
            // addData swallows that exception.
            log.debug("SPS {}", listSPS.get(0).toString());
            List<ByteBuffer> listPPS = avcCBox.getPpsList();
            log.debug("PPS {}", listPPS.get(0).toString());
            videoInfo.setSps(listSPS);
            videoInfo.setPps(listPPS);
            videoInfo.setProfile(profile);
            videoInfo.setNalLength(avcCBox.getNalLengthSize());

            configured = true;

        }
        buf.clear();
        buf = null;

        // videoInfo is attached even when the sample is not critical.
        mediaSample.setInfo(videoInfo);
    }

    /**
     * Starts true in the constructor and is set again by decode, so it reads false only after
     * close.
     */
    public boolean isConfigured() {
        return configured;
    }

    /**
     * Add bytes to the decoder and split them into outbound NAL unit samples,
     * fragmenting units larger than the MTU.
     * 
     * @param mediaSample
     * @return a list of media samples
     */
    public List<MediaSample> addData(MediaSample mediaSample, boolean frameEnded) {

        // Critical samples refresh videoInfo first; any decode failure is ignored, and
        // packetization goes on with the previous info.
        if (mediaSample.isCritical()) {
            try {
                decode(mediaSample);
            } catch (Exception e) {
            }
        }
        mediaSample.setInfo(videoInfo);

        List<MediaSample> outbounds = new ArrayList<>();

        try {
            IoBuffer ioBuffer = IoBuffer.wrap(mediaSample.bufferAsBytes());

            // The first tag byte holds the frame type in its upper nibble, and the second is the
            // packet type, 0 for a sequence header and 1 for NAL units; any other combination
            // yields an empty list.
            int keyAndCodec = ioBuffer.get();

            int packetType = ioBuffer.get();

            // is level 2 codec config bytes?
            if ((keyAndCodec & 0xF0) == 0x10 && packetType == 0) {

                // Skips nine bytes, the three composition-time bytes and the six fixed avcC bytes
                // up to the SPS count, leaving the position on the SPS length.
                ioBuffer.get();//ver
                ioBuffer.get();
                ioBuffer.get();
                ioBuffer.get();
                ioBuffer.get();
                ioBuffer.get();
                ioBuffer.get();
                ioBuffer.get();
                ioBuffer.get(); //video header

                // Only the first SPS and the first PPS are read; the byte skipped between them is
                // the PPS count.
                int spsSize = ((ioBuffer.get() & 0xFF) << 8 | (ioBuffer.get() & 0xFF));
                byte[] sps = new byte[spsSize];
                ioBuffer.get(sps, 0, spsSize);
                ioBuffer.get();
                int ppsSize = ((ioBuffer.get() & 0xFF) << 8 | (ioBuffer.get() & 0xFF));
                byte[] pps = new byte[ppsSize];
                ioBuffer.get(pps, 0, ppsSize);

                // The SPS goes out as a key sample and the PPS as a non-key sample, and both are
                // kept for re-insertion before later IDR units.
                keySample = MediaSample.build(mediaSample.getStartTime(), sps, MediaType.VIDEO, true, ++frameIndex);
                keySample.setFlags(mediaSample.getFlags());
                keySample.setInfo(videoInfo);
                keySample.setKey();
                outbounds.add(keySample);
                
                deltaSample = MediaSample.build(mediaSample.getStartTime(), pps, MediaType.VIDEO, false, ++frameIndex);
                deltaSample.setFlags(mediaSample.getFlags());
                deltaSample.setInfo(videoInfo);
                outbounds.add(deltaSample);
                // 8 is the PPS type, so the IDR that normally follows a sequence header does not
                // trigger another copy.
                lastNalType = 0x08;
                
                return outbounds;
            } else if (packetType == 1) {
                // skip the three composition time bytes
                ioBuffer.get();
                ioBuffer.get();
                ioBuffer.get();

                // Each unit is a four-byte big-endian length followed by that many bytes, header
                // byte included.
                while (ioBuffer.hasRemaining() && ioBuffer.remaining() >= 4) {
                    int frameSize = (((ioBuffer.get() & 0xFF) << 8 | (ioBuffer.get() & 0xFF)) << 8 | (ioBuffer.get() & 0xFF)) << 8 | (ioBuffer.get() & 0xFF);

                    // A truncated unit stops parsing, but the samples already built for earlier
                    // units are still returned.
                    if (frameSize > ioBuffer.remaining()) {
                        log.error("Bad h264 frame...frameSize {} available: {}", frameSize, ioBuffer.remaining());
                        return outbounds;
                    }

                    int nalStart = ioBuffer.position();

                    int nal = ioBuffer.get() & 0x1F;

                    // An IDR unit (type 5) that does not directly follow another IDR or a PPS gets
                    // fresh copies of the stored SPS and PPS placed in front of it; nothing is
                    // added if no sequence header has arrived yet.
                    if (nal == 5 && lastNalType != 5 && lastNalType != 8) {
                        if(keySample != null) {
                            MediaSample keyGen = MediaSample.build(mediaSample.getStartTime(), keySample.bufferAsBytes(), MediaType.VIDEO, true, ++frameIndex);
                            keyGen.setKey();
                            outbounds.add(keyGen);
                    
                            MediaSample dGen = MediaSample.build(mediaSample.getStartTime(), deltaSample.bufferAsBytes(), MediaType.VIDEO, false, ++frameIndex);
                            outbounds.add(dGen);
                        }
                    }

                    // SEI units (type 6) are skipped by jumping past them, and lastNalType is left
                    // unchanged.
                    if (nal == 6) {
                        ioBuffer.position(nalStart + frameSize);
                        continue;
                    }

                    // Moves back onto the header byte so it is copied into nalData.
                    ioBuffer.position(nalStart);
                    
                    lastNalType = nal;

                    byte[] nalData = new byte[frameSize];
                    for (int i = 0; i < nalData.length; i++) {
                        nalData[i] = ioBuffer.get();
                    }

                    // True only for the last unit in this tag; together with frameEnded it decides
                    // the RTP marker.
                    boolean isLast = !ioBuffer.hasRemaining();

                    if (nalData.length > AdjustedMTUSize) {

                        // The FU-A indicator keeps the NRI bits of the original header and sets
                        // type 28; the original header byte itself is not sent, because its type
                        // travels in each FU header.
                        byte fu_indicator = (byte) (((nalData[0] >> 5) & 0x3) << 5 | 28);

                        int S = 0x01, E = 0b00, R = 0b00, Type = nal;

                        // The start bit is set on the first fragment only, and E is set only on
                        // the last one.
                        byte fu_header = (byte) ((S & 0x1) << 7 | (E & 0x1) << 6 | (R & 0x1) << 5 | Type);

                        byte[] firstPayload = new byte[AdjustedMTUSize + 1];
                        firstPayload[0] = fu_indicator;
                        firstPayload[1] = fu_header;

                        // The first fragment carries nalData[1] to nalData[AdjustedMTUSize - 1],
                        // so the next unread index is AdjustedMTUSize.
                        System.arraycopy(nalData, 1, firstPayload, 2, AdjustedMTUSize - 1);

                        MediaSample firstFragment = MediaSample.build(mediaSample.getStartTime(), firstPayload, MediaType.VIDEO, false, ++frameIndex);
                        firstFragment.setFlags(mediaSample.getFlags());

                        if (nal == 5) {
                            firstFragment.setKey();
                        }

                        firstFragment.setInfo(videoInfo);
                        outbounds.add(firstFragment);
                        int offset = AdjustedMTUSize;

                        // With AdjustedMTUSize 1000 and a 2500-byte unit, the first fragment
                        // covers indices 1 to 999, a middle one covers 1000 to 1998 and sets
                        // offset to 1999, and the remaining 501 bytes go into a 503-byte last
                        // fragment with the E bit.
                        while (nalData.length > offset) {

                            // More than AdjustedMTUSize - 1 bytes left means a middle fragment,
                            // with neither S nor E set and never the RTP marker.
                            if (nalData.length - offset > AdjustedMTUSize - 1) {
                                S = 0b00;
                                E = 0b00;
                                R = 0b00;
                                Type = nal;

                                fu_header = (byte) ((S & 0x1) << 7 | (E & 0x1) << 6 | (R & 0x1) << 5 | Type);

                                byte[] payload = new byte[AdjustedMTUSize + 1];
                                payload[0] = fu_indicator;
                                payload[1] = fu_header;

                                System.arraycopy(nalData, offset, payload, 2, AdjustedMTUSize - 1);

                                MediaSample fragment = MediaSample.build(mediaSample.getStartTime(), payload, MediaType.VIDEO, false, ++frameIndex);

                                if (nal == 5) {
                                    fragment.setKey();
                                }

                                fragment.setFlags(mediaSample.getFlags());
                                fragment.setInfo(videoInfo);
                                outbounds.add(fragment);

                                offset = offset + AdjustedMTUSize - 1;
                            } else {

                                S = 0b00;
                                E = 0b01;
                                R = 0b00;
                                Type = nal;

                                byte[] payload = new byte[nalData.length - offset + 2];

                                fu_header = (byte) ((S & 0x1) << 7 | (E & 0x1) << 6 | (R & 0x1) << 5 | Type);

                                payload[0] = fu_indicator;
                                payload[1] = fu_header;
                                System.arraycopy(nalData, offset, payload, 2, nalData.length - offset);

                                MediaSample leftOver = MediaSample.build(mediaSample.getStartTime(), payload, MediaType.VIDEO, false, ++frameIndex);

                                // The RTP marker is added only to the final sample of the tag,
                                // and only when frameEnded is set.
                                if (frameEnded && isLast)
                                    leftOver.setFlags(mediaSample.getFlags() | Buffer.FLAG_RTP_MARKER);
                                else
                                    leftOver.setFlags(mediaSample.getFlags());

                                leftOver.setInfo(videoInfo);

                                if (nal == 5) {
                                    leftOver.setKey();
                                }
                                outbounds.add(leftOver);

                                // Setting offset to the length ends the fragment loop.
                                offset = nalData.length;
                            }

                        }
                    } else {

                        // Units of up to AdjustedMTUSize bytes go out unchanged, header included.
                        MediaSample singleNal = MediaSample.build(mediaSample.getStartTime(), nalData, MediaType.VIDEO, false, ++frameIndex);

                        if (frameEnded && isLast)
                            singleNal.setFlags(mediaSample.getFlags() | Buffer.FLAG_RTP_MARKER);
                        else
                            singleNal.setFlags(mediaSample.getFlags());

                        singleNal.setInfo(videoInfo);

                        if (nal == 5) {
                            singleNal.setKey();
                        }

                        outbounds.add(singleNal);
                    }

                }
                return outbounds;
            }
        } catch (Exception e) {
            // Any exception while parsing, such as reading past the end, is logged, and the
            // samples built so far are returned.
            VeldaNoIO.error("Error with h264 video");
        }
        return outbounds;
    }

    /** {@inheritDoc} */
    @Override
    public void close() {
        // Marks the decoder unconfigured and drops the shared info.
        configured = false;
        videoInfo = null;
    }

}
