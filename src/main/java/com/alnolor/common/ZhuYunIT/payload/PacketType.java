package com.alnolor.common.ZhuYunIT.payload;

/**
 * Frame type in the high nibble of a frame's first byte.
 */
public enum PacketType {
    CONNECT((byte) 1),
    CONNACK((byte) 2),
    TRANSMIT((byte) 3),
    PINGREQ((byte) 12),
    PINGRESP((byte) 13),
    DISCONNECT((byte) 14),
    ZYIOTSYNC((byte) 15);

    public final byte code;

    PacketType(byte code) {
        this.code = code;
    }
}
