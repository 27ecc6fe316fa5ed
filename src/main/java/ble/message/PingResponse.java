/*
 * Parses an unencrypted ping reply that carries either a big-endian random number with a flag, or
 * the flag alone. getCmd reports the ping-response code whatever the frame held.
 */
package ble.message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.ble.connect.BleTransport;
import app.ble.connect.BlePduParser;

public class PingResponse extends BleFrame {


    /**
     * Ping的时候产生的随机数
     */
    private int random;

    /**
     * Ping的Flag，对应字节为0时为true
     */
    private boolean pingFlag;

    /**
     * 直接传递接收到的数据，数据在parsePdu()中解析，该消息不加密
     *
     * @param cmdPdu               a byte array.
     * @param bleMsgHandlerCallback 消息回调
     */
    public PingResponse(byte[] cmdPdu, BleTransport bleMsgHandlerCallback) {
        super(cmdPdu, bleMsgHandlerCallback);
        this.encryptMode = BleTransport.EncryptMode.NOEncrypt;
    }

    @Override
    public boolean parsePdu() {
        boolean isValid = super.parsePdu();
        byte[] payload = getPayload();
        // A non-null empty payload still returns the base result, with both fields unchanged.
        if (isValid && payload != null) {

            // In the long form, bytes 0–3 are the random int, byte 4 is skipped and byte 5 is the
            // flag, which is true when 0. For example, 00 00 01 02 xx 00 gives random 258 and
            // pingFlag true.
            if (payload.length >= 6) {



                ByteBuffer cmdPayloadByteBuffer = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN);
                cmdPayloadByteBuffer.position(0);

                // 读取返回的随机数
                random = cmdPayloadByteBuffer.getInt();
                cmdPayloadByteBuffer.get();

                pingFlag = cmdPayloadByteBuffer.get() == 0;

            } else if (payload.length > 0) {
                pingFlag = (payload[0] == 0);
            }


        } else {
            isValid = false;
        }


        return isValid;


    }

    public boolean getPingFlag() {
        return pingFlag;
    }

    /**
     * 返回Ping时候的随机数
     *
     * @return int random
     */
    public int getRandom() {
        return this.random;
    }


    @Override
    public String toString() {
        return "ZYPingResp.random=" + this.random;
    }

    @Override
    public int getCmd() {
        return BlePduParser.CmdCode.CMD_Ping_resp.getCode();
    }
}
