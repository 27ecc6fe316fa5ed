/*
 * Heartbeat request frame of type PINGREQ with zero remaining length, encoding as a type byte plus
 * one 0x00 length byte and no body.
 */
package com.alnolor.common.ZhuYunIT.payload;

public final class PingReqFrame extends BaseFrame {

    public PingReqFrame() {
        super();
        messageType = PacketType.PINGREQ;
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
