/*
 * Carries one numbered chunk of a split transfer. encode serialises an outgoing chunk as reqId,
 * cmd, a two-byte index, a length byte, the data and a trailing checksum. The result is passed to
 * the transport's encodeData with the chunk's encryption mode. parsePdu decodes an incoming frame,
 * checks its checksum and declared length, and then copies the data into the payload and sets
 * valid.
 */
package ble.pdu;

import app.ble.connect.BlePduParser;
import app.ble.connect.BleTransport;
import app.ble.util.ByteDump;
import app.ble.util.BleLog;

import ble.message.BleFrame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SplitPduMessage extends BleFrame {

    private int packetIndex;
    private int packetDataLen;


    public SplitPduMessage(BleTransport.EncryptMode bleEncryptType, int reqId, int pktIndex, int pktDataLen, byte[] data, BleTransport handlerCallback) {
        super(reqId, BlePduParser.CmdCode.CMD_Split_PDU_received, handlerCallback);
        this.packetIndex = pktIndex;
        // The length comes from the array itself, so data must be non-null. encode later writes
        // this value plus one as the length byte.
        this.packetDataLen = data.length;
        setPayload(data);
        this.encryptMode = bleEncryptType;
    }

    public SplitPduMessage(byte[] receivedPdu, BleTransport bleMsgHandlerCallback) {
        super(receivedPdu, bleMsgHandlerCallback);
        this.encryptMode = BleTransport.EncryptMode.EncryptAllPdu;
        this.parsePdu();
    }


    @Override
    public boolean isValid() {
        return this.valid;
    }

    @Override
    public BleTransport.EncryptMode getEncryptType() {
        return this.encryptMode;
    }

    @Override
    public void send() {
        super.send();
    }


    @Override
    public boolean parsePdu() {
        // Six bytes is the smallest frame: five header bytes plus the checksum.
        if (this.pdu != null && this.pdu.length >= 6) {

            byte checkSum = this.pdu[this.pdu.length - 1];
            // A frame is accepted only when checksum over the whole frame, stored checksum byte
            // included, yields 0.
            byte cs = this.checksum(this.pdu);

            ByteBuffer bb = ByteBuffer.wrap(this.pdu).order(ByteOrder.BIG_ENDIAN);
            bb.position(0);
            this.reqId = bb.get() & 255;
            this.cmd = bb.get() & 255;
            this.packetIndex = ((bb.get() & 255) << 8)
                    + (bb.get() & 255);//包索引
            // The length byte counts one extra byte, so 0x15 gives 20 data bytes. A length byte of
            // 0 or 1 gives a non-positive length, which is rejected below.
            this.packetDataLen = this.dataLen = (bb.get() & 255) - 1;//已处理过的数据长度减1(消除分隔符)

            int dataOffset = 5;//reqId、cmd、包索引(2字节)、长度 所占字节数
            int ra0 = dataLen + dataOffset;

            int len1 = pdu.length;
            int len2 = this.pdu.length;
            int reqId = this.reqId;
            int cmd = this.cmd;
            int datalen = dataLen;
            int dataoffset = dataLen;
            int total = pdu.length;
            int right = dataLen + dataOffset;

            if (packetDataLen + dataOffset < pdu.length) {
                String last = (int) pdu[packetDataLen + dataOffset] + ".包：" + ByteDump.dump(pdu, true);
            }



            if (cs != 0) {
                this.valid = false;
                BleLog.error("BleMsgSplit", "checkSum invalid sum : " + checkSum + "!=" + cs);
                return false;
            } else {
                if (dataLen > 0) {
                    // Header, data and checksum must all fit; for example, 20 data bytes need at
                    // least 26 frame bytes.
                    if (pdu.length < dataLen + dataOffset + 1) {
                        BleLog.warn("BleMsgSplit", "invalid data.len=" + dataLen + ",pdu.len=" + pdu.length+" "+ ByteDump.dump(this.pdu,true));
                        this.valid = false;
                        return false;
                    }

                    byte[] payload = new byte[dataLen];
                    // Reads from offset 5, because the five header reads have already advanced the
                    // buffer position.
                    bb.get(payload);
                    this.payload = payload;
                    this.valid = true;
                    return true;
                } else {
                    BleLog.warn("BleMsgSplit", "invalid data.len=" + dataLen + ",pdu.len=" + pdu.length+" "+ ByteDump.dump(this.pdu,true));
                    this.valid = false;
                    return false;
                }
            }
        } else {
            this.valid = false;
            BleLog.warn("BleMsg", "no pdu");
            return false;
        }
    }

    public int getPacketIndex() {
        return packetIndex;
    }

    public int getPacketDataLen() {
        return packetDataLen;
    }

    @Override
    public String toString() {
        byte[] pl = this.getPayload();
        String pls = pl == null ? "" : ByteDump.dump(this.getPayload(), false);
        return "CMD_Split_PDU_received" + ".pdu=" + pls;
    }

    public byte[] buildPacket(byte[] data) {
        return this.encode(this.reqId, this.getCmd(), data);
    }

    public byte[] buildResponse(int reqId, boolean isSuccess) {
        byte[] pl = new byte[1];
        pl[0] = isSuccess ? (byte) 0 : (byte) 1;
        return super.encodeWithLength(reqId, BlePduParser.CmdCode.CMD_Split_PDU_received.getCode(), pl.length, pl);
    }

    @Override
    public byte[] encode(int reqId, int cmd, byte[] data) {
        // Five header bytes plus the data, with one more byte reserved for the checksum.
        int dl = 5;
        if (data != null) {
            dl += data.length;
        }
        ByteBuffer bb = ByteBuffer.allocate(dl + 1).order(ByteOrder.BIG_ENDIAN);
        bb.put((byte) reqId);
        bb.put((byte) cmd);
        //包索引
        bb.put((byte) ((this.packetIndex >> 8) & 0xFF));
        bb.put((byte) ((this.packetIndex) & 0xFF));
        //增加1个终止符
        bb.put((byte) (this.packetDataLen + 1));
        if (data != null) {
            bb.put(data);
        }
        // Index 0x0102 with 3 data bytes gives reqId, cmd, 01, 02, 04, the three bytes, then the
        // checksum: 9 bytes in all.
        byte[] pdu = bb.array();

        // The checksum slot is still 0 when checksum runs, so the stored value reflects only the
        // preceding bytes.
        pdu[pdu.length - 1] = this.checksum(pdu);
        byte xor = this.checksum(pdu);
        // Without a transport, the raw frame is returned unencoded.
        return this.handlerCallback != null ? this.handlerCallback.encodeData(this.encryptMode, pdu) : pdu;

    }
}
