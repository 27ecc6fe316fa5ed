/*
 * Wraps pass-through data received from the device. The constructor runs parsePdu() at once and
 * drops its boolean result. buildReceivedResponse encodes the acknowledgement with 0 for success
 * and 1 for failure, in a single status byte.
 */
package ble.message;

import app.ble.util.ByteDump;

import app.ble.connect.BleTransport;
import app.ble.connect.BlePduParser;

/**
 * master发送给手机的透传数据消息
 */
public class TransmitMessage extends BleFrame {


    /**
     * 直接传递接收到的数据，在构造函数中进行初步的数据解析
     */
    public TransmitMessage(byte[] receivedPdu, BleTransport bleMsgHandlerCallback) {
        super(receivedPdu,bleMsgHandlerCallback);
        parsePdu();
    }

    @Override
    public boolean parsePdu() {
        return super.parsePdu();

    }

    @Override
    public String toString() {
        // Prints the payload, not the whole PDU, as hex.
        return "transmit" + ".pdu=" + (this.getPayload() == null ? "" : ByteDump.toHex(this.getPayload(), false));
    }

    public byte[] buildReceivedResponse(int reqId, boolean paramResult) {
        byte[] resultStatus=new byte[1];
        resultStatus[0] =(byte)(paramResult ?0:1);
        return super.encodeWithLength(reqId, BlePduParser.CmdCode.CMD_Transmit_Data_received_resp.getCode(), 1, resultStatus);
    }


}
