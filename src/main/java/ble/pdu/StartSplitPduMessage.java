/*
 * Builds and reads the frame that opens a split transfer. Its payload is a two-byte big-endian
 * chunk data length followed by the chunk count. The sending constructor always writes the count
 * in two bytes, while parsePdu, after the base parse, also accepts a one-byte count.
 */
package ble.pdu;

import app.ble.connect.BlePduParser;
import app.ble.connect.BleTransport;
import app.ble.util.ByteDump;

import ble.message.BleFrame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class StartSplitPduMessage extends BleFrame {
    private int packetDataLen;
    private int packetTotalCount;

    public StartSplitPduMessage(BleTransport.EncryptMode bleEncryptType, int reqId, int pktDataLen, int pktTotalCount, BleTransport handlerCallback) {
        super(reqId, BlePduParser.CmdCode.CMD_Start_Split_PDU_req, handlerCallback);
        // For example, a chunk length of 20 and 3 chunks give the payload 00 14 00 03.
        ByteBuffer bb = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN);
        bb.put((byte) ((pktDataLen >> 8) & 0xFF));
        bb.put((byte) ((pktDataLen) & 0xFF));
        bb.put((byte) ((pktTotalCount >> 8) & 0xFF));
        bb.put((byte) ((pktTotalCount) & 0xFF));
        this.setPayload(bb.array());
        this.encryptMode = bleEncryptType;
    }

    @Override
    public BleTransport.EncryptMode getEncryptType() {
        return super.getEncryptType();
    }

    @Override
    public boolean parsePdu() {
        boolean ret = super.parsePdu();
        byte[] array = getPayload();
        int dataLen = getDataLen();
        ByteDump.dump(getPayload(), true);

        //负载: 2字节包数据长度，随后为1或2字节的包个数
        if (ret && array != null && array.length > 0 && getDataLen() > 0 && dataLen >= 3) {
            ByteBuffer bb = ByteBuffer.wrap(array).order(ByteOrder.BIG_ENDIAN);
            bb.position(0);
            this.packetDataLen = ((bb.get() & 255) << 8) + (bb.get() & 255);
            // With exactly 3 declared bytes, byte 8 of the raw frame decides the count width. If
            // it is absent or 0, the count is one byte, so payload 00 14 05 gives length 20 and
            // count 5.
            if (dataLen < 4) {
                //数据长度不足4时，按 pdu[8] 判断包个数占1字节还是2字节
                if (pdu.length <= 8 || pdu[8] == 0) {
                    this.packetTotalCount = bb.get() & 255;
                } else {
                    this.packetTotalCount = ((bb.get() & 255) << 8) + (bb.get() & 255);
                }
            } else {
                this.packetTotalCount = ((bb.get() & 255) << 8) + (bb.get() & 255);
            }
            ByteDump.dump(this.pdu, true);
        }

        // Returns the base parse result, not whether the fields were read.
        return ret;
    }

    public int getPacketTotalCount() {
        return packetTotalCount;
    }

    public int getPacketDataLen() {
        return packetDataLen;
    }


    public byte[] buildResponse(int reqId, boolean isSuccess) {
        byte[] pl = new byte[1];
        pl[0] = isSuccess ? (byte) 0 : (byte) 1;
        return super.encodeWithLength(reqId, BlePduParser.CmdCode.CMD_Start_Split_PDU_resp.getCode(), pl.length, pl);
    }

    public StartSplitPduMessage(byte[] receivedPdu, BleTransport bleMsgHandlerCallback) {
        super(receivedPdu, bleMsgHandlerCallback);
        this.parsePdu();
        this.encryptMode = BleTransport.EncryptMode.EncryptAllPdu;
    }
}
