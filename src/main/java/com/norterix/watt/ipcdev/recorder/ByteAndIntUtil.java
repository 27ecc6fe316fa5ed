package com.norterix.watt.ipcdev.recorder;

/**
 * Byte and bit helpers, big-endian: the first array element is the most significant.
 */
public class ByteAndIntUtil {

    /** Byte[] to int */
    public static int bytesToInt(byte[] bytes) {
        // Short arrays fill the low-order bytes, e.g. {0x01, 0x02} gives 0x0102 = 258. Longer
        // arrays use only the first four bytes, and an empty array gives 0.
        int addr = 0;
        int offset = 4 - bytes.length;
        int k = 0,shiftLen = 0;
        for(int i = 0; i < 4; ++i){
            shiftLen = (3-i)*8;
            if(i>=offset){
                // The mask drops the sign extension of negative bytes. Without it, 0xFF would
                // spread ones into the higher bytes.
                addr |= (bytes[k++]<<shiftLen) & (0xFF<<shiftLen);
            }
        }
        return addr;
    }

    /** Int to Byte[] (length in bytes can be chosen, at most 4) */
    public static byte[] intToBytes(int vInt, int len) {
        // len is clamped to 0..4, and the low-order len bytes are kept. For example,
        // intToBytes(258, 2) gives {0x01, 0x02}.
        len = len <= 0 ? 0 : len > 4 ? 4 : len;
        byte[] bytes = new byte[len];
        int offset = 4 - bytes.length;
        int k =0,shiftLen = 0;
        for(int i = 0; i < 4; ++i){
            shiftLen = (3-i)*8;
            if(i>=offset){
                bytes[k++] = (byte) ((vInt & (0xFF<<shiftLen)) >> shiftLen);
            }
        }
        return bytes;
    }

    /** A single byte [] which carries eight bits. */
    public static byte[] byteToBits(byte b) {
        // bits[0] holds the highest bit, e.g. 5 gives {0,0,0,0,0,1,0,1}.
        int z = b;
        byte[] bits = new byte[8];

        for (int i = bits.length - 1; i >= 0; i--) {
            bits[i] = (byte) (z & 1);
            z >>= 1;
        }
        return bits;
    }

    /**
     * Eight bits of byte are placed in a byte
     * High in left, low in right
     *
     */
    public static byte bitsToByteV(byte[] bits){
        byte itemByte = 0;
        int len = bits.length;
        for (int i = 7; i >= 0; i--) {
            // Positions beyond a short array count as 0. When bits[0] is 1, the compound += wraps,
            // so the result is negative.
            if(len > i)itemByte += (bits[i] & 0x1) << (7 - i);
        }
        return itemByte;
    }

    /**
     * Four bits of byte are placed in a byte
     * Low in left and high in right
     *
     */
    public static byte bitsToByteLow(byte[] bits){
        byte itemByte = 0;
        int j = 0;
        // bits[4..7] are read with bits[4] as the highest weight. This rebuilds the low nibble
        // (0..15) and needs at least 8 elements.
        for (int i = 7; i >= 4; i--,j++) {
            itemByte += (bits[i] & 0x1) << j;
        }
        return itemByte;
    }

    /**
     * Four bits of byte are placed in a byte
     * High on the left and low on the right
     *
     */
    public static byte bitsToByteHigh(byte[] bits){
        byte itemByte = 0;
        // bits[0..3] become a value from 0 to 15 with bits[0] weighted 8. For 0xA5 split by
        // byteToBits this gives 10, and bitsToByteLow gives 5.
        for (int i = 3; i >=  0; i--) {
            itemByte += (bits[i] & 0x1) << (3 - i);
        }
        return itemByte;
    }

    /** Places the lowest bit of the given byte at the bit index (0 is the highest bit) */
    public static byte bitToByteWithBitIndex(byte bit, int index){
        bit = (byte) (bit & 0x1);
        return (byte) (bit << (7 - index));
    }

}
