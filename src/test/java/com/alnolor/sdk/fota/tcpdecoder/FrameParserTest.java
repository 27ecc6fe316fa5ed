/*
 * Feeds byte arrays to a FrameParser and checks that each frame is delivered whole, wherever the
 * reads split it.
 */
package com.alnolor.sdk.fota.tcpdecoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class FrameParserTest {
    /** Reply frame: type, u32 length, body; the parser hands on [type] + body. */
    private static final byte[] FRAME = {0x11, 0, 0, 0, 6, 2, 0, 0, 1, 'h', 'i'};
    /**
     * The four length bytes are dropped, so 11 bytes go in and 7 are delivered.
     */
    private static final byte[] DELIVERED = {0x11, 2, 0, 0, 1, 'h', 'i'};

    private static List<byte[]> parse(byte[]... reads) {
        List<byte[]> got = new ArrayList<>();
        // A fresh parser for each call keeps bytes buffered in one case out of the next.
        FrameParser parser = new FrameParser();
        parser.addListener(f -> got.add(f.getPayloadBuffer().array().clone()));
        for (byte[] r : reads) parser.parse(r);
        return got;
    }

    @Test
    public void reassemblesAFrameSplitAtAnyByte() {
        // Cut 1 splits after the type, cuts 2 to 4 fall inside the length, cut 5 falls after it,
        // and cuts 6 to 10 fall inside the body.
        for (int cut = 1; cut < FRAME.length; cut++) {
            List<byte[]> got = parse(Arrays.copyOf(FRAME, cut), Arrays.copyOfRange(FRAME, cut, FRAME.length));
            assertEquals("cut at " + cut, 1, got.size());
            assertArrayEquals(DELIVERED, got.get(0));
        }
    }

    @Test
    public void splitsTwoFramesOfOneRead() {
        // Both frames arrive together in one 22-byte read.
        byte[] two = Arrays.copyOf(FRAME, FRAME.length * 2);
        System.arraycopy(FRAME, 0, two, FRAME.length, FRAME.length);
        List<byte[]> got = parse(two);
        assertEquals(2, got.size());
        assertArrayEquals(DELIVERED, got.get(1));
    }
}
