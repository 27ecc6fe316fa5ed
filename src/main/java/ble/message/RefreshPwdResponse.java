/*
 * Turns the first four payload bytes of a received frame into a zero-padded password string. The
 * constructor runs parsePdu() itself, so getPwd is ready right after construction.
 */
package ble.message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.ble.connect.BleTransport;

public class RefreshPwdResponse extends BleFrame {

    private String pwd;

    /**
     * 直接传递接收到的数据，在构造函数中进行初步的数据解析
     */
    public RefreshPwdResponse(byte[] receivedPdu, BleTransport bleMsgHandlerCallback) {
        super(receivedPdu, bleMsgHandlerCallback);


        RefreshPwdResponse.this.parsePdu();

    }

    @Override
    public boolean parsePdu() {
        boolean isValid = super.parsePdu();
        byte[] pdu = super.getPayload();
        if (isValid && pdu != null && pdu.length > 0) {

            // Reading the int needs four bytes; a payload of 1 to 3 bytes makes getInt throw
            // BufferUnderflowException, from the constructor as well.
            ByteBuffer byteBuffer = ByteBuffer.wrap(pdu).order(ByteOrder.BIG_ENDIAN);


            pwd = byteBuffer.getInt() + "";


            // 左侧补0到6位
            int pwdLen = 6 - pwd.length();
            for (int i = 0; i < pwdLen; i++) {
                pwd = "0" + pwd;
            }

            this.getClass().getSimpleName();


        } else {
            isValid = false;
        }
        return isValid;

    }

    public String getPwd() {
        return pwd;
    }

    @Override
    public String toString() {
        return "ZYRefreshPwdResp.pwd=" + pwd;
    }
}
