/*
 * Payload sync frame with the signed bit forced off; the copy constructor reads the payload left
 * after the decoded header.
 */
package com.alnolor.common.ZhuYunIT.payload;

public final class SyncUnsignedFrame extends SyncPayloadFrame {

    public SyncUnsignedFrame() {
        signed = false;
    }

    public SyncUnsignedFrame(SyncFrame other) {
        super(other);
        signed = false;
        readData();
    }

    private SyncUnsignedFrame(byte[] data, boolean retained, int level) {
        super(false, data, retained, level);
    }

}
