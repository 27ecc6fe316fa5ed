/*
 * Builds and parses the binary transmit packet exchanged between endpoints. createNewBuffer writes
 * a fixed header from a ZYTransmitDataItem: a length-prefixed protocol name, the version, an
 * unsigned 16-bit sequence number, four flag bytes and two 20-byte key hashes. It then appends the
 * bytes from the item's ZYTransmitPayloadInfo.getPackedResult. The byte[] constructor runs
 * deserializePdu, which reads the same header, turns the key hashes back into Base64 strings and
 * hands the rest to a ZYTransmitPayloadInfo that parses it at once; a payload may start with a
 * 4-byte option header whose option1 bitmask tells which ZYTransmitExtend records follow, in the
 * order session key (1), timeout (2), child devices (4). ZYTransmitPayloadInfo caches its packed
 * bytes and uses shouldPack to mark them stale, so content or extend changes must go through its
 * setters or addExendInfo to reach the wire.
 */
package com.alnolor.common.endpoint.gen;

import android.util.Base64;

import com.alnolor.client.session.NativeCodecInit;
import com.alnolor.zy.event.ZYTransmitDataEnumTypes;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

/**
 * 透传数据，报文结构分类：
 * 1、固定头部：{@link ZYTransmitDataItem};
 * 2、payload选项头部：{@link ZYTransmitPayloadInfo}，包括{@link ZYTransmitExtend}列表;
 * 3、可变长度数据内容 {@link ZYTransmitPayloadInfo#subContentData};
 */
public class TransmitDataInfo{
    String TAG = "TransmitDataInfo";
    protected int ver = 0;
    /**
     * Taken from the sequence number when a packet is decoded; on the send side it stays whatever
     * the constructor or setRequestId gave.
     */
    protected int requestId;
    protected ZYTransmitDataItem transmitData;

    public TransmitDataInfo(ZYTransmitDataItem transmitData, int requestId) {
        this.transmitData = transmitData;
        this.requestId = requestId;
    }

    /**
     * The whole packet is decoded inside this constructor, so a truncated array surfaces here as a
     * BufferUnderflowException.
     */
    public TransmitDataInfo(byte[] receivedPacket) {
        deserializePdu(receivedPacket);
    }

    /**
     * These option values double as bits of the payload's option1 byte, so they must stay distinct
     * powers of two.
     */
    private static final int opVAesSessionKey = 1;
    private static final int opVAuthTimeout = 2;
    private static final int opVChildDevInfo = 4;

    /**
     * Checks a length read from the packet before an array of that size is allocated. A negative
     * length would otherwise throw NegativeArraySizeException and an oversized one would allocate
     * before the read failed; both now end in the same BufferUnderflowException that ByteBuffer
     * throws for a short read.
     */
    private static void requireReadable(int length, ByteBuffer buffer) {
        if (length < 0 || length > buffer.remaining()) {
            throw new BufferUnderflowException();
        }
    }


    /**
     * Sums the protocol name, 2 bytes for its length prefix, 1 for the version, 2 for seqNum, 4
     * flag bytes and two 20-byte key hashes. With the default name "pt" (protocolLen 2) that is
     * 2+2+1+2+4+40 = 51, the value also used when no item is set.
     */
    private int getFixHeaderSize() {
        return transmitData == null? 51: transmitData.protocolLen + 2
                + 1
                + 2
                + 4
                + 20 * 2;
    }


    /**
     * transmitData and its payloadInfo must be set, and protocolName must encode to exactly
     * protocolLen bytes, because the buffer is sized by getSize from protocolLen and the payload's
     * packed length. getSize already packs and caches the payload, so the later getPackedResult
     * returns that same array and size and content agree.
     */
    public byte[] createNewBuffer() {
        new StringBuilder("request.serialize.transmit.bufferAll.data.len=").append(getSize()).append(",  ").append(transmitData);

        ByteBuffer buffer = ByteBuffer.allocate(getSize());
        ZYTransmitDataItem transmitData = this.transmitData;
        buffer.putShort(transmitData.protocolLen);
        buffer.put(transmitData.protocolName.getBytes());
        buffer.put(transmitData.protocolVersion);
        // seqNum travels as an unsigned 16-bit value.
        buffer.putShort((short) transmitData.seqNum);
        // flag 1,2,3,4
        int flag1 = 0;
        // Flag byte 1 holds bit 0 = request, bit 1 = zip, bits 2-3 encryptType, bits 4-5 authType,
        // bits 6-7 endpoint type. The parts are added, so each type must be 0..3 or it spills into
        // the next field. Example: request, no zip, encryptType 1, authType 2, type 0 gives 1 + 4
        // + 32 = 37.
        flag1 += (transmitData.isRequest ? 1 : 0 & 0x1) << 0;
        flag1 += (transmitData.isZip ? 1 : 0 & 0x1) << 1;
        flag1 += transmitData.encryptType << 2;
        flag1 += transmitData.authType << 4;
        flag1 += transmitData.endpointToEnpointType << 6;
        new StringBuilder().append(flag1).append(":flag1.offset:").append(6);


        int flag2 = 0;
        // Flag byte 2 holds ackType in the low nibble (0..15) and sets bit 4 when the content is
        // not ZY content; deserializePdu reads a zero high nibble back as ZY content.
        flag2 += transmitData.ackType << 0;
        flag2 += (!transmitData.isZyContent() ? 1 : 0 & 0x1) << 4;
        new StringBuilder().append(flag2).append(":flag2.offset:").append(4);

        int flag3 = 0;
        // deserializePdu reads back only the low two bits of qosLevel.
        flag3 += transmitData.qosLevel << 0;

        int flag4 = 0;
        final boolean hadPayloadDT = transmitData.payloadInfo != null && transmitData.payloadInfo.hadPayloadDT();
        // Bit 7 of flag 4 tells the reader that the payload starts with the 4-byte option header;
        // it must agree with hadPayloadDT so both sides find the content at the same offset.
        flag4 += (hadPayloadDT ? 1 : 0 & 0x1) << 7;
        new StringBuilder().append(flag4).append(":flag4.hadDT:").append(hadPayloadDT);

        buffer.put((byte) flag1);
        buffer.put((byte) flag2);
        buffer.put((byte) flag3);
        buffer.put((byte) flag4);

        // keyhash
        final int lastPosition = buffer.position();
        // Each hash takes exactly 20 bytes. A null hash leaves 20 zero bytes, because
        // putKeyhashBytes still advances the position and the allocated buffer starts zeroed.
        putKeyhashBytes(transmitData.sourceKeyhash, 20, buffer);
        putKeyhashBytes(transmitData.targetKeyhash, 20, buffer);
        // putKeyhashBytes already leaves the position here; setting it again ties the payload
        // start to the fixed 40-byte hash area.
        final int headerEnd = lastPosition + 40;
        ((Buffer) buffer).position(headerEnd);
        // payloadInfo
        buffer.put(transmitData.payloadInfo.getPackedResult());

        // buffer.array() is the backing array itself, exactly getSize bytes long.
        final byte[] newBuffer = buffer.array();


        new StringBuilder("request(flag1~4=").append(flag1).append("+").append(flag2).append("+").append(flag3)
                .append("+").append(flag4).append("=").append(flag1 + flag2 + flag3 + flag4)
                .append(").serialize.transmit.bufferAll.header=").append(headerEnd)
                .append(",data.len=").append(buffer.capacity())
                .append(",content=").append(Arrays.toString(newBuffer));

        return newBuffer;
    }

    /**
     * Reads the fields in the order createNewBuffer writes them, and seqNum also becomes
     * requestId. A read past the end throws BufferUnderflowException, and every byte after the two
     * hashes is handed on as payload.
     */
    void deserializePdu(byte[] databuffer) {
        final int bufferSize = databuffer.length;
        ByteBuffer buffer = ByteBuffer.wrap(databuffer);


        // protocolLen is a signed short, so a value with bit 15 set arrives negative and
        // requireReadable rejects it.
        short protocolLen = buffer.getShort();
        requireReadable(protocolLen, buffer);
        byte[] protocolNameBuf = new byte[protocolLen];
        buffer.get(protocolNameBuf);
        String protocolName = new String(protocolNameBuf);
        byte protocolVersion = buffer.get();

        // The mask restores the unsigned range 0..65535 of the 16-bit sequence number.
        int seqNum = buffer.getShort() & 0xFFFF;
        // flag
        byte flag1 = buffer.get();
        byte flag2 = buffer.get();
        byte flag3 = buffer.get();
        byte flag4 = buffer.get();

        // 基本信息
        final int r = (flag1 & 0x1) >> 0;
        // The masks mirror the layout written by createNewBuffer. The flags are signed bytes, but
        // masking before shifting keeps each field in range; flag1 of 37 yields request 1, zip 0,
        // encryptType 1, authType 2 and endpoint type 0.
        final int zipType = (flag1 & 0x2) >> 1;
        final int encryptType = (flag1 & 0xc) >> 2;
        final int authType = (flag1 & 0x30) >> 4;
        final int endpointVsEndpointType = (flag1 & 0xc0) >> 6;
        final int ackType = (flag2 & 0xf) >> 0;
        // A zero high nibble means ZY content, the reverse of the bit that createNewBuffer sets
        // for non-ZY content.
        final int zyContent = (flag2 & 0xf0) >> 4;
        final int hadPayloadDt = (flag4 & 0x80) >> 7;
        final byte qosLevel = (byte) ((flag3 & 0x3) >> 0);
        // keyhash
        byte[] sourceKeyhashBytesB = new byte[20];
        // The raw 20-byte hash becomes a Base64 string. Base64.DEFAULT appends a line break, and
        // trim removes it, leaving the 28-character form that putKeyhashBytes recognises when the
        // item is sent again.
        buffer.get(sourceKeyhashBytesB);
        NativeCodecInit.zhuyunit();
        byte[] sourceKeyhashBytes = Base64.encode(sourceKeyhashBytesB, Base64.DEFAULT);
        String sourceKeyhash = new String(sourceKeyhashBytes).trim();

        byte[] targetKeyhashBytesB = new byte[20];
        buffer.get(targetKeyhashBytesB);
        NativeCodecInit.zhuyunit();
        byte[] targetKeyhashBytes = Base64.encode(targetKeyhashBytesB, Base64.DEFAULT);
        String targetKeyhash = new String(targetKeyhashBytes).trim();
        // payload
        int allLen = bufferSize;
        // Everything after the 49 + protocolLen header bytes is payload; a packet of exactly
        // header size leaves payloadSubContent null.
        int payloadLen = allLen - buffer.position();
        byte[] payloadSubContent = null;
        if (payloadLen > 0) {
            payloadSubContent = new byte[payloadLen];
            buffer.get(payloadSubContent);
        }

        requestId = seqNum;
        // This constructor parses the payload at once, using hadPayloadDt to decide whether the
        // option header is present, and marks the payload encrypted when encryptType is non-zero.
        // qosLevel is not among its arguments and is assigned directly below.
        ZYTransmitDataItem transmitDataItem = new ZYTransmitDataItem(hadPayloadDt == 1, seqNum, payloadSubContent, sourceKeyhash, targetKeyhash, endpointVsEndpointType, authType, encryptType, ackType);
        transmitDataItem.setIsZyContent(zyContent == 0);
        transmitDataItem.setRequest(r == 1);
        transmitDataItem.setZip(zipType == 1);
        transmitDataItem.setSeqNum(seqNum);
        transmitDataItem.setProtocolLen(protocolLen);
        transmitDataItem.setProtocolName(protocolName);
        transmitDataItem.setProtocolVersion(protocolVersion);
        transmitDataItem.qosLevel = qosLevel;

        transmitData = transmitDataItem;
        new StringBuilder("r=" + r + ", hadDT:" + hadPayloadDt + ", flag(offset:12:" + flag1 + "," + flag2 + "," + flag3 + "," + flag4 + ").解析Transmit结果：").append(this);
    }


    public int getRequestId() {
        return requestId;
    }

    /**
     * Example: default protocol "pt", no option header and 10 content bytes give 51 + 10 = 61.
     * Calling this packs the payload if it is stale, so it also refreshes the cached packed bytes.
     */
    public int getSize() {
        return transmitData == null?51
                :getFixHeaderSize() + (transmitData.payloadInfo == null ? 0 : transmitData.payloadInfo.getRequestPayloadTotalLen());
    }


    public ZYTransmitDataItem getTransmitData() {
        return transmitData;
    }


    /**
     * A hash in the 28-character Base64 form of 20 bytes (one '=' of padding) is decoded back to
     * raw bytes. Any other non-null string is written as its first len platform-encoded bytes, so
     * it needs at least len of them. The position always ends len bytes after the start, so the
     * next field lands in its slot even when keyhash is null.
     */
    void putKeyhashBytes(String keyhash, int len, ByteBuffer buffer) {
        final int startFlag = buffer.position();
        if (keyhash != null && keyhash.length() == 28 && keyhash.contains("=")) { // 为Base64
            NativeCodecInit.zhuyunit();
            byte[] keyhashBytes = Base64.decode(keyhash, Base64.DEFAULT);
            buffer.put(keyhashBytes, 0, len);
            new StringBuilder(" Keyhash=").append(keyhash).append(",pos:").append(buffer.position()).append(" ").append(Arrays.toString(keyhashBytes));
        } else if (keyhash != null) {
            buffer.put(keyhash.getBytes(), 0, len);
        }

        ((Buffer) buffer).position(len + startFlag);
        new StringBuilder(" Keyhash=").append(keyhash)
                .append(",lastPos=").append(startFlag).append(", newPos:").append(buffer.position());
    }


    /**
     * Does not touch transmitData's seqNum, which is the value createNewBuffer writes.
     */
    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    /**
     * getSize and createNewBuffer read the item given here.
     */
    public void setTransmitData(ZYTransmitDataItem transmitData) {
        this.transmitData = transmitData;
    }

    @Override
    public String toString() {
        return "TransmitDataInfo{" +
                "TAG='" + TAG + '\'' +
                ", transmitData=" + transmitData +
                ", requestId=" + requestId +
                ", ver=" + ver +
                '}';
    }


    /**
     * Base of the payload's optional records. Each record is a one-byte data length followed by
     * its data, and optionValue is the bit it sets in option1; a record whose optionValue is 0 is
     * ignored by addExendInfo.
     */
    public static abstract class ZYTransmitExtend {
        protected int extendDataLen;
        protected int optionValue;

        public ZYTransmitExtend() {
        }

        /**
         * The cast keeps only the low 8 bits, so a data length above 127 turns negative; lengths
         * must stay within 0..127.
         */
        protected byte getDataLen() {
            return (byte) this.extendDataLen;
        }

        protected int getOptionValue() {
            return this.optionValue;
        }


        /**
         * Adds one byte for the length prefix; a 16-byte session key takes 17 bytes.
         */
        protected int getTotalLen() {
            return getDataLen() + 1;
        }

        /**
         * Must return getTotalLen bytes, because the payload buffer is sized from the sum of those
         * lengths.
         */
        protected abstract byte[] pack();

        /**
         * Must consume this record's bytes from the current position, since parseReceived reads
         * the next record straight after.
         */
        protected abstract void parse(ByteBuffer buffer);

        @Override
        public String toString() {
            return "Extend{" +
                    "optionV=" + getOptionValue() +
                    ", len=" + getDataLen() +
                    '}';
        }
    }

    public static class ZYTransmitExtendDataAesSessionKey extends ZYTransmitExtend {
        protected byte[] sessionKey16Byte;
        final byte sessionKeyBSLen = 16;
        private final int opV = TransmitDataInfo.opVAesSessionKey;

        /**
         * Used for parsing; the 16-byte length is a placeholder until parse reads the real length
         * byte.
         */
        protected ZYTransmitExtendDataAesSessionKey() {
            optionValue = opV;
            extendDataLen = sessionKeyBSLen;
        }

        /**
         * A null key leaves optionValue at 0, so addExendInfo drops the record and pack writes
         * nothing. Otherwise the data length is the key's own length, not fixed at 16.
         */
        public ZYTransmitExtendDataAesSessionKey(byte[] sessionKey16Byte) {
            if (sessionKey16Byte != null) {
                optionValue = opV;
                extendDataLen = sessionKey16Byte.length;
                this.sessionKey16Byte = sessionKey16Byte;
            }
        }

        public byte[] getSessionKey16Byte() {
            return sessionKey16Byte;
        }


        @Override
        protected byte[] pack() {
            if (getOptionValue() == 0) {
                return new byte[]{};
            }

            // The layout is the length byte followed by the key bytes, 17 bytes for a 16-byte key.
            ByteBuffer byteBuffer = ByteBuffer.allocate(getTotalLen());
            byteBuffer.put(getDataLen());
            new StringBuilder().append(getOptionValue()).append(" aes.Transmit.len:").append(getTotalLen()).append(", dataLen:").append(getDataLen());
            byteBuffer.put(sessionKey16Byte);
            new StringBuilder().append(getOptionValue()).append(" aes.Transmit.len:").append(getTotalLen()).append(", dataLen:").append(getDataLen())
                    .append(" pack.result:").append(Arrays.toString(byteBuffer.array()));
            return byteBuffer.array();
        }

        @Override
        protected void parse(ByteBuffer buffer) {
            // Reads the length byte and then exactly that many key bytes, leaving the buffer at
            // the next record.
            extendDataLen = buffer.get();
            requireReadable(extendDataLen, buffer);
            sessionKey16Byte = new byte[extendDataLen];
            buffer.get(sessionKey16Byte);
            new StringBuilder("buf.pos:").append(buffer.position()).append(",return  parse dataLen:").append(extendDataLen).append("...").append(Arrays.toString(sessionKey16Byte));
        }
    }

    public static class ZYTransmitExtendDataChildDevInfo extends ZYTransmitExtend {
        protected String sourceChildDev;
        protected String targetChildDev;
        protected boolean hadSourceChildDev;
        protected boolean hadTargetChildDev;
        private final int opV = TransmitDataInfo.opVChildDevInfo;

        protected ZYTransmitExtendDataChildDevInfo() {
            optionValue = opV;
        }

        /**
         * Both ids must be non-null. If either is missing, optionValue stays 0, so addExendInfo
         * drops the record and it packs to nothing. With both present the data is one flag byte
         * plus two 20-byte ids, 41 bytes, or 42 with the length prefix.
         */
        public ZYTransmitExtendDataChildDevInfo(String sourceChildDev, String targetChildDev) {
            hadSourceChildDev = sourceChildDev != null;
            hadTargetChildDev = targetChildDev != null;
            if (hadSourceChildDev && hadTargetChildDev) {
                this.sourceChildDev = sourceChildDev;
                this.targetChildDev = targetChildDev;

                optionValue = !hadSourceChildDev || !hadTargetChildDev ? 0 : opV;
                extendDataLen = 1 + (hadSourceChildDev ? 20 : 0) + (hadTargetChildDev ? 20 : 0);
            }
        }

        public String getSourceChildDev() {
            return sourceChildDev;
        }

        public String getTargetChildDev() {
            return targetChildDev;
        }

        public boolean isHadSourceChildDev() {
            return hadSourceChildDev;
        }

        public boolean isHadTargetChildDev() {
            return hadTargetChildDev;
        }

        @Override
        protected byte[] pack() {
            if (getOptionValue() == 0) {
                return new byte[]{};
            }

            ByteBuffer buffer = ByteBuffer.allocate(getTotalLen());
            buffer.put(getDataLen());
            new StringBuilder("childDev.Transmit.len:").append(getTotalLen()).append(", dataLen:").append(getDataLen());

            // 子设备标记
            int childDevFlag = 0;
            // Bit 0 marks a source id and bit 1 a target id; with both present the flag byte is 3,
            // and parse reads a 20-byte id for each set bit.
            childDevFlag = (hadSourceChildDev ? 1 & 0x1 : 0) << 0
                    | ((hadTargetChildDev ? 1 & 0x1 : 0) << 1);
            buffer.put((byte) childDevFlag);

            if (hadSourceChildDev) {
                putKeyhashBytes(sourceChildDev, 20, buffer);
            }
            if (hadTargetChildDev) {
                putKeyhashBytes(targetChildDev, 20, buffer);
            }

            return buffer.array();
        }

        @Override
        protected void parse(ByteBuffer buffer) {
            // The length byte is stored, but the flag byte decides how much is read: 20 bytes for
            // each set bit, each returned as a trimmed Base64 string.
            extendDataLen = buffer.get();

            byte op22 = buffer.get();
            hadSourceChildDev = (op22 & 1) == 1;
            hadTargetChildDev = (op22 & 2) == 2;

            if (hadSourceChildDev) {
                byte[] sourceChildDevBB = new byte[20];
                buffer.get(sourceChildDevBB);
                NativeCodecInit.zhuyunit();
                byte[] sourceChildDevNBB = Base64.encode(sourceChildDevBB, Base64.DEFAULT);
                sourceChildDev = new String(sourceChildDevNBB).trim();
            }

            if (hadTargetChildDev) {
                byte[] targetChildDevBB = new byte[20];
                buffer.get(targetChildDevBB);
                NativeCodecInit.zhuyunit();
                byte[] targetChildDevNBB = Base64.encode(targetChildDevBB, Base64.DEFAULT);
                targetChildDev = new String(targetChildDevNBB).trim();
            }
        }

        /**
         * Handles the same two cases as the outer putKeyhashBytes, except that the decoded Base64
         * bytes are written whole. The 28-character form decodes to 20 bytes, so resetting the
         * position to start + len matches what was written.
         */
        protected void putKeyhashBytes(String keyhash, int len, ByteBuffer buffer) {
            final int startPosition = buffer.position();

            if (keyhash != null && keyhash.length() == 28 && keyhash.contains("=")) { // 为Base64
                NativeCodecInit.zhuyunit();
                byte[] keyhashBytes = Base64.decode(keyhash, Base64.DEFAULT);
                buffer.put(keyhashBytes);
            } else if (keyhash != null) {
                buffer.put(keyhash.getBytes(), 0, len);
            }

            ((Buffer) buffer).position(startPosition + len);
        }
    }

    public static class ZYTransmitExtendTimeout extends ZYTransmitExtend {
        protected int timeout;
        private final int opV = TransmitDataInfo.opVAuthTimeout;

        /**
         * Used for parsing; extendDataLen stays 0 until parse reads the length byte.
         */
        protected ZYTransmitExtendTimeout() {
            optionValue = opV;
        }


        /**
         * The data is always four bytes, five with the length prefix.
         */
        public ZYTransmitExtendTimeout(int timeout) {
            optionValue = opV;
            this.timeout = timeout;
            this.extendDataLen = 4;
        }

        public int getTimeout() {
            return timeout;
        }

        @Override
        protected byte[] pack() {
            // Writes the length byte and then the timeout as a 4-byte big-endian int, so 300
            // becomes 4, 0, 0, 1, 44.
            ByteBuffer byteBuffer = ByteBuffer.allocate(getTotalLen());
            byteBuffer.put(getDataLen());
            byteBuffer.putInt(timeout);
            final byte[] byteBufferArray = byteBuffer.array();

            new StringBuilder("timeout:").append(timeout).append(" op:").append(getOptionValue())
                    .append(" timeout.Transmit.len:").append(getTotalLen()).append(", dataLen:").append(getDataLen())
                    .append(" pack.result:").append(Arrays.toString(byteBufferArray));
            return byteBufferArray;
        }

        @Override
        protected void parse(ByteBuffer buffer) {
            extendDataLen = buffer.get();
            requireReadable(extendDataLen, buffer);
            byte[] timeoutByte = new byte[extendDataLen];
            buffer.get(timeoutByte);

            // big-endian value, right-aligned when fewer than 4 bytes were sent
            int sumForInt = 0;
            int index = 0;
            // Example: length 2 with bytes 0x01 and 0x2C gives defLen 2, so only i = 2 and 3 read
            // bytes, at shifts 8 and 0, producing 300. The mask 0xff << shift strips the sign
            // extension of negative bytes, and with more than four bytes only the first four are
            // used.
            int defLen = 4 - extendDataLen;
            for (int i = 0; i < 4; i++) {
                int indexOffset5 = (4 - 1 - i) * 8;
                if (i >= defLen) {
                    sumForInt = sumForInt | timeoutByte[index] << indexOffset5 & 0xff << indexOffset5;
                    index++;
                }
            }
            timeout = sumForInt;
            // pack() always writes the timeout as 4 bytes, so the length is at least 4.
            extendDataLen = Math.max(extendDataLen, 4);
        }
    }

    /**
     * Holds a payload either as fields still to be packed (send side) or as received bytes that it
     * parses (receive side). dataedResult caches the packed or received bytes, and shouldPack
     * marks that cache stale. getPackedResult rebuilds from the fields whenever shouldPack is set
     * or nothing is cached.
     */
    public static class ZYTransmitPayloadInfo {
        /**
         * Only its low nibble is read from the option header; a non-zero value alone makes
         * hadPayloadDT true.
         */
        private byte payloadVersion = 0;
        /**
         * The reserved second byte of the option header, written as zero and skipped when read.
         */
        private byte emptyByte = 0;

        /**
         * option1 is the sum of the distinct option values of the records present, which equals
         * their bitwise OR; option2 is written and read as-is.
         */
        private int option1;
        private int option2;
        private HashMap<Integer, ZYTransmitExtend> extendInfoList = new HashMap<>();

        /**
         * 内容
         */
        private boolean hadEncrypted = false;
        private byte[] subContentData;
        private byte[] dataedResult = null;
        private boolean shouldPack = true;
        private boolean shouldEncryptOrDec = false;

        /**
         * Send side: nothing is packed until the first getPackedResult. shouldEncryptOrDec records
         * whether encryptType was non-zero.
         */
        ZYTransmitPayloadInfo(boolean shouldEncryptOrDec, byte[] subContentData) {
            this.subContentData = subContentData;
            this.dataedResult = null;
            this.shouldPack = true;
            this.hadEncrypted = false;
            this.shouldEncryptOrDec = shouldEncryptOrDec;
        }

        /**
         * Receive side: shouldPack is cleared before parseReceived runs, so the length lookups
         * inside it return the received bytes instead of repacking and overwriting them.
         */
        ZYTransmitPayloadInfo(boolean hadEncrypted, byte[] dataedResult,boolean hadPayloadDt) {
            this.dataedResult = dataedResult;
            this.hadEncrypted = hadEncrypted;
            this.shouldEncryptOrDec = hadEncrypted;
            this.shouldPack = false;
            parseReceived(hadPayloadDt);
        }


        private int getRequestPayloadTotalLen() {
            // This is the length of the bytes actually sent; it may pack as a side effect.
            return getPackedResult().length;
        }

        private int getRequestPayloadTotalLenBeforeEncrypt() {
            // Adds the 4-byte option header when present, the content, and each record's
            // length-prefixed size. A 16-byte session key (17), a timeout (5) and 10 content bytes
            // give 4 + 17 + 5 + 10 = 36.
            int lenExendFix = hadPayloadDT() ? 4 : 0;
            int allLen = lenExendFix + (subContentData != null ? subContentData.length : 0);
            if (extendInfoList != null) {
                for (int opV : extendInfoList.keySet()) {
                    ZYTransmitExtend transmitExtend = extendInfoList.get(opV);
                    allLen += transmitExtend.getTotalLen();
                    new StringBuilder("getRequestPayloadTotalLenBeforeEncrypt:").append(allLen).append(" :::extend.len:").append(transmitExtend.getTotalLen()).append(" : ").append(transmitExtend.getClass().getSimpleName());
                }
            }
            return allLen;
        }

        private byte[] pack() {
            // Writes the option header, then the records in the fixed order session key, timeout,
            // child devices that parseReceived expects, then the content. An empty payload returns
            // an empty array without caching it; otherwise the result is cached and shouldPack
            // cleared.
            if (getRequestPayloadTotalLenBeforeEncrypt() == 0) {
                return new byte[]{};
            }
            ByteBuffer buffer = ByteBuffer.allocate(getRequestPayloadTotalLenBeforeEncrypt());

            if (hadPayloadDT()) {
                // 基本信息
                buffer.put(payloadVersion);
                buffer.put(emptyByte);
                buffer.put((byte) (option1));
                buffer.put((byte) (option2));
                new StringBuilder("op1:").append(option1).append(",op2:").append(option2).append(":::optionsV");
                // 扩展信息
                if (extendInfoList != null && hadExtendInfos()) {
                    // Each record is looked up by its option value, so HashMap iteration order
                    // never changes the byte order.
                    ZYTransmitExtendDataAesSessionKey aesSessionKeyInfo = findExtendDataAesSessionKeyInfo();
                    ZYTransmitExtendTimeout timeoutInfo = findExtendDataOfTimeout();
                    ZYTransmitExtendDataChildDevInfo childDevInfo = findExtendDataOfChildDev();
                    int extPosition;
                    if (aesSessionKeyInfo != null) {
                        extPosition = buffer.position();
                        buffer.put(aesSessionKeyInfo.pack());
                        new StringBuilder("pack.extend.aes:").append(buffer.position()).append("<=").append(extPosition);
                    }
                    if (timeoutInfo != null) {
                        extPosition = buffer.position();
                        buffer.put(timeoutInfo.pack());
                        new StringBuilder("pack.extend.timeout:").append(buffer.position()).append("<=").append(extPosition);
                    }

                    if (childDevInfo != null) {
                        extPosition = buffer.position();
                        buffer.put(childDevInfo.pack());
                        new StringBuilder("pack.extend.childDev:").append(buffer.position()).append("<=").append(extPosition);
                    }
                }
            }

            if (subContentData != null) {
                buffer.put(subContentData);
            }

            hadEncrypted = false;
            dataedResult = buffer.array();
            shouldPack = false;
            new StringBuilder("pack.Transmit.len:").append(getRequestPayloadTotalLen()).append(", len:").append(getRequestPayloadTotalLenBeforeEncrypt())
                    .append(",").append(Arrays.toString(dataedResult));
            return buffer.array();
        }

        public void addExendInfo(ZYTransmitExtend transmitExtend) {
            if(extendInfoList == null){
                extendInfoList = new HashMap<>();
            }
            // A null extend, one without an option value, or an option already present is ignored.
            // Each bit is therefore added to option1 once, and the sum equals the OR of the bits:
            // aes plus timeout gives 3.
            if (transmitExtend != null && transmitExtend.getOptionValue() != 0
                    && !extendInfoList.containsKey(transmitExtend.getOptionValue())) {
                extendInfoList.put(transmitExtend.getOptionValue(), transmitExtend);
                option1 += transmitExtend.getOptionValue();
                // Marking the cache stale makes the next getPackedResult include the new record
                // and the updated option1.
                shouldPack = true;
            }
        }

        public ZYTransmitExtendDataAesSessionKey findExtendDataAesSessionKeyInfo() {
            return (ZYTransmitExtendDataAesSessionKey) findExtendDataWithOptionV(TransmitDataInfo.opVAesSessionKey);
        }

        public ZYTransmitExtendDataChildDevInfo findExtendDataOfChildDev() {
            return (ZYTransmitExtendDataChildDevInfo) findExtendDataWithOptionV(TransmitDataInfo.opVChildDevInfo);
        }

        public ZYTransmitExtendTimeout findExtendDataOfTimeout() {
            return (ZYTransmitExtendTimeout) findExtendDataWithOptionV(TransmitDataInfo.opVAuthTimeout);
        }

        /**
         * Returns null when the option is absent. The typed finders cast the result, relying on
         * each subclass storing its own option value.
         */
        public ZYTransmitExtend findExtendDataWithOptionV(int optionV) {
            if (extendInfoList != null && extendInfoList.size() > 0 && extendInfoList.containsKey(optionV)) {
                return extendInfoList.get(optionV);
            }
            return null;
        }

        public byte[] getDataToEncryptOrDecrypt() {
            // Only the content bytes are handed out; the option header and the records are not
            // part of them.
            return getSubContent();
        }

        public HashMap<Integer, ZYTransmitExtend> getExtendInfoList() {
            return extendInfoList;
        }

        public byte[] getPackedResult() {
            // Rebuilds when marked stale or when nothing is cached; otherwise returns the cached
            // array itself, whether received or packed.
            return shouldPack || dataedResult == null ? pack() : dataedResult;
        }

        public byte[] getSubContent() {
            return subContentData;
        }

        public boolean hadExtendInfos() {
            return extendInfoList != null && extendInfoList.size() > 0;
        }

        public boolean hadPayloadDT() {
            // Decides whether the 4-byte option header is written and counted; any record forces
            // it on.
            return payloadVersion != 0 || hadExtendInfos();
        }

        public boolean isHadEncrypted() {
            return hadEncrypted;
        }

        public void parseReceived(boolean hadPayloadDt) {
            // Reads the option header only when flag 4 of the packet said it exists. It then
            // recreates each record flagged in option1, in the order pack writes them, and keeps
            // the remaining bytes as content. For example, option1 of 3 reads a session key and
            // then a timeout, and with option value 4 unset no child-device record is read.
            if (dataedResult == null) {
                return;
            }

            final int bufferSize = this.dataedResult.length;
            new StringBuilder("parse.Transmit.len:").append(getRequestPayloadTotalLen()).append(", len:").append(getRequestPayloadTotalLenBeforeEncrypt())
                    .append(",").append(Arrays.toString(dataedResult));

            ByteBuffer buffer = ByteBuffer.wrap(this.dataedResult);

            if (hadPayloadDt) {
                byte payload = buffer.get();
                buffer.get(); // 备用字段
                // Only the low nibble of the first header byte is kept as the version.
                payloadVersion = (byte) (payload & 0xf);

                option1 = (buffer.get());
                option2 = (buffer.get());

                if(option1 != 0){
                    extendInfoList = new HashMap<>();
                    boolean hadAesSessionKey = (option1 & TransmitDataInfo.opVAesSessionKey) == TransmitDataInfo.opVAesSessionKey;
                    boolean hadAuthTimeout = (option1 & TransmitDataInfo.opVAuthTimeout) == TransmitDataInfo.opVAuthTimeout;
                    boolean hadChildDevInfo = (option1 & TransmitDataInfo.opVChildDevInfo) == TransmitDataInfo.opVChildDevInfo;
                    new StringBuilder("parse.optionsV:").append(option1).append(", hadAes:").append(hadAesSessionKey).append("..").append(option1 & 1).append(", hadChildDev:").append(hadChildDevInfo).append(",hadTimeout:").append(hadAuthTimeout);
                    if (hadAesSessionKey) {
                        ZYTransmitExtendDataAesSessionKey aesSessionKeyInfo = new ZYTransmitExtendDataAesSessionKey();
                        aesSessionKeyInfo.parse(buffer);
                        extendInfoList.put(aesSessionKeyInfo.getOptionValue(), aesSessionKeyInfo);
                    }
                    if (hadAuthTimeout) {
                        ZYTransmitExtendTimeout timeoutInfo = new ZYTransmitExtendTimeout();
                        timeoutInfo.parse(buffer);
                        extendInfoList.put(timeoutInfo.getOptionValue(), timeoutInfo);
                    }
                    if (hadChildDevInfo) {
                        ZYTransmitExtendDataChildDevInfo childDevInfo = new ZYTransmitExtendDataChildDevInfo();
                        childDevInfo.parse(buffer);
                        extendInfoList.put(childDevInfo.getOptionValue(), childDevInfo);
                    }
                }

            }

            // Bytes left after the records are content; if none are left, subContentData stays
            // null for a freshly received payload.
            int payloadLen = bufferSize - buffer.position();
            if (payloadLen > 0) {
                subContentData = new byte[payloadLen];
                buffer.get(subContentData);
            }

            new StringBuilder().append(payloadLen).append("/").append(bufferSize).append(" parse.Transmit.payload:").append(this);
        }


        /**
         * A null argument is ignored; otherwise the content is replaced and shouldPack set, so the
         * next getPackedResult repacks. The two setters differ only in the hadEncrypted value they
         * record.
         */
        public void setDecryptedSubContent(byte[] subContentData) {
            if (subContentData != null) {
                this.subContentData = subContentData;
                this.hadEncrypted = false;
                this.shouldPack = true;
            }
        }

        public void setEncryptedSubContent(byte[] subContentData) {
            if (subContentData != null) {
                this.subContentData = subContentData;
                this.hadEncrypted = true;
                this.shouldPack = true;
            }
        }

        /**
         * Setting it true forces the next getPackedResult to rebuild from the fields, even for a
         * received payload.
         */
        public void setShouldPack(boolean shouldPack) {
            this.shouldPack = shouldPack;
        }

        @Override
        public String toString() {
            return "PayloadInfo{" +
                    "V=" + payloadVersion +
                    ", options=" + option1 +
                    "/" + option2 +
                    ", hadDT=" + hadPayloadDT() +
                    ", hadExtends=" + (hadExtendInfos() ? "infos:" + extendInfoList : false) +
                    ", content=" + Arrays.toString(subContentData) +
                    '}';
        }
    }


    /**
     * Header fields plus the payload of one packet. The defaults must agree: protocolLen is
     * written as the name's length prefix and must equal the encoded byte count of "pt".
     */
    public static class ZYTransmitDataItem {
        protected short protocolLen = 2;
        protected String protocolName = "pt";
        protected byte protocolVersion = 1;
        protected int seqNum;
        protected String sourceKeyhash;
        protected String targetKeyhash;
        protected boolean isRequest;
        protected boolean isZip;
        protected byte encryptType;
        protected byte authType;
        protected byte endpointToEnpointType;
        protected byte ackType;
        protected boolean isZyInternalContent;
        protected ZYTransmitPayloadInfo payloadInfo;
        /**
         * TransmitDataInfo reads and writes this field directly; only its low two bits survive a
         * round trip.
         */
        private byte qosLevel;

        /**
         * 回调与超时
         */
        protected int timeout;
        /**
         * Assigned by the caller; callbackResult(...) forwards to it only when it is non-null.
         */
        public ZYTransmitDataEnumTypes.CallbackTransmit callbackResult;

        /**
         * Send-side constructor: marks the item as a request and builds a payload that packs the
         * given content on demand. qosLevel sits between encryptType and ackType in the argument
         * order.
         */
        public ZYTransmitDataItem(int seqNum, byte[] payloadSubContent, String sourceKeyhash, String targetKeyhash,
                                  int endpointVsEndpointType, int authType, int encryptType, int qosLevel,
                                  int ackType) {
            this.seqNum = seqNum;
            this.sourceKeyhash = sourceKeyhash;
            this.targetKeyhash = targetKeyhash;
            this.authType = (byte) authType;
            this.encryptType = (byte) encryptType;
            this.endpointToEnpointType = (byte) endpointVsEndpointType;
            this.qosLevel = (byte) qosLevel;
            this.ackType = (byte) ackType;
            this.payloadInfo = new ZYTransmitPayloadInfo(encryptType != 0, payloadSubContent);
            this.isRequest = true;
        }


        /**
         * Receive-side constructor used by deserializePdu: the payload content is parsed at once.
         * The request, zip, ZY-content, protocol and qos fields are left to the caller's setters.
         */
        public ZYTransmitDataItem(boolean hadPayloadDT, int seqNum, byte[] payloadSubContent, String sourceKeyhash, String targetKeyhash, int endpointType, int authType, int encryptType, int ackType) {
            this.seqNum = seqNum;
            this.sourceKeyhash = sourceKeyhash;
            this.targetKeyhash = targetKeyhash;
            this.authType = (byte) authType;
            this.encryptType = (byte) encryptType;
            this.endpointToEnpointType = (byte) endpointType;
            this.ackType = (byte) ackType;
            this.payloadInfo = new ZYTransmitPayloadInfo(encryptType != 0, payloadSubContent,hadPayloadDT);
        }

        /**
         * Ignored when no payload exists.
         */
        public void addExendInfo(ZYTransmitExtend transmitExtend) {
            if(payloadInfo!=null){
                payloadInfo.addExendInfo(transmitExtend);
            }
        }

        public void callbackResult(byte[] error, boolean success, ZYTransmitDataEnumTypes.TransmitACKType result, String message) {
            if (callbackResult != null) {
                callbackResult.callback(error, success, result, message);
            }
        }

        public byte getAckType() {
            return ackType;
        }

        public byte getAuthType() {
            return authType;
        }

        public byte getEncryptType() {
            return encryptType;
        }

        public byte getEndpointToEnpointType() {
            return endpointToEnpointType;
        }

        public ZYTransmitPayloadInfo getPayloadInfo() {
            return payloadInfo;
        }

        public byte[] getPayloadSubContent() {
            return payloadInfo == null ? null : payloadInfo.getSubContent();
        }

        public short getProtocolLen() {
            return protocolLen;
        }

        public String getProtocolName() {
            return protocolName;
        }

        public byte getProtocolVersion() {
            return protocolVersion;
        }

        public int getQos() {
            return qosLevel;
        }

        public int getSeqNum() {
            return seqNum;
        }

        public String getSourceKeyhash() {
            return sourceKeyhash;
        }

        public String getTargetKeyhash() {
            return targetKeyhash;
        }

        public int getTimeout() {
            return timeout;
        }

        /**
         * True whenever a payload object exists, whether or not it carries an option header.
         */
        public boolean isHadPayloadOptionData() {
            return payloadInfo != null;
        }

        public boolean isRequest() {
            return isRequest;
        }

        public boolean isZip() {
            return isZip;
        }

        public boolean isZyContent() {
            return isZyInternalContent;
        }

        public void setAckType(byte ackType) {
            this.ackType = ackType;
        }

        public void setAuthType(byte authType) {
            this.authType = authType;
        }

        public void setEncryptType(byte encryptType) {
            this.encryptType = encryptType;
        }

        public void setEndpointToEnpointType(byte endpointToEnpointType) {
            this.endpointToEnpointType = endpointToEnpointType;
        }

        public void setIsZyContent(boolean zyInternalContent) {
            isZyInternalContent = zyInternalContent;
        }

        /**
         * Without a payload, a send-side one is created from the bytes and recorded as not yet
         * encrypted. Otherwise the payload's matching setter replaces the content and marks it for
         * repacking; the encrypted variant below follows the same rule.
         */
        public void setPayloadSubContentDataDecrypted(byte[] payloadSubContent) {
            if(payloadInfo == null){
                payloadInfo = new ZYTransmitPayloadInfo(encryptType != 0, payloadSubContent);
            }else{
                payloadInfo.setDecryptedSubContent(payloadSubContent);
            }
        }
        public void setPayloadSubContentEncrypted(byte[] payloadSubContent) {
            if(payloadInfo == null){
                payloadInfo = new ZYTransmitPayloadInfo(encryptType != 0, payloadSubContent);
            }else{
                payloadInfo.setEncryptedSubContent(payloadSubContent);
            }
        }

        public void setProtocolLen(short protocolLen) {
            this.protocolLen = protocolLen;
        }

        public void setProtocolName(String protocolName) {
            this.protocolName = protocolName;
        }

        public void setProtocolVersion(byte protocolVersion) {
            this.protocolVersion = protocolVersion;
        }

        /**
         * The value is stored only when a payload exists, so calling this earlier has no effect;
         * only the low two bits are sent.
         */
        public void setQos(int qosLevel) {
            if(payloadInfo!=null) {
                this.qosLevel = (byte) qosLevel;
            }
        }



        public void setRequest(boolean request) {
            isRequest = request;
        }

        public void setSeqNum(int seqNum) {
            this.seqNum = seqNum;
        }

        public void setSourceKeyhash(String sourceKeyhash) {
            this.sourceKeyhash = sourceKeyhash;
        }

        public void setTargetKeyhash(String targetKeyhash) {
            this.targetKeyhash = targetKeyhash;
        }

        /**
         * createNewBuffer does not write this field; a timeout reaches the wire only through a
         * ZYTransmitExtendTimeout record.
         */
        public void setTimeout(int timeout) {
            this.timeout = timeout;
        }

        public void setZip(boolean zip) {
            isZip = zip;
        }

        @Override
        public String toString() {
            return "ZYTransmitDataItem{" +
                    ", timeout=" + timeout +
                    ", seqNum=" + seqNum +
                    ", r=" + isRequest() +
                    ", isZip=" + isZip() +
                    ", encryptType=" + encryptType +
                    ", authType=" + authType +
                    ", endpointToEnpointType=" + endpointToEnpointType +
                    ", ackType=" + ackType +
                    ", isZyContent=" + isZyContent() +
                    ", qosLevel=" + qosLevel +
                    ", sourceKeyhash='" + sourceKeyhash + '\'' +
                    ", targetKeyhash='" + targetKeyhash + '\'' +
                    ", payload=" + payloadInfo +
                    "callbackResult=" + callbackResult +
                    '}';
        }
    }
}
