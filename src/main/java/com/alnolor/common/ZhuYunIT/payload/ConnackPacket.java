package com.alnolor.common.ZhuYunIT.payload;

/**
 * CONNACK body: a reserved byte, the return code (1 accepted), then the 16-byte endpoint key that
 * protects transmit session keys on this link.
 */
public final class ConnackPacket extends BaseFrame {
    public static final int ACCEPTED = 1;
    public int returnCode;
    public byte[] endpointKey = new byte[16];

    public ConnackPacket() {
        messageType = PacketType.CONNACK;
    }

    public ConnackPacket(int returnCode, byte[] endpointKey) {
        this();
        this.returnCode = returnCode;
        this.endpointKey = endpointKey;
        remainingLength = 18;
    }

    @Override
    protected void decodeBody() {
        buffer.get();
        returnCode = buffer.get() & 0xFF;
        buffer.get(endpointKey);
    }

    @Override
    protected void writeBody() {
        buffer.put((byte) 0);
        buffer.put((byte) returnCode);
        buffer.put(endpointKey, 0, 16);
    }

    @Override
    public boolean hasDeferredPayload() {
        return false;
    }
}
