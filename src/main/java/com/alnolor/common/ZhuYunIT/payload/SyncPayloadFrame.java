/*
 * Sync frame that carries a data array after the twelve-byte header. Decoding reads the header,
 * then everything left in the buffer into data. Encoding writes the header and then data, and the
 * data-taking constructor and setData keep remainingLength at data length plus twelve.
 */
package com.alnolor.common.ZhuYunIT.payload;

import com.alnolor.common.mqtt.FrameException;

public class SyncPayloadFrame extends SyncFrame {

    public byte[] data;

    public SyncPayloadFrame(){
        syncType = SyncType.SYNC;
    }

    protected SyncPayloadFrame(SyncFrame other) {
        super(other);
        syncType = SyncType.SYNC;
    }

    public SyncPayloadFrame(boolean signed, byte[] data, boolean retained, int level) {
        super(signed, retained, level);
        this.data = data;
        // payload plus the 12-byte sync header
        remainingLength = data.length + 12;
        syncType = SyncType.SYNC;
    }

    private byte[] getData() {
        return data;
    }

    private void setData(byte[] data) {
        this.data = data;
        remainingLength = data.length + 12;
    }

    /**
     * Copies from the current position to capacity, so it must run after decodeHeader; with
     * nothing left, data keeps its prior value.
     */
    protected final void readData() {
        int size = buffer.capacity() - buffer.position();
        if (size > 0) {
            data = new byte[size];
            buffer.get(data);
        }
    }

    @Override
    protected final void decodeBody() throws FrameException {
        decodeHeader();
        readData();
    }

    @Override
    protected final void writeBody() {
        writeHeader();
        buffer.put(data);
    }

}
