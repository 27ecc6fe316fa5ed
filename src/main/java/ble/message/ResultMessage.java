/*
 * Wraps a received result frame whose command code the caller supplies, so one class serves
 * several reply types.
 */
package ble.message;

import app.ble.connect.BleTransport;

/**
 * master发送给手机的结果消息，第一个byte为0表示成功
 */
public class ResultMessage extends BleFrame {



    private boolean success;

    /**
     * 直接传递接收到的数据，并设置对应的cmd，数据在parsePdu()中解析
     */
    public ResultMessage(byte[] receivedPdu,int cmd, BleTransport bleMsgHandlerCallback) {
        super(receivedPdu,bleMsgHandlerCallback);
        // This runs after the base constructor, so the code passed here replaces any cmd assigned
        // during construction.
        setCmd(cmd);
    }

    @Override
    public boolean parsePdu() {
        boolean isValid = super.parsePdu();
        byte[] pdu = super.getPayload();
        // A missing or empty payload makes parsePdu return false and leaves success unchanged.
        if(isValid && pdu != null && pdu.length > 0) {
            success = (pdu[0] == 0);
            this.getClass().getSimpleName();
            Integer.toHexString(this.cmd);

        }
        else {
            isValid = false;
        }
        return isValid;
    }

    /**
     * 消息体第一个byte是否为0
     *
     * @return
     */
    public boolean getSuccess() {
        return success;
    }

    @Override
    public String toString() {
        return "ZYMsg" + ".isSuccess=" + success;
    }

}
