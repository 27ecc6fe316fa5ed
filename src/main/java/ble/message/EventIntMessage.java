/*
 * Decodes an event frame whose payload holds an event name, one separator byte and a big-endian
 * int. It also builds the acknowledgement frame sent back for that event. The name and value
 * fields are set only by parsePdu(), while createdTime records when the object was built.
 */
package ble.message;

import app.ble.util.ByteDump;

import app.ble.connect.BleTransport;
import app.ble.connect.BlePduParser;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class EventIntMessage extends BleFrame {


    /**
     * The int read after the name; stays 0 until a successful parse.
     */
    private int eventValue;
    /**
     * PDU中的event名称
     */
    private String eventName;

    /**
     * 创建该消息时的时间
     */
    private long createdTime =System.currentTimeMillis();;


    /**
     * 直接传递接收到的数据，数据在parsePdu()中解析
     */
    public EventIntMessage(byte[] receivedPdu, BleTransport bleMsgHandlerCallback) {
        super(receivedPdu, bleMsgHandlerCallback);
    }

    @Override
    public boolean parsePdu() {
        boolean isValid = super.parsePdu();
        this.getClass().getSimpleName();
        ByteDump.toHex(this.getPayload(), false);
        byte[] pdu = this.getPayload();
        // payload: event名称(dataLen - 5 个字节) + 1 个字节 + int 值
        int nameLen = getDataLen() - 5;
        // With getDataLen() of 12, nameLen is 7: bytes 0–6 form the name, byte 7 is skipped and
        // bytes 8–11 are the int. A payload shorter than nameLen + 5 makes the buffer reads throw
        // BufferUnderflowException. When this check fails, the base result is still returned and
        // the fields stay unset.
        if (isValid && pdu != null && pdu.length > 0 && getDataLen() > 0 && nameLen > 0) {
            ByteBuffer buffer = ByteBuffer.wrap(pdu).order(ByteOrder.BIG_ENDIAN);
            buffer.position(0);
            byte[] nameBytes = new byte[nameLen];
            buffer.get(nameBytes);
            eventName = new String(nameBytes);
            buffer.get();
            eventValue = buffer.getInt();
        }
        return isValid;

    }


    public long getCreatedTime() {
        return createdTime;
    }

    public String getEventName() {
        return eventName;
    }

    @Override
    public String toString() {
        return "int Event" + ".pdu=" + (this.getPdu() == null ? "" : ByteDump.toHex(this.getPdu(), false)) + " " + eventName + "=" + eventValue;
    }

    public int getEventValue() {
        return eventValue;
    }

    public byte[] buildReceivedResponse(int reqId, boolean paramResult) {
        byte[] resultStatus=new byte[1];
        // A true result is encoded as 0 and false as 1, sent as a one-byte payload with length 1.
        resultStatus[0] =(byte)(paramResult ?0:1);
        return super.encodeWithLength(reqId, BlePduParser.CmdCode.CMD_Event_Int_received_resp.getCode(), 1, resultStatus);
    }

}
