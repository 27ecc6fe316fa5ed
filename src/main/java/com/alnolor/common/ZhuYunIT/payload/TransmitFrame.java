/*
 * Raw data frame whose body is just the data array. Decoding copies the payload into data.
 * Encoding uses its own toBuffer, which matches the base layout except that bit 0 of the type byte
 * is set.
 */
package com.alnolor.common.ZhuYunIT.payload;

import java.nio.ByteBuffer;
import java.util.Arrays;

public final class TransmitFrame extends BaseFrame{

    public byte[] data;

    public TransmitFrame() {
        super();
        messageType = PacketType.TRANSMIT;
    }

    private TransmitFrame(TransmitFrame other) {
        super(other);
        data = other.data;
    }

    public TransmitFrame(byte[] data) {
        super();
        this.messageType = PacketType.TRANSMIT;
        this.data = data;
        this.remainingLength = data.length;
    }

    private byte[] getData() {
        return data;
    }

    @Override
    protected final void decodeBody() {
        int size = getPayload().capacity() - getPayload().position();
        if (size > 0) {
            byte[] byteArray = new byte[size];
            getPayload().get(byteArray);
            data = byteArray;

            LOG.trace("Decoding buffer remaining size:{}, value:{}", size, Arrays.toString(byteArray));

        }
    }


    @Override
    protected final void writeBody() {
        getPayload().put(data);
    }


    @Override
    public final boolean hasDeferredPayload() {
        return false;
    }

    @Override
    public final ByteBuffer toBuffer() {
        if (buffer == null) {
            int remLength = getRemainingLength();

            byte[] encodedRemainingLength = new byte[6];
            int pos = encodeRemainingLength(remLength, encodedRemainingLength);
            // Holds the whole frame size despite its name: 3 data bytes give pos 2 and a 5-byte
            // buffer.
            int fixedHeaderLength = remLength + pos;

            // sets the lowest flag bit of the fixed header
            encodedRemainingLength[0] += 1;


            // The type byte's low nibble is zero from encodeRemainingLength, so the +1 above sets
            // bit 0 without carrying into the type code.
            LOG.trace("encoding buffer length:{}", fixedHeaderLength);

            buffer = ByteBuffer.allocate(fixedHeaderLength);
            buffer.put(encodedRemainingLength, 0, pos);

            writeBody();

            buffer.position(0);

            LOG.trace("encoded buffer length:{} fixHeader:{} remainingLengthByteArraySize:{} encodedBuffer:{}", remainingLength, pos, fixedHeaderLength, Arrays.toString(encodedRemainingLength));
        }

        return buffer;
    }
}
