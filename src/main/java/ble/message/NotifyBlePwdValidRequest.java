/*
 * Builds an outgoing frame telling the device whether a password check passed, as a one-byte
 * payload.
 */
package ble.message;

import app.ble.connect.BleTransport;
import app.ble.connect.BlePduParser;

public class NotifyBlePwdValidRequest extends BleFrame {


    public NotifyBlePwdValidRequest(int sn, boolean isSuccess, BleTransport bleMsgHandlerCallback) {
        super(sn, BlePduParser.CmdCode.CMD_Notify_Ble_Pwd_Valid_req,bleMsgHandlerCallback);

        byte[] pduPayload=new byte[1];
        // true 发送0，false 发送1
        pduPayload[0] = (byte)(isSuccess?0:1);
        setPayload(pduPayload);

    }


    @Override
    public boolean parsePdu() {
        return super.parsePdu();

    }
}
