package com.alnolor.common.ZhuYunIT.payload;

public final class DisconnectPacket extends BaseFrame {
    public DisconnectPacket() {
        messageType = PacketType.DISCONNECT;
    }

    @Override
    protected void decodeBody() {
    }

    @Override
    protected void writeBody() {
    }

    @Override
    public boolean hasDeferredPayload() {
        return false;
    }
}
