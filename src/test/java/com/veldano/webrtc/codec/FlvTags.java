package com.veldano.webrtc.codec;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the tag bodies of one type (8 audio, 9 video) from a small FLV file of the test data.
 */
public final class FlvTags {

    private FlvTags() {
    }

    public static List<byte[]> read(String name, int type) throws IOException {
        byte[] flv;
        try (InputStream in = FlvTags.class.getResourceAsStream("/media/" + name)) {
            flv = in.readAllBytes();
        }
        List<byte[]> tags = new ArrayList<>();
        for (int i = 13; i + 11 <= flv.length;) {
            int size = (flv[i + 1] & 0xFF) << 16 | (flv[i + 2] & 0xFF) << 8 | (flv[i + 3] & 0xFF);
            if (flv[i] == type) {
                tags.add(Arrays.copyOfRange(flv, i + 11, i + 11 + size));
            }
            i += 11 + size + 4;
        }
        return tags;
    }

}
