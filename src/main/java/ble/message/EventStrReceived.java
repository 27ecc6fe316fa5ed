/*
 * Decodes a received string event whose payload holds the event name and value on two
 * newline-separated lines, and builds the one-byte acknowledgement. parsePdu runs in the base
 * constructor and again below on the same bytes.
 */
package ble.message;

import app.ble.connect.BlePduParser;
import app.ble.connect.BleTransport;
import app.ble.util.ByteDump;

/**
 * 接收字符串事件消息
 */
public class EventStrReceived extends BleFrame {
    private String eventName;
    private String createdAt;
    private long eventValue;

    public EventStrReceived(byte[] receivedPdu, BleTransport bleMsgHandlerCallback) {
        super(receivedPdu, bleMsgHandlerCallback);

        // Local receive time in milliseconds. getCreatedAt returns this, while getEventValue
        // returns the second payload line.
        eventValue = System.currentTimeMillis();
        parsePdu();
    }

    @Override
    public boolean parsePdu() {
        boolean beSuccess = super.parsePdu();
        String msg = this.getClass().getSimpleName();
        ByteDump.toHex(getPayload(), false);
        byte[] data = getPayload();
        if (beSuccess && data != null && data.length > 0 && getDataLen() > 0) {
            String s = new String(data);

            String[] ss = s.split("\n");
            // Fewer than two lines reports failure. An empty payload leaves both strings null yet
            // returns the base result.
            if (ss.length < 2) {
                return false;
            }
            this.eventName = ss[0];
            this.createdAt = ss[1];
        }
        return beSuccess;
    }

    public long getCreatedAt() {
        return eventValue;
    }

    public String getEventName() {
        return eventName;
    }

    @Override
    public String toString() {
        return "str event.pdu=" + (null == getPdu() ? "" : ByteDump.toHex(getPdu(), false) + " " + eventName + "=" + createdAt);
    }

    public String getEventValue() {
        return createdAt;
    }

    /**
     * 构造回复消息，
     *
     * @param req
     * @param b   true-成功 false-失败
     * @return
     */
    public byte[] buildResponse(int req, boolean b) {
        // 0 means success and 1 failure. Encoding uses the given req and returns new bytes without
        // changing this frame's pdu.
        byte[] data = new byte[]{(byte) (b ? 0x00 : 0x01)};
        return super.encodeWithLength(req, BlePduParser.CmdCode.CMD_Event_Str_received_resp.getCode(), data.length, data);
    }
}
