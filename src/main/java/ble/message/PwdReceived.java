/*
 * Decodes the connection password, sent as a big-endian int in the first four payload bytes, into
 * a decimal string padded to six digits; buildResponse makes the one-byte acknowledgement.
 */
package ble.message;

import app.ble.connect.BlePduParser;
import app.ble.connect.BleTransport;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 接收连接密码，补足6位的十进制数
 */
public class PwdReceived extends BleFrame {

    private String pwd;

    public PwdReceived(byte[] pdu, BleTransport handlerCallback) {
        super(pdu, handlerCallback);

    }

    @Override
    public boolean parsePdu() {
        boolean beSuccess = super.parsePdu();
        byte[] data = getPayload();
        if (beSuccess) {

            //取 前4字节
            if (data != null && data.length > 0) {
                ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
                // Payloads of 1 to 3 bytes throw BufferUnderflowException here, which escapes the
                // constructor; bytes after the fourth are ignored.
                int value = buffer.getInt();
                String s = value + "";
                // Example: 00 00 04 D2 is 1234 and becomes "001234"; values with six or more
                // digits stay unchanged.
                for (int i = 0, size = 6 - s.length(); i < size; i++) {
                    s = "0" + s;
                }
                this.pwd = s;
            } else {
                return false;
            }

        }
        return beSuccess;
    }

    public String getPwd() {
        return pwd;
    }

    @Override
    public String toString() {
        return "ZYPwdReceived.pwd=" + pwd;
    }

    public byte[] buildResponse(int req, boolean b) {
        byte[] data = new byte[]{(byte) (b ? 0x00 : 0x01)};
        return super.encodeWithLength(req, BlePduParser.CmdCode.CMD_ConnectPwd_received_resp.getCode(), 1, data);
    }
}
