/*
 * Builds an unencrypted ping frame whose one-byte payload is masterType. getEncryptType reports
 * the NOEncrypt mode, and encode passes straight through to the base class.
 */
package ble.message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.ble.connect.BleTransport;
import app.ble.connect.BlePduParser;

public class PingRequest extends BleFrame {


    /**
     * 构造不加密的Ping请求
     *
     * @param paramSN 数据流水号
     * @param masterType 放入payload的一个字节
     * @param handlerCallback 消息回调
     */
    public PingRequest(int paramSN, int masterType, BleTransport handlerCallback) {

        super(paramSN, BlePduParser.CmdCode.CMD_Ping_req, handlerCallback);
        ByteBuffer cmdPayloadByteBuffer = ByteBuffer.allocate(1).order(ByteOrder.BIG_ENDIAN);

        // The int is cast to a byte, so only its low 8 bits are sent: 0x1FF becomes 0xFF.
        cmdPayloadByteBuffer.put((byte)masterType);

        this.setPayload(cmdPayloadByteBuffer.array());

        // This is assigned after the base constructor has run, so it is the value getEncryptType
        // returns.
        encryptMode = BleTransport.EncryptMode.NOEncrypt;


    }

    @Override
    public BleTransport.EncryptMode getEncryptType() {
        return encryptMode;
    }


    @Override
    public boolean parsePdu() {
        return super.parsePdu();


    }



    @Override
    public byte[] encode(int sn, int cmdCode, byte[] cmdPdu) {


        return super.encode(sn,cmdCode,cmdPdu);

    }

}
