/*
 * Holds a session-close status byte: parsing keeps only the first byte, and null or empty data
 * leaves status at 0. getStatusType maps that byte onto SessionCloseStatus.
 */
package com.norterix.watt.ipcdev.recorder.msg;

import com.norterix.watt.ipcdev.recorder.msg.enums.SessionCloseStatus;

public class MsgOfClose extends MessageBase {

    private byte status;

    public MsgOfClose() { }

    public MsgOfClose(byte[] data) {
        super(data);
    }
    @Override
    MessageBase onParse(byte[] data) {
        if(null != data && data.length>0) {
            this.status = data[0];
        }
        return this;
    }

    public SessionCloseStatus getStatusType() {
        // The byte is read as unsigned, so -1 becomes index 255; any index past the last constant
        // falls back to CLOSE.
        return (status & 0xFF)<SessionCloseStatus.values().length? SessionCloseStatus.values()[status & 0xFF]: SessionCloseStatus.CLOSE;
    }

    public byte getStatus() {
        return status;
    }

    public void setStatus(byte status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "MsgOfClose{" +
                "status=" + status + "-" + getStatusType()+
                '}';
    }

    @Override
    public byte[] createPduData() {
        return new byte[1];
    }
}
