/*
 * Builds an outgoing profile-setting frame whose payload is the given string's bytes in the
 * platform default charset. A null string sends an empty payload and does not throw; parsing
 * defers to the base frame.
 */
package ble.message;

import app.ble.connect.BleTransport;
import app.ble.connect.BlePduParser;

public class SetProfileRequest extends BleFrame {


    /**
     * @param paramSN              数据流水号
     * @param info                 作为payload发送的字符串
     * @param bleMsgHandlerCallback 消息回调
     */
    public SetProfileRequest(int paramSN, String info, BleTransport bleMsgHandlerCallback) {
        super(paramSN, BlePduParser.CmdCode.CMD_Set_Profile_req,bleMsgHandlerCallback);

        byte[] infoBytes;
        if (info == null) {
            infoBytes = new byte[0];
        } else {
            infoBytes = info.getBytes();
        }

        this.setPayload(infoBytes);
    }

    @Override
    public boolean parsePdu() {
        return super.parsePdu();
    }

}
