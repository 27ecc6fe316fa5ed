/*
 * Builds and decodes the frame that all message classes extend: reqId byte, cmd byte, two-byte
 * big-endian length, payload, checksum byte. Outgoing frames get cmd from the CmdCode constructor
 * and data from setPayload. encode then writes the header, fills the checksum and passes the bytes
 * to BleTransport for encryption. Incoming bytes go to the other constructor, which calls
 * parsePdu; subclass overrides call this version first.
 */
package ble.message;

import app.ble.connect.BlePduParser;
import app.ble.connect.BleTransport;
import app.ble.util.ByteDump;
import app.ble.util.BleLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * pdu的构建与解析，格式：reqId(1) + cmd(1) + 长度(2) + 数据 + 校验和(1)
 */
public class BleFrame {
    public final int headerLength = 4;
    /**
     * Four header bytes plus one checksum byte.
     */
    public final int frameOverhead = 5;

    public int cmd;
    public int reqId;
    public int dataLen;
    public byte[] payload;
    public byte[] pdu;
    public BleTransport.EncryptMode encryptMode = BleTransport.EncryptMode.EncryptAllPdu;//加密
    public BleTransport handlerCallback;
    public boolean valid;

    public int requestUserId;

    public boolean isValid() {
        return valid;
    }

    public int getDataLen() {
        return dataLen;
    }

    /**
     * Encodes and caches on the first call, so later payload changes need buildPdu. Received
     * frames return the raw bytes given to the constructor.
     */
    public byte[] getPdu() {
        if (null == pdu) {
            pdu = encode(reqId, cmd, payload);
        }
        return pdu;
    }

    public BleTransport.EncryptMode getEncryptType() {
        return encryptMode;
    }

    public BleFrame(int reqId, BlePduParser.CmdCode cmd, BleTransport handlerCallback) {
        this.reqId = reqId;
        this.cmd = cmd == null ? 0 : cmd.getCode();
        this.handlerCallback = handlerCallback;
    }

    /**
     * 解析接收到的pdu
     *
     * @param pdu
     * @param handlerCallback
     */
    public BleFrame(byte[] pdu, BleTransport handlerCallback) {
        this.pdu = pdu;
        this.handlerCallback = handlerCallback;
        // Runs inside this constructor, so a subclass override executes before the subclass's own
        // field initializers, which then reset their fields.
        parsePdu();
    }

    public boolean parsePdu() {
        if (null != pdu && pdu.length >= 4) {
            byte sum = pdu[pdu.length - 1];
            byte checkSum = checksum(pdu);
            ByteBuffer data = ByteBuffer.wrap(pdu).order(ByteOrder.BIG_ENDIAN);
            data.position(0);
            this.reqId = data.get() & 0xFF;
            this.cmd = data.get() & 0xFF;
            dataLen = (data.get() & 0xFF) << 8 //
                    | (data.get() & 0xFF);
            // The length field also counts the checksum byte, so one is removed to get the payload
            // length.
            dataLen--;
            // checksum negates the sum of every byte, including the received checksum, so 0 means
            // the frame sums to 0 modulo 256.
            if (checkSum != 0) {
                valid = false;
                BleLog.error("BleMsg", "checkSum invalid sum: " + sum + "!=" + checkSum);
                return false;
            }
            if (dataLen >= 0 && pdu.length >= dataLen + frameOverhead) {

                payload = new byte[dataLen];
                if (dataLen > 0) {
                    data.get(payload);
                }
                valid = true;
            } else {
                BleLog.warn("BleMsg", "invalid data.len=" + dataLen + ",pdu.len=" + pdu.length + " " +
                        "" + ByteDump.toHex(pdu, true));
                valid = false;
                return false;
            }
            return true;
        } else {
            valid = false;
            BleLog.warn("BleMsg", "no pdu");
        }

        return false;
    }

    public int getReqId() {
        return reqId;
    }

    //校验和：使所有字节之和为0
    public byte checksum(byte[] pdu) {
        int sum = 0;
        for (byte b : pdu) {
            sum += b;
        }
        // Example: bytes 01 02 00 01 00 sum to 4, giving 0xFC, and 4 + 252 = 256.
        return (byte) (0 - sum & 0xFF);
    }

    public void setReqId(int reqId) {
        this.reqId = reqId;
    }

    public int getRequestUserId() {
        return requestUserId;
    }

    public void setRequestUserId(int requestUserId) {
        this.requestUserId = requestUserId;
    }

    public void setDataLen(int dataLen) {
        this.dataLen = dataLen;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    /**
     * len is not used; encode derives the length from data.
     */
    public byte[] encodeWithLength(int reqId, int cmd, int len, byte[] data) {
        return encode(reqId, cmd, data);
    }


    public byte[] encode(int reqId, int cmd, byte[] data) {
        int len;
        len = null == data ? 0 : data.length;

        ByteBuffer buf = ByteBuffer.allocate(len + frameOverhead).order(ByteOrder.BIG_ENDIAN);
        buf.put((byte) reqId);
        buf.put((byte) cmd);
        // The length covers the checksum byte and is cut to 16 bits.
        len++;
        buf.put((byte) ((len >> 8) & 0xFF));
        buf.put((byte) (len & 0xFF));
        if (data != null)
            buf.put(data);
        byte[] pdu = buf.array();
        // The last byte is still 0 from allocation, so this value makes the whole frame sum to 0.
        pdu[pdu.length - 1] = checksum(pdu);


        String msg = this.getClass().getSimpleName();
        byte checkSum = checksum(pdu);

        // Either branch passes the checksummed frame to encodeData with encryptMode; without a
        // handler the plain frame is returned.
        if (null != handlerCallback) {
            if (encryptMode == BleTransport.EncryptMode.EncryptAllPdu) {
                //加密整条pdu
                pdu = handlerCallback.encodeData(encryptMode, pdu);
            } else {
                pdu = handlerCallback.encodeData(encryptMode, pdu);
            }
        }
        return pdu;
    }


    public int getCmd() {
        return cmd;
    }

    public byte[] getPayload() {
        return payload;
    }

    public byte[] buildPdu() {
        pdu = encode(reqId, cmd, payload);
        return pdu;
    }

    /**
     * 构建并发送
     */
    public void send() {
        // Re-encodes each time so payload edits are sent; needs a non-null handlerCallback.
        buildPdu();
        handlerCallback.writeData(getEncryptType(), pdu);
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }
}
