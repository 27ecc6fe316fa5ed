package com.alnolor.common.endpoint.gen;

import android.util.Base64;

import com.alnolor.client.support.NativeCodecInit;
import com.alnolor.common.endpoint.util.KeyHashFormatter;
import com.alnolor.zy.event.ZYTransmitDataEnumTypes;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * One transmit PDU. Bytes 0 to 41 form the header: a flag byte, a 20-byte source hash, a 20-byte
 * target hash and the flag2 byte. A 2-byte request id follows when QoS > 0, then the content.
 * createNewBuffer, deserializePdu and getSize must keep this layout in step.
 */
public class TransmitDataInfo {

    String TAG = "TransmitDataInfo";
    int ver = 0;
    /**
     * 发送的结构体
     */
    public ZYTransmitDataItem transmitData;
    // QoS > 0的时候
    public int requestId;

    public TransmitDataInfo(ZYTransmitDataItem transmitData, int seqNum) {

        this.transmitData = transmitData;
        this.requestId = seqNum;
    }

    public TransmitDataInfo(byte[] buffer) {

        deserializePdu(buffer);
    }

    public byte[] createNewBuffer() {

        new StringBuilder().append("request" + ".serialize.transmit" + ".bufferAll.data" + ".len=").append(getSize())
                .append(",  ").append(transmitData);
        // The buffer is sized by getSize(). A null transmitData fails at the field reads below.
        ByteBuffer b1 = ByteBuffer.allocate(getSize());
        int ack = 42;
        ZYTransmitDataItem i = transmitData;
        final int type1 = i.authType;
        int type2 = i.encryptType;
        int type3 = i.endpointToEnpointType;
        // flag byte: bits 0-1 endpoint type, 2-3 encrypt type, 4-5 auth type, 6-7 version
        int flag = type3 & 0x01 << 0;
        flag += 0 & 0x01 << 1;
        // Together with the two lines above, bits 0-1 carry the endpoint type. In the first of
        // them, << binds tighter than &, so it reduces to type3 & 1.
        flag += (type3 >> 1) << 0x01;

        flag += ((type2 & 0x01) << 2) + ((type2 >> 1) << 0x03);
        flag += ((type1 & 0x01) << 4) + ((type1 >> 1) << 0x05);
        flag += ((ver & 0x01) << 6) + ((ver >> 0x01) << 0x07);

        // Example: endpoint 1, encrypt 2, auth 1, version 0 gives 1 + 8 + 16 = 25 (0x19). Each
        // field must be 0 to 3, or it spills into the next field's bits.
        byte b = (byte) flag;
        b1.put(b);

        String str = i.sourceKeyhash;
        // 28 Base64 characters decode to exactly 20 bytes (27 characters plus one '=' pad),
        // filling bytes 1-20.
        if (str != null && str.length() == 28) {
            NativeCodecInit.init();
            b1.put(Base64.decode(str, Base64.DEFAULT));
        } else {
            if (str != null) {
                new StringBuilder("sourceKeyhash=").append(str).append(",len=").append(str.length());
            }

            if (str != null) {

                // Any other non-null hash must give at least 20 bytes or the put throws, and only
                // the first 20 are kept.
                b1.put(str.getBytes(), 0, 20);
            }
            // Moves to byte 21 in every case, so a null hash leaves the source slot zero.
            b1.position(21);
        }
        String str1 = i.targetKeyhash;
        if (str1 != null && str1.length() == 28) {
            NativeCodecInit.init();
            b1.put(Base64.decode(str1, Base64.DEFAULT));
        } else {
            if (str1 != null) {

                new StringBuilder("targetKeyhash=").append(str1).append(",len=").append(str1.length());
            }

            if (str1 != null) {

                b1.put(str1.getBytes(), 0, 20);
            }
            // The target slot is bytes 21-40, so flag2 lands at byte 41. A null hash leaves the
            // slot zero.
            b1.position(41);
        }
        // flag2 byte: bit 0 zy content, bits 1-3 retained content bits, 4-5 ack type, 6-7 qos level
        int flag2 = 0;
        flag2 += i.isZyContent ? 0x01 : 0x00;
        // retainContentBits must stay within 0 to 7, or it reaches the ack bits.
        flag2 += i.retainContentBits << 0x01;

        flag2 += ((i.ackType & 0x01) << 4) + ((i.ackType >> 0x01) << 0x05);
        flag2 += ((i.qosLevel & 0x01) << 6) + ((i.qosLevel >> 0x01) << 0x07);

        // Example: zy content true, retained bits 0, ack 1, QoS 1 gives 1 + 16 + 64 = 81 (0x51).
        byte b2 = (byte) flag2;
        b1.put(b2);
        if (i.qosLevel > 0) {
            // Written big-endian at bytes 42-43 and cut to 16 bits. The reader gets it back
            // signed, so 40000 returns as -25536.
            b1.putShort((short) requestId);
            ack += 2;
        }
        byte[] content = i.content;
        if (content != null) {
            b1.put(content);
        }
        // array() is the whole backing array, so the result has getSize() bytes and unfilled slots
        // stay zero.
        byte[] bytes = b1.array();
        new StringBuilder("request" + "(").append("flag=" + flag + "," + "flag2=" + flag2 + ")" + ".serialize" + ".transmit" + ".bufferAll" + ".header=").append(ack).append(",data.len=").append(b1.capacity()).append(",content=")
                .append(Arrays.toString(bytes));
        return bytes;
    }

    @SuppressWarnings("static-access")
    void deserializePdu(final byte[] buffer) {

        int zy_header_length = 42;
        final int pduLength = buffer.length;
        // one buffer contains a whole pdu, deserilize it and assign value to
        // self properties.
        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
        // The byte is sign-extended, but each mask below keeps only its own bits. buffer must hold
        // at least 42 bytes, or a get throws BufferUnderflowException.
        int flag = byteBuffer.get();

        ver = (flag & 0xc0) >> 0x06;
        int type3 = (flag & 0x30) >> 0x04;
        int type2 = (flag & 0x0c) >> 0x02;
        // type1 (bits 0-1) is the endpoint type and type3 (bits 4-5) the auth type. The
        // constructor call below passes them to match the writer's layout.
        int type1 = (flag & 0x03) >> 0x00;

        byte[] source_bytes = new byte[20];
        byteBuffer.get(source_bytes);
        NativeCodecInit.init();
        // Base64.DEFAULT ends its output with a newline, which trim() removes, leaving the
        // 28-character form that createNewBuffer decodes.
        byte[] source_encoded = Base64.encode(source_bytes, Base64.DEFAULT);
        final String source = new String(source_encoded).trim();

        byte[] target_bytes = new byte[20];
        byteBuffer.get(target_bytes);
        NativeCodecInit.init();
        byte[] target_encoded = Base64.encode(target_bytes, Base64.DEFAULT);
        final String target = new String(target_encoded).trim();
        new StringBuilder().append(KeyHashFormatter.formatHash(source_bytes)).append("::")
                .append(KeyHashFormatter.formatHash(target_bytes)).append(" , sourceKeyhash=").append(source)
                .append(",len=20=").append(source.length()).append(", targetKeyhash=").append(target)
                .append(",len=").append(target.length());
        int flag2 = byteBuffer.get();
        boolean zyMeta = (((flag2 & 0x01) & (0x0 | 0xf)) == 1);
        int copyContent = (flag2 & 0x0e) >> 0x01;
        int ack = (flag2 & 0x30) >> 0x04;
        int service_level = (flag2 & 0xc0) >> 0x06;
        if (service_level > 0) {
            // With QoS but fewer than 2 bytes after the header, requestId keeps its current value.
            // The header still counts 2, so a 43-byte PDU gives a content length of -1 and content
            // stays null.
            if (pduLength - zy_header_length >= 2) {
                requestId = byteBuffer.getShort();
            }
            zy_header_length += 2;
        }
        byte[] content = null;
        int contentLength = pduLength - zy_header_length;
        if (contentLength > 0) {
            content = new byte[contentLength];
            byteBuffer.get(content);
        }
        int sequeueIdenfitierForReliable = requestId;
        ZYTransmitDataItem item = new ZYTransmitDataItem(sequeueIdenfitierForReliable, content, source, target, type1, type3, type2, service_level, ack);
        item.setIsZyContent(zyMeta);
        item.retainContentBits = copyContent;
        this.transmitData = item;
        StringBuilder builder = new StringBuilder();
        builder.append("(").append(flag).append(",").append(flag2).append(")" + ".解析Transmit结果：");
        builder.append(this);
    }

    public int getSize() {
        // Example: QoS 1 with 10 content bytes gives 42 + 2 + 10 = 54.
        int length = 42;
        if (transmitData == null) {
            return length;
        }
        if (transmitData.qosLevel > 0) {
            length += 2;
        }

        length += transmitData == null ? 0 : transmitData.content == null ? 0 : transmitData.content.length;

        return length;
    }

    public static class ZYTransmitDataItem {

        public ZYTransmitDataEnumTypes.CallbackTransmit callbackResult;
        /** 消息超时时间 */
        public int timeout;
        /**
         * 发送方的序号
         */
        public int seqNum;
        public String targetKeyhash;
        public String sourceKeyhash;

        /**
         * 传输正文内容字节数组
         */
        public byte[] content;
        int retainContentBits = 0x00;
        public int encryptType;
        public int endpointToEnpointType;
        public int qosLevel;
        public int ackType;
        public int authType;
        public boolean isZyContent;

        /**
         * Argument order is endpoint type, auth type, encrypt type, QoS, then ack type, and
         * deserializePdu relies on it.
         */
        public ZYTransmitDataItem(int seqNum, byte[] content, String sourceKeyhash, String targetKeyhash, int type1, int authType, int encrypt_type, int qos, int ack_type) {
            this.seqNum = seqNum;
            this.sourceKeyhash = sourceKeyhash;
            this.targetKeyhash = targetKeyhash;
            this.content = content;
            this.authType = authType;
            this.encryptType = encrypt_type;
            this.endpointToEnpointType = type1;
            this.qosLevel = qos;
            this.ackType = ack_type;
        }

        public void callbackResult(byte[] data, boolean success, ZYTransmitDataEnumTypes.TransmitACKType transmitACKType, String description) {
            if (callbackResult != null) {
                callbackResult.callback(data, success, transmitACKType, description);
            }
        }

        public boolean isZyContent() {
            return isZyContent;
        }

        public void setDecryptedData(byte[] content) {
            this.content = content;
        }

        /**
         * Writes moduleTag followed by the content into the given tag buffer and uses that
         * buffer as content; without a tag buffer the content is used as is.
         *
         * @param content
         * @param tag
         * @param moduleTag
         */
        public void setEncryptedData(byte[] content, byte[] tag, int moduleTag) {

            byte[] data = content;
            // Null content leaves the current content unchanged.
            if (data == null) {
                return;
            }
            // The tag array is written in place and used whole, with moduleTag big-endian. It
            // needs 4 + content.length bytes or the put throws. Example: a 20-byte tag with 10
            // content bytes keeps its last 6 bytes as they were.
            if (tag != null && tag.length > 0) {
                ByteBuffer byteBuffer = ByteBuffer.wrap(tag);
                byteBuffer.putInt(moduleTag);
                byteBuffer.put(data);
                data = byteBuffer.array();
            }
            this.content = data;
        }

        public void setIsZyContent(boolean zyContent) {
            this.isZyContent = zyContent;
        }

        @Override
        public String toString() {
            return "ZYTransmitDataItem{" + "callbackResult=" + callbackResult + ", timeout=" + timeout + ", seqNum=" + seqNum + ", targetKeyhash='" + targetKeyhash + '\'' + ", sourceKeyhash='" + sourceKeyhash + '\'' + ", content=" + Arrays.toString(content) + ", encryptType=" + encryptType + ", endpointToEnpointType=" + endpointToEnpointType + ", qosLevel=" + qosLevel + ", ackType=" + ackType + ", authType=" + authType + ", retainContentBits=" + retainContentBits + ", isZyContent=" + isZyContent + '}';
        }

    }

    @Override
    public String toString() {
        return "TransmitDataInfo{" + "TAG='" + TAG + '\'' + ", transmitData=" + transmitData + ", requestId=" + requestId + ", ver=" + ver + '}';
    }

}
