/*
 * Decodes H.264 video carried in RTMP-style samples into pictures through a native AVCDecoder.
 * Critical samples hold an AVC configuration record: its SPS and PPS are rebuilt as
 * start-code-prefixed config data and fed to the decoder. The decoder is created on the first such
 * sample and recreated only when isSameConfig finds the config changed. Other samples have their
 * NAL length prefixes turned into start codes, are decoded into picBuffer, and receive a copy of
 * it as their buffer. Picture size changes update videoInfo and call owner.reinit, and close sets
 * a flag that turns later decode calls into a log line.
 */
package com.veldano.webrtc.codec;

import com.veldano.media.transform.codec.AVCDecoder;
import com.veldano.webrtc.model.MediaSample;
import com.veldano.webrtc.util.NumberUtil;

import java.awt.Dimension;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.media.Buffer;

import org.apache.commons.codec.binary.Hex;
import org.apache.mina.core.buffer.IoBuffer;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.common.model.Size;
import org.slf4j.LoggerFactory;

/**
 * AVC codec decoder.
 */
public class AVCifCauldron extends RTMPVideoCodec {

    /**
     * Native decoder; null before the first configuration sample and after close.
     */
    private AVCDecoder decoder;
    private long decoderHandle;

    /**
     * Start-code-prefixed SPS and PPS last sent to the decoder, compared against each new
     * configuration.
     */
    private byte[] configData;
    /**
     * Bytes in each NAL length prefix, taken from the configuration record; only 3 and 4 lead to a
     * decode.
     */
    private int nalLengthSize;

    /**
     * Size of picBuffer; grows when a decode result below -1 reports the size needed.
     */
    private int picSize;
    private byte[] picBuffer;
    private int format;

    /**
     * Set when a new picture size is seen; cleared once owner.reinit has been called from the
     * frame path.
     */
    private boolean sizeChanged;

    /**
     * Lets close run its body only once, even when called from several threads.
     */
    private AtomicBoolean closeGuard = new AtomicBoolean(false);
    
    /**
     * Checked by decode and recreateDecoder, so no decoder is created or used after close.
     */
    private boolean closedFlag;
    
    public AVCifCauldron() {
        log = LoggerFactory.getLogger(this.getClass());
        // the buffer is resized when the decoder reports a larger picture
        picSize = 1;
        // One byte until the decoder asks for more.
        picBuffer = new byte[picSize];
        nalLengthSize = 4;
    }

    private void resetPicBuffer() {
        log.trace("Reset pic size: {}", picSize);
        // Old contents are dropped; the next decode writes into the new array.
        picBuffer = new byte[picSize];
    }

    /** {@inheritDoc} */
    @Override
    public void decode(MediaSample videoSample) {
        byte[] byteBuffer = (byte[]) videoSample.getBuffer();
        if (byteBuffer == null) {
            return;
        }

        // A first byte whose upper four bits equal 1 marks the sample as a key frame, whatever
        // happens below.
        if ((byteBuffer[0] & 0xf0) == 0x10) {
        	videoSample.setFlags(Buffer.FLAG_KEY_FRAME);
        }

        if (!closedFlag) {
            // Create or update decoder.
            int decodeResult = -1;
            if (decoder == null) {//start new
                if (videoSample.isCritical()) {
                    // The first five bytes of the sample precede the configuration record, so
                    // parsing starts after them.
                    ByteBuffer input = ByteBuffer.wrap(Arrays.copyOfRange(byteBuffer, 5, byteBuffer.length));
                    input.get(); // 0x01 : version 1
                    input.get(); // 0x64 : h264 profile
                    input.get(); // 0x0a : h264 compatible
                    input.get(); // 0x1e : h264 level
                    // The low two bits plus one give the prefix size, e.g. 0xFF gives 3 + 1 = 4.
                    nalLengthSize = (input.get() & 0x03);
                    nalLengthSize += 1;
                    input.get(); // 0xe1 : bits(7) + num_of_sps(5)
                    // Two-byte big-endian length, e.g. 0x00 0x19 gives a 25-byte SPS.
                    int spsSize = ((input.get() & 0xFF) << 8) | (input.get() & 0xFF);
                    //create new sps and assign values
                    byte[] sps = new byte[spsSize];
                    input.get(sps);
                    input.get(); // 0x01 : num_of_pps
                    int ppsSize = ((input.get() & 0xFF) << 8) | (input.get() & 0xFF);
                    //create new pps and assign values
                    byte[] pps = new byte[ppsSize];
                    input.get(pps);
                    input.rewind();
                    // Layout is 00 00 00 01, SPS, 00 00 00 01, PPS; a 25-byte SPS and a 4-byte PPS
                    // give 37 bytes, with the PPS starting at index 33.
                    configData = new byte[4 + sps.length + 4 + pps.length];
                    configData[0] = 0;
                    configData[1] = 0;
                    configData[2] = 0;
                    configData[3] = 1; //1 NAL units
                    System.arraycopy(sps, 0, configData, 4, sps.length);
                    configData[sps.length + 4] = 0;
                    configData[sps.length + 5] = 0;
                    configData[sps.length + 6] = 0;
                    configData[sps.length + 7] = 1; //1 NAL units
                    System.arraycopy(pps, 0, configData, 8 + sps.length, pps.length);
                    // Closes any earlier decoder and opens a fresh handle before the config is
                    // sent.
                    recreateDecoder();
                    byte[] finfo =  new byte[6];
                    // After a decode, finfo byte 0 flags a picture, bytes 1-2 and 3-4 hold
                    // big-endian width and height, and byte 5 holds the format.
                    decodeResult = decoder.decode(configData, finfo, picBuffer, decoderHandle);
                    // The negated result is the picture size needed, so the buffer grows before
                    // any frame is decoded into it.
                    if (decodeResult < -1) {
                        picSize = -1 * decodeResult;
                        resetPicBuffer();
                    }
                    // set width+height info on first keyframe
                    int w = ((finfo[1] & 0xFF) << 8 | (finfo[2] & 0xFF));
                    int h = ((finfo[3] & 0xFF) << 8 | (finfo[4] & 0xFF));
                    if (w > 0 && h > 0) {
                        videoInfo.getSize().setSize(w, h);
                    }
                    // The profile string is the six hex digits of configData bytes 5 to 7, which
                    // follow the SPS's first byte; e.g. 0x64 0x00 0x1F gives 64001f.
                    videoInfo.setProfile(String.format("%s%s%s%s%s%s",
                                Integer.toString((configData[5] >> 4) & 0x0F, 16),
                                Integer.toString((configData[5] & 0x0F), 16),
                                Integer.toString((configData[6] >> 4) & 0x0F, 16),
                                Integer.toString((configData[6] & 0x0F), 16),
                                Integer.toString((configData[7] >> 4) & 0x0F, 16),
                                Integer.toString((configData[7] & 0x0F), 16)));
                    // Format is whatever byte 5 of finfo held after the configuration decode.
                    format = finfo[5] & 0xFF;

                    //we have everything up to this point except the data itself..so pass empty and skip the rest
                    videoSample.setBuffer(VideoDecoder.EMPTY_BYTE_ARRAY);
                } else {
                    //must be an interframe, and we havent started..so skip
                    videoSample.setBuffer(VideoDecoder.EMPTY_BYTE_ARRAY);
                }
            } else {//maybe config info
                // Same parsing as the first configuration above, but the result decides whether
                // the running decoder can stay.
                if (videoSample.isCritical()) {
                    ByteBuffer input = ByteBuffer.wrap(Arrays.copyOfRange(byteBuffer, 5, byteBuffer.length));
                    input.get(); // 0x01 : version 1
                    input.get(); // 0x64 : h264 profile
                    input.get(); // 0x0a : h264 compatible
                    input.get(); // 0x1e : h264 level
                    nalLengthSize = (input.get() & 0x03);
                    nalLengthSize += 1;
                    input.get(); // 0xe1 : bits(7) + num_of_sps(5)
                    int spsSize = ((input.get() & 0xFF) << 8) | (input.get() & 0xFF);
                    //create new sps and assign values
                    byte[] sps = new byte[spsSize];
                    input.get(sps);
                    input.get(); // 0x01 : num_of_pps
                    int ppsSize = ((input.get() & 0xFF) << 8) | (input.get() & 0xFF);
                    //create new pps and assign values
                    byte[] pps = new byte[ppsSize];
                    input.get(pps);
                    input.rewind();
                    byte[] newConfigData = new byte[4 + sps.length + 4 + pps.length];
                    newConfigData[0] = 0;
                    newConfigData[1] = 0;
                    newConfigData[2] = 0;
                    newConfigData[3] = 1; //1 NAL units
                    System.arraycopy(sps, 0, newConfigData, 4, sps.length);
                    newConfigData[sps.length + 4] = 0;
                    newConfigData[sps.length + 5] = 0;
                    newConfigData[sps.length + 6] = 0;
                    newConfigData[sps.length + 7] = 1; //1 NAL units
                    System.arraycopy(pps, 0, newConfigData, 8 + sps.length, pps.length);

                    // Don't recreate it it hasn't changed.
                    if (isSameConfig(newConfigData, configData, sps.length)) {
                        // Reset the stream with the new decoder configuration data.
                        configData = newConfigData;
                        // Same config or same picture size: the existing decoder gets the new
                        // config, and picBuffer and videoInfo stay as they are.
                        byte[] finfo =  new byte[6];
                        decodeResult = decoder.decode(configData, finfo, picBuffer, decoderHandle);
                    } else {
                        // A changed picture size or an SPS that fails to parse replaces the
                        // decoder with a new one.
                        recreateDecoder();
                        // Reset the stream with the new decoder configuration data.
                        configData = newConfigData;
                        byte[] finfo =  new byte[6];
                        decodeResult = decoder.decode(configData, finfo, picBuffer, decoderHandle);
                        if (decodeResult < -1) {
                            picSize = -1 * decodeResult;
                            resetPicBuffer();
                        }
                        int w = ((finfo[1] & 0xFF) << 8 | (finfo[2] & 0xFF));
                        int h = ((finfo[3] & 0xFF) << 8 | (finfo[4] & 0xFF));
                        format = finfo[5] & 0xFF;
                        // Only a nonzero size that differs from videoInfo triggers reinit here; an
                        // equal size falls through and the sample's buffer is set to empty below.
                        if (h != 0 && w != 0) {
                            if ((h != videoInfo.getSize().height) || (w != videoInfo.getSize().width)) {
                                videoInfo.getSize().setSize(w, h);
                                videoInfo.setProfile(String.format("%s%s%s%s%s%s",
                                        Integer.toString((configData[5] >> 4) & 0x0F, 16),
                                        Integer.toString((configData[5] & 0x0F), 16),
                                        Integer.toString((configData[6] >> 4) & 0x0F, 16),
                                        Integer.toString((configData[6] & 0x0F), 16),
                                        Integer.toString((configData[7] >> 4) & 0x0F, 16),
                                        Integer.toString((configData[7] & 0x0F), 16)));
                                // mark for reset
                                sizeChanged = true;
                                // sizeChanged stays true after this call, so the next decoded
                                // picture calls owner.reinit again and clears it.
                                owner.reinit(videoInfo.getSize());
                                //we have everything up to this point except the data itself..so pass empty and skip the rest
                                videoSample.setBuffer(VideoDecoder.EMPTY_BYTE_ARRAY);
                                return;
                            }
                        }
                    }
                } //end of isCritical
            }

            // Only non-critical samples are decoded as frames; critical ones that reach here end
            // with an empty buffer.
            if ((decoder != null) && !videoSample.isCritical()) {
                //get nal units
                byte[] nalUnit = Arrays.copyOfRange(byteBuffer, 5, byteBuffer.length);
                IoBuffer dataBuffer = null;
                // A 3-byte prefix is shorter than a 4-byte start code, so that stream is rebuilt
                // into a growing big-endian buffer; 4-byte prefixes are overwritten in place.
                if (nalLengthSize == 3) {
                    dataBuffer = IoBuffer.allocate(nalUnit.length + 16);
                    dataBuffer.setAutoExpand(true);
                    dataBuffer.order(ByteOrder.BIG_ENDIAN);
                }
                int nalLength;
                boolean malformed = false;
                // The body moves i past the length prefix, then the step skips the payload; e.g. a
                // 4-byte prefix at 0 with length 10 leaves i at 4, then 14.
                for (int i = 0; i < nalUnit.length; i += nalLength) {
                    nalLength = 0;
                    if (nalLengthSize == 3) {
                        if (nalUnit.length - i < 3) {
                            malformed = true;
                            break;
                        }
                        // Reads the 3-byte length at i; the payload must fit in the bytes that
                        // remain.
                        nalLength = NumberUtil.readInt24(nalUnit, i);
                        i += 3;
                        if (nalLength < 0 || nalLength > nalUnit.length - i) {
                            malformed = true;
                            break;
                        }
                        // Writes 00 00 00 01 big-endian as the start code, then copies the
                        // payload.
                        dataBuffer.putInt(1);
                        dataBuffer.put(nalUnit, i, nalLength);
                    } else if (nalLengthSize == 4) {
                        // replace the length prefix with an Annex B start code
                        if (nalUnit.length - i < 4) {
                            malformed = true;
                            break;
                        }
                        nalLength = NumberUtil.readInt32(nalUnit, i);
                        // The length must fit after its own 4-byte prefix, or the sample is
                        // dropped.
                        if (nalLength < 0 || nalLength > nalUnit.length - i - 4) {
                            malformed = true;
                            break;
                        }
                        nalUnit[i++] = 0x00;
                        nalUnit[i++] = 0x00;
                        nalUnit[i++] = 0x00;
                        nalUnit[i++] = 0x01;
                    } else {
                        // Any other prefix size stops the loop; nothing is decoded and the sample
                        // keeps its original buffer.
                        break;
                    }
                } // for
                // One bad length drops the whole sample with an empty buffer.
                if (malformed) {
                    log.debug("Invalid NAL unit length, skipping sample");
                    videoSample.setBuffer(VideoDecoder.EMPTY_BYTE_ARRAY);
                    return;
                }
                byte[] finfo = null;
                if (nalLengthSize == 3) {
                    // decode the start-code form built above
                    dataBuffer.flip();
                    nalUnit = new byte[dataBuffer.remaining()];
                    dataBuffer.get(nalUnit);
                }
                if (nalLengthSize == 3 || nalLengthSize == 4) {
                    int w = 0;
                    int h = 0;
                    finfo =  new byte[6];
                    // close and recreateDecoder lock the same object before closing its handle, so
                    // they cannot run during this decode.
                    synchronized (decoder) {
                        decodeResult = decoder.decode(nalUnit, finfo, picBuffer, decoderHandle);
                        w = ((finfo[1] & 0xFF) << 8 | (finfo[2] & 0xFF));
                        h = ((finfo[3] & 0xFF) << 8 | (finfo[4] & 0xFF));
                        format = finfo[5] & 0xFF;
                        if (decodeResult < -1) {
                            picSize = -1 * decodeResult;
                            resetPicBuffer();
                        }
                    }
                    // Width, height and format are read even when no picture is ready; only
                    // finfo[0] == 1 updates the size and fills the sample.
                    if (finfo[0] == 1) {
                        if (h != 0 && w != 0) {
                            Dimension size = videoInfo.getSize();
                            // A change from a known positive size sets the flag; the first size
                            // ever seen does not.
                            if ((size.width > 0 && size.width != w) || (size.height > 0 && size.height != h)) {
                                sizeChanged = true;
                            }
                            //update current info
                            videoInfo.getSize().setSize(w, h);
                            if (sizeChanged) {
                                sizeChanged = false;
                                owner.reinit(videoInfo.getSize());
                            }
                        }
                        // Copies the whole picBuffer, whose length is picSize, not a length
                        // derived from width and height.
                        videoSample.setBuffer(Arrays.copyOfRange(picBuffer, 0, picBuffer.length));
                    } else {
                        videoSample.setBuffer(VideoDecoder.EMPTY_BYTE_ARRAY);
                    }
                }
            } else {
                videoSample.setBuffer(VideoDecoder.EMPTY_BYTE_ARRAY);
            }
        } else {
            log.info("Already closed");
        }
    }
    
    /**
     * Byte-equal configs count as the same. Otherwise the SPS is parsed with jcodec, starting
     * after its first byte, and the configs count as the same when its picture size equals the
     * current videoInfo size; the profile is only logged. Any parse failure is logged and counts
     * as different, which makes the caller recreate the decoder.
     */
    private boolean isSameConfig(byte[] newConfigData, byte[] configData, int spsSize) {
        if (log.isTraceEnabled()) {
            log.trace("Compare:\n{}\n{}", Hex.encodeHex(configData), Hex.encodeHex(newConfigData));
        }
        boolean same = Arrays.equals(newConfigData, configData);
        if (!same) {
            //if they are very different, then the decoder may have encountered an "empty" frame and configData reflects "real" settings.
            try {
                ByteBuffer input = ByteBuffer.wrap(Arrays.copyOfRange(newConfigData, 5, spsSize + 5));
                SeqParameterSet sps = SeqParameterSet.read(input);
                Size picdim = H264Utils.getPicSize(sps);
                Dimension videoSize = new Dimension(picdim.getWidth(), picdim.getHeight());
                log.debug("Dimension check - prev: {} new: {}", videoInfo.getSize(), videoSize);
                // This is true if the new dimension matches the existing dimension.
                same = videoSize.equals(videoInfo.getSize());
                input.clear();
                String profile = String.format("%s%s%s%s%s%s",
                        Integer.toString((newConfigData[5] >> 4) & 0x0F, 16),
                        Integer.toString((newConfigData[5] & 0x0F), 16),
                        Integer.toString((newConfigData[6] >> 4) & 0x0F, 16),
                        Integer.toString((newConfigData[6] & 0x0F), 16),
                        Integer.toString((newConfigData[7] >> 4) & 0x0F, 16),
                        Integer.toString((newConfigData[7] & 0x0F), 16));
                log.debug("Profile check - prev: {} new: {}", videoInfo.getProfile(), profile);
            } catch (Throwable e) {
                log.warn("Exception comparing configs", e);
            }
        }
        return same;
    }

    /**
     * Does nothing after close; otherwise closes the current handle under the decoder's lock and
     * opens a new one, leaving picBuffer at its current size.
     */
    private void recreateDecoder() {
        if (!closedFlag) {
            log.trace("reset decoder");
            if (decoder != null) {
                synchronized (decoder) {
                    log.trace("close decoder in reset");
                    decoder.close(decoderHandle);
                    decoder = null;
                }
            }
            log.trace("create decoder");
            decoder = new AVCDecoder();
            decoderHandle = decoder.open();
        } else {
            log.debug("skip reset due to closed state");
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Releases the native handle if close was never called.
            if (decoder != null) {
                decoder.close(decoderHandle);
                decoder = null;
            }
        } finally {
            super.finalize();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void close() {
        
        // Only the first call sets closedFlag and closes the decoder; later calls do nothing.
        if(closeGuard.compareAndSet(false, true)) {
            closedFlag = true;
            log.trace("close");
            if (decoder != null) {
                synchronized (decoder) {
                    log.trace("close decoder");
                    decoder.close(decoderHandle);
                    decoder = null;
                }
            }
        }
    }
    
    /**
     * For testing quick inits.
     */
    @Override
    public void test() {
        // Opens a decoder, waits 100 ms and closes it again; after this the instance stays closed.
        decoder = new AVCDecoder();
        decoderHandle = decoder.open();
        log.info("ret id {}", decoderHandle);
        try{
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            log.debug("test exception", e);
        }
        close();
    }
    
    /**
     * Last format byte reported by the decoder, 0 before any decode.
     */
    public int getFormat(){
        return format;
    }
    
}
