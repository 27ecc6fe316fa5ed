/*
 * Builds and reads the session-key request frame. The sending constructor lays out the encrypted
 * key, a 0x0A separator, a default-key flag, another 0x0A and a four-byte big-endian check value.
 * The check is a table-driven CRC over the key, flag and random number, and the frame is marked to
 * go out unencrypted. The receiving constructor splits the same layout back into key, flag and
 * trailing integer.
 */
package ble.pdu;

import app.ble.connect.BlePduParser;
import app.ble.connect.BleTransport;
import app.ble.util.ByteDump;
import app.ble.util.BleLog;

import ble.message.BleFrame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;

public class SendSessionKeyMessage extends BleFrame {
    private byte[] sessionKey;//加密后的
    private byte useDefKeyFlag;
    /**
     * When parsing, this is filled from the payload's last four bytes, read big-endian.
     */
    private int random;

    public SendSessionKeyMessage(int reqId, int random, byte[] sessionKeyEncrypt, boolean isUseDefKey, String defKey, String timestamp, BleTransport handlerCallback) {
        super(reqId, BlePduParser.CmdCode.CMD_SendSessionKey_req, handlerCallback);
        byte[] keyBytes;
        // A null key is treated as zero-length, so the frame still carries the flag, the
        // separators and the check.
        if (sessionKeyEncrypt == null) {
            keyBytes = new byte[0];
        } else {
            keyBytes = sessionKeyEncrypt;
        }
        // This buffer only feeds the check value: key bytes, then the flag, then random as a
        // big-endian int. A 16-byte key gives 21 bytes.
        ByteBuffer bb = ByteBuffer.allocate(keyBytes.length + 4 + 1).order(ByteOrder.BIG_ENDIAN);
        bb.put(keyBytes);
        bb.put(isUseDefKey ? (byte) 0x01 : (byte) 0x00);
        bb.putInt(random);
        byte[] array = bb.array();//拼接完成
        final CRC32 crc32 = new CRC32();
        crc32.update(array);
        long crcValue = crc32.getValue();
        //校验值取自 key + 标志 + 随机数 的CRC
        long check = updateCrc(0xFFFFFFFFL, array, array.length);
        BleLog.warn("SendSessionKeyMsg", isUseDefKey ? "使用默认密码:isKeyNull=" + (defKey != null) : "使用SessionKey");

        if (isUseDefKey) {
            String sendKeyDesc = "使用默认密码:" + defKey + "，t=" + timestamp;
        }


        int bbCapacity = bb.capacity();
        String hexRandom = Integer.toHexString(random);


        int keylen = keyBytes.length;

        ByteDump.dump(keyBytes, true);
        ByteDump.dump(array, true);

        // The payload holds the key, two separators, one flag byte and four check bytes, so a
        // 16-byte key yields 23 bytes.
        int bs = keylen
                + 1
                + 1
                + 1
                + 4;
        bb = ByteBuffer.allocate(bs).order(ByteOrder.BIG_ENDIAN);

        bb.put(keyBytes);
        bb.put((byte) 0x0A);//固定分隔符
        bb.put(isUseDefKey ? (byte) 0x01 : (byte) 0x00);
        bb.put((byte) 0x0A);//固定分隔符
        try {
            // Keeps the low 32 bits. Because updateCrc starts at 0xFFFFFFFF and applies no final
            // inversion, this is the bitwise complement of the standard CRC-32 from
            // java.util.zip.CRC32.
            int last4 = (int) (check);
            bb.putInt(last4);
            String s = Integer.toHexString(last4);
            String l = Long.toHexString(check);
            String crcHex = Integer.toHexString(((int) crcValue));
            String crcLongHex = Long.toHexString(crcValue);
        } catch (Exception e) {
            e.printStackTrace();
        }

        setPayload(bb.array());

        this.encryptMode = BleTransport.EncryptMode.NOEncrypt;//不需要加密
    }

    public SendSessionKeyMessage(byte[] receivedPdu, BleTransport bleMsgHandlerCallback) {
        super(receivedPdu, bleMsgHandlerCallback);
        this.parsePdu();
        this.encryptMode = BleTransport.EncryptMode.NOEncrypt;//不需要加密
    }


    @Override
    public boolean parsePdu() {
        boolean ret = super.parsePdu();

        // At least 8 bytes are needed: the 7 fixed bytes plus one key byte.
        if (this.payload == null || this.payload.length < 8) {
            this.valid = false;
            return false;
        }
        byte[] array = this.payload;
        int length = array.length;
        ByteBuffer bb = ByteBuffer.wrap(array).order(ByteOrder.BIG_ENDIAN);
        bb.position(0);

        // The key takes whatever remains after the 7 fixed bytes; for example, a 23-byte payload
        // leaves a 16-byte key.
        byte[] sessionKey = new byte[length - 4 - 1 - 1 - 1];
        bb.get(sessionKey);
        this.sessionKey = sessionKey;

        int dot = bb.get();//分隔符
        this.useDefKeyFlag = bb.get();//是否使用默认密码
        int dot1 = bb.get();//分隔符
        this.random = bb.getInt();

        return ret;
    }

    public byte[] getSessionKey() {
        return sessionKey;
    }

    public int getRandom() {
        return random;
    }

    public byte getUseDefKeyFlag() {
        return useDefKeyFlag;
    }

    public byte[] buildResponse(int reqId, boolean isSuccess) {
        byte[] pl = new byte[1];
        pl[0] = isSuccess ? (byte) 0x00 : (byte) 0x01;
        return super.encodeWithLength(reqId, BlePduParser.CmdCode.CMD_SendSessionKey_resp.getCode(), pl.length, pl);
    }

    /**
     * Each byte is XORed into the low byte of the running value to pick a table entry. That entry
     * is then XORed with the value shifted right by eight.
     */
    private long updateCrc(long crc, byte[] dataBuffer, int length) {
        long[] CRC32_Table = this.buildCrcTable();
        for (int j = 0; j < length; j++) {
            crc = CRC32_Table[(int) ((crc ^ dataBuffer[j]) & 0xff)] ^ (crc >> 8);
        }
        return crc;
    }

    /**
     * Fills the 256 reflected CRC-32 entries for polynomial 0xEDB88320. Each byte value is shifted
     * eight times, and the polynomial is XORed in whenever the dropped bit is 1.
     */
    private long[] buildCrcTable() {
        long ulPolynomial = 0xEDB88320L;
        long[] crcTable = new long[256 * 4];
        // 256 values representing ASCII character codes.
        for (int i = 0; i <= 0xFF; i++) {
            long ulCRC = i;
            for (int j = 8; j > 0; j--)
                if ((ulCRC % 2) != 0)
                    ulCRC = (ulCRC >> 1) ^ ulPolynomial;
                else
                    ulCRC >>= 1;
            crcTable[i] = ulCRC;
        }
        return crcTable;
    }
}
