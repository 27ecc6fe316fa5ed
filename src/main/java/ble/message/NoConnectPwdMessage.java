/*
 * Reads a single flag from the first payload byte of a received frame: noConnectPwd is true only
 * when that byte equals 1, and any other value gives false. parsePdu() returns false for an empty
 * or missing payload, leaving the flag at its earlier value.
 */
package ble.message;

import app.ble.util.ByteDump;

import app.ble.connect.BleTransport;

public class NoConnectPwdMessage extends BleFrame {

    private boolean noConnectPwd;

    /**
     * 直接传递接收到的数据，数据在parsePdu()中解析
     */
    public NoConnectPwdMessage(byte[] receivedPdu, BleTransport bleMsgHandlerCallback) {
        super(receivedPdu, bleMsgHandlerCallback);
    }

    @Override
    public boolean parsePdu() {
        boolean isValid = super.parsePdu();
        byte[] pdu = super.getPayload();
        if (isValid && pdu != null && pdu.length > 0) {
            noConnectPwd = (pdu[0] == 1);
        } else {
            isValid = false;
        }
        return isValid;
    }

    /**
     * 消息体第一个byte是否为1
     *
     * @return
     */
    public boolean getNoConnectPwd() {
        return noConnectPwd;
    }

    @Override
    public String toString() {
        return "NoConnectPwd.pdu=" + (this.getPdu() == null ? "" : ByteDump.toHex(this.getPdu(), false));
    }
}
