/*
 * Builds an outgoing frame that sets the connection password, with the password's bytes as the
 * whole payload.
 */
package ble.message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.ble.connect.BleTransport;
import app.ble.connect.BlePduParser;

public class SetConnectPwdRequest extends BleFrame {


    /**
     * @param paramSN              数据流水号
     * @param connectPwd           a {@link String} object.
     * @param bleMsgHandlerCallback 消息回调
     */
    public SetConnectPwdRequest(int paramSN, String connectPwd, BleTransport bleMsgHandlerCallback) {
        super(paramSN, BlePduParser.CmdCode.CMD_SetConnectPwd_req,bleMsgHandlerCallback);
        byte[] connectPwdByts;
        // A null password becomes an empty payload instead of throwing.
        if(connectPwd==null) {
            connectPwdByts=new byte[0];
        }
        else {
            // getBytes() uses the platform default charset, so "123456" gives six bytes, but
            // non-ASCII characters may vary in length.
            connectPwdByts=connectPwd.getBytes();
        }

        int pwdLen=0;
        if(connectPwdByts!=null) {
            pwdLen=connectPwdByts.length;
        }

        // The buffer is sized exactly to the password, so array() returns only its bytes with no
        // padding; a size of zero yields an empty array.
        ByteBuffer cmdPayloadByteBuffer = ByteBuffer.allocate(pwdLen).order(ByteOrder.BIG_ENDIAN);
        if(pwdLen>0) {
            cmdPayloadByteBuffer.put(connectPwdByts);
        }
        this.setPayload(cmdPayloadByteBuffer.array());
    }

    @Override
    public boolean parsePdu() {
        return super.parsePdu();
    }

}
