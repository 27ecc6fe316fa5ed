package com.alnolor.common.ZhuYunIT.payload;

/**
 * CONNECT body: u16 keep-alive in seconds, then the endpoint's 20-byte keyhash.
 */
public final class ConnectPacket extends BaseFrame {
    public int keepAlive;
    public byte[] keyhash = new byte[20];

    public ConnectPacket() {
        messageType = PacketType.CONNECT;
    }

    public ConnectPacket(int keepAlive, byte[] keyhash) {
        this();
        this.keepAlive = keepAlive;
        this.keyhash = keyhash;
        remainingLength = 22;
    }

    @Override
    protected void decodeBody() {
        keepAlive = buffer.getShort() & 0xFFFF;
        buffer.get(keyhash);
    }

    @Override
    protected void writeBody() {
        buffer.putShort((short) keepAlive);
        buffer.put(keyhash, 0, 20);
    }

    @Override
    public boolean hasDeferredPayload() {
        return false;
    }
}
