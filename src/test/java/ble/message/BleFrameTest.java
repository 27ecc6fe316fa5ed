package ble.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import crypto.PduCrypto;

/** The frame format (reqId, cmd, length, payload, checksum), the replies' parsing, and the frame crypto. */
@RunWith(RobolectricTestRunner.class)
public class BleFrameTest {
    static byte[] frame(int req, int cmd, byte... payload) {
        return new BleFrame(req, null, null).encode(req, cmd, payload);
    }

    @Test
    public void framesSumToZeroAndRepliesParse() {
        byte[] f = frame(7, 0xF7, (byte) 1, (byte) 2, (byte) 3, (byte) 0x0A, (byte) 4);
        assertEquals(10, f.length);
        assertEquals(6, ((f[2] & 0xFF) << 8) | (f[3] & 0xFF));
        int sum = 0;
        for (byte b : f) sum += b;
        assertEquals(0, sum & 0xFF);
        BinVersionResponse bin = new BinVersionResponse(f, null);
        assertTrue(bin.isValid());
        assertEquals("1.2.3", bin.getBinVersion());
        assertEquals(4, bin.getFlag());
        assertTrue(new ResultMessage(frame(3, 0xE1, (byte) 0), 0xE1, null).getSuccess());
        assertFalse(new ResultMessage(frame(3, 0xE1, (byte) 1), 0xE1, null).getSuccess());
        PingResponse ping = new PingResponse(frame(0xDD, 0xE9, (byte) 0x12, (byte) 0x34, (byte) 0x56, (byte) 0x78, (byte) 0x0A, (byte) 0), null);
        assertEquals(0x12345678, ping.getRandom());
        assertTrue(ping.getPingFlag());
        f[5]++;
        assertFalse(new BinVersionResponse(f, null).isValid());
        // bytes after the frame (the zero fill of a decrypted block) are ignored
        assertEquals("1.2.3", new BinVersionResponse(Arrays.copyOf(frame(7, 0xF7, (byte) 1, (byte) 2, (byte) 3, (byte) 0, (byte) 0), 16), null).getBinVersion());
    }

    @Test
    public void cryptoFillsBlocksAndRoundTrips() {
        byte[] plain = frame(1, 0xDD);
        byte[] cipher = PduCrypto.encrypt(plain, "1234567890123");
        assertEquals(16, cipher.length);
        assertArrayEquals(Arrays.copyOf(plain, 16), PduCrypto.decrypt(cipher, "1234567890123"));
        assertFalse(Arrays.equals(Arrays.copyOf(plain, 16), PduCrypto.decrypt(cipher, "1234567890124")));
        assertEquals(32, PduCrypto.encrypt(new byte[17], "k").length);
        assertArrayEquals(new byte[]{0x0A, (byte) 0xFF}, PduCrypto.parseKey("0aff"));
    }
}
