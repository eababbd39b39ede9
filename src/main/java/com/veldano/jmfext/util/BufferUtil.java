package com.veldano.jmfext.util;

import javax.media.Buffer;
import javax.media.format.AudioFormat;

/**
 * Buffer members the media code uses that the served FMJ Buffer does not have: the presentation time in
 * milliseconds (kept in the buffer's header), the key-frame and last-packet marks (FMJ's flags) and the
 * clock rate (the sample rate of the buffer's audio format).
 */
public final class BufferUtil {

    private BufferUtil() {
    }

    public static long getMilliseconds(Buffer buffer) {
        Object header = buffer.getHeader();
        return header instanceof Long ? (Long) header : 0L;
    }

    public static void setMilliseconds(Buffer buffer, long milliseconds) {
        buffer.setHeader(milliseconds);
    }

    public static boolean isCriticalFrame(Buffer buffer) {
        return (buffer.getFlags() & Buffer.FLAG_KEY_FRAME) != 0;
    }

    public static void setCriticalFrame(Buffer buffer, boolean critical) {
        buffer.setFlags(critical ? buffer.getFlags() | Buffer.FLAG_KEY_FRAME : buffer.getFlags() & ~Buffer.FLAG_KEY_FRAME);
    }

    public static boolean isLastPacket(Buffer buffer) {
        return (buffer.getFlags() & Buffer.FLAG_RTP_MARKER) != 0;
    }

    public static int getClockRate(Buffer buffer) {
        return (int) ((AudioFormat) buffer.getFormat()).getSampleRate();
    }

}
