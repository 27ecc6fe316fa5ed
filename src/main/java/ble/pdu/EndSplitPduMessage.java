/*
 * Represents the frame that closes a split transfer. One constructor builds an outgoing end
 * request, the other wraps and parses a received frame, and buildResponse produces the one-byte
 * status reply.
 */
package ble.pdu;

import app.ble.connect.BlePduParser;
import app.ble.connect.BleTransport;
import app.ble.util.ByteDump;

import ble.message.BleFrame;

public class EndSplitPduMessage extends BleFrame {

    public EndSplitPduMessage(BleTransport.EncryptMode bleEncryptType, int reqId, BleTransport handlerCallback) {
        super(reqId, BlePduParser.CmdCode.CMD_End_Split_PDU_reqORreceived, handlerCallback);
        this.encryptMode = bleEncryptType;
    }

    /**
     * Parsing runs before encryptMode is set, so every received end frame reports EncryptAllPdu
     * afterwards.
     */
    public EndSplitPduMessage(byte[] receivedPdu, BleTransport bleMsgHandlerCallback) {
        super(receivedPdu, bleMsgHandlerCallback);
        this.parsePdu();
        this.encryptMode = BleTransport.EncryptMode.EncryptAllPdu;
    }


    @Override
    public boolean parsePdu() {
        return super.parsePdu();
    }

    @Override
    public String toString() {
        byte[] pl = this.getPayload();
        String pls = pl == null ? "" : ByteDump.dump(this.getPayload(), false);
        return "CMD_End_Split_PDU_reqORreceived" + ".pdu=" + pls;
    }


    public byte[] buildResponse(int reqId, boolean isSuccess) {
        byte[] pl = new byte[1];
        // Status byte: 0 means success and 1 means failure.
        pl[0] = (byte) (isSuccess ? 0 : 1);
        return super.encodeWithLength(reqId, BlePduParser.CmdCode.CMD_End_Split_PDU_resp.getCode(), pl.length, pl);
    }

}
