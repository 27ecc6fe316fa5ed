/*
 * Heartbeat reply frame of type PINGRESP with zero remaining length, encoding as a type byte plus
 * one 0x00 length byte and no body.
 */
package com.alnolor.common.ZhuYunIT.payload;

public final class PingRespFrame extends BaseFrame {

    public PingRespFrame() {
        super();
        messageType = PacketType.PINGRESP;
        remainingLength = 0;
    }


    @Override
    protected final void decodeBody() {
    }


    @Override
    protected final void writeBody() {
    }


    @Override
    public final boolean hasDeferredPayload() {
        return false;
    }
}
