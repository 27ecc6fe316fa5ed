/*
 * Base for frames that are decoded from byte chunks a piece at a time and encoded into a
 * ByteBuffer. The type byte is read by the caller, and consume is fed the bytes after it. It
 * decodes the variable-length remaining length, allocates a buffer of that size and fills it
 * across as many calls as needed. It then rewinds the buffer and runs the subclass decodeBody. For
 * sending, toBuffer builds the type byte, length digits and writeBody output once and reuses that
 * buffer afterwards.
 */
package com.alnolor.common.ZhuYunIT.payload;

import com.alnolor.common.mqtt.FrameException;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseFrame {

    public static final Logger LOG = LoggerFactory.getLogger(BaseFrame.class);

    public PacketType messageType;

    protected ByteBuffer buffer;

    protected boolean complete;

    protected int remainingLength;

    protected int multiplier;

    protected ParseState parseState;

    public static final int FIXED_HEADER_LENGTH = 2;

    protected BaseFrame() {
        this.complete = false;
        this.remainingLength = 0;
        this.multiplier = 1;
        this.parseState = ParseState.NONE;
    }

    /**
     * Copies all parse state and shares the same ByteBuffer object, so a subclass built from a
     * decoded frame keeps reading at the position the original left.
     */
    protected BaseFrame(BaseFrame other) {
        this.messageType = other.messageType;
        this.buffer = other.buffer;
        this.complete = other.complete;
        this.remainingLength = other.remainingLength;
        this.multiplier = other.multiplier;
        this.parseState = other.parseState;
    }

    private PacketType getMessageType() {
        return messageType;
    }

    /**
     * Buffer is null when the remaining length was zero; the frame is marked complete only after
     * decodeBody returns without throwing.
     */
    private void completeFrame() throws FrameException {
        if(buffer != null){
            buffer.position(0);
        }

        decodeBody();

        this.complete = true;

    }

    /**
     * Each byte adds its low seven bits times multiplier, least significant group first, and a
     * clear high bit ends the length. Example: 0xC1 then 0x02 give 65*1 + 2*128 = 321 and a
     * 321-byte buffer. The multiplier runs 1, 128, 16384, 2097152, so a fifth length byte finds it
     * above 128^3 and throws.
     */
    private void decodeLengthByte(byte b) throws FrameException {
        if(parseState.equals(ParseState.PROCESSING_LENGTH)){
            if (multiplier > 0x80 * 0x80 * 0x80) {
                throw new FrameException("Malformed remaining length");
            }
            int localLength = b & 0xFF;
            remainingLength += (localLength & 0x7F) * multiplier;
            multiplier *= 0x80;

            if ((localLength & 0x80) == 0) {
                LOG.trace("Done decoding", remainingLength);
                if (remainingLength == 0) {
                    completeFrame();
                } else {
                    buffer = ByteBuffer.allocate(remainingLength);
                    parseState = ParseState.PROCESSING_PAYLOAD;
                }
            }
        }

    }

    private void setMessageType(PacketType messageType) {
        this.messageType = messageType;
    }

    protected final ByteBuffer getPayload() {
        return buffer;
    }

    protected abstract void decodeBody() throws FrameException;

    public final boolean isComplete() {
        return complete;
    }

    protected final int getRemainingLength() {
        return remainingLength;
    }


    public String toString() {
        return "MqttFrame [messageType=" + messageType + ", currentState=" + parseState
                + "]";
    }

    protected enum ParseState {
        NONE,
        PROCESSING_LENGTH,
        PROCESSING_PAYLOAD;
    }

    /**
     * Returns this frame unchanged; subclasses override it to return a replacement built from the
     * decoded state.
     */
    public BaseFrame resolve() throws FrameException {
        return this;
    }

    // Fixed header: message type in the high nibble, followed by the
    // remaining length in 7-bit groups with a continuation bit.
    protected final int encodeRemainingLength(int remainingLengthInt,
                                              byte[] encodedRemainingLength) {
        int position = 0;

        byte mybyte = 0;

        mybyte = (byte) (mybyte | ((byte) (((messageType.code & 0x0F) << 4))));
        encodedRemainingLength[position++] = mybyte;

        // Example: 321 becomes 0xC1 0x02 after the type byte and the method returns 3; zero still
        // writes one 0x00 digit.
        do {
            byte digit = (byte) (remainingLengthInt % 128);
            remainingLengthInt /= 128;

            if (remainingLengthInt > 0) {
                digit = (byte) (digit | 0x80);
            }
            encodedRemainingLength[position++] = digit;

        } while (remainingLengthInt > 0);

        return position;
    }

    /**
     * Returns how many bytes were taken from buf starting at origin. It stops once the frame
     * completes, so later bytes are left for the next frame. Length and payload state persist
     * between calls, so a frame split across chunks resumes where it stopped.
     */
    public final int consume(byte[] buf, int origin) throws FrameException{
        int procPos = origin;
        if(parseState.equals(ParseState.NONE)){
            remainingLength = 0;
            parseState = ParseState.PROCESSING_LENGTH;
        }

        while (procPos < buf.length && !isComplete()) {
            if(parseState.equals(ParseState.PROCESSING_PAYLOAD)){
                int lengthToRead = remainingLength;
                if (lengthToRead > buf.length - procPos) {
                    lengthToRead = buf.length - procPos;
                }

                buffer.put(buf, procPos, lengthToRead);
                procPos += lengthToRead;

                remainingLength -= lengthToRead;

                LOG.trace("Consuming payLoad: lengthToRead={} remainingLength={}", lengthToRead, remainingLength);

                if(this.remainingLength == 0){
                    completeFrame();
                }
            }else{
                byte b = buf[procPos];
                decodeLengthByte(b);
                procPos++;
            }
        }

        return procPos - origin;
    }

    protected abstract void writeBody();

    public abstract boolean hasDeferredPayload();

    /**
     * Builds only when buffer is null; a frame that already holds a buffer, such as a decoded one,
     * gets that buffer back untouched. Six scratch bytes fit the type byte plus the up to five
     * digits any non-negative int needs.
     */
    public ByteBuffer toBuffer() {
        if (buffer == null) {
            int remLength = getRemainingLength();

            byte[] encodedRemainingLength = new byte[6];
            int pos = encodeRemainingLength( remLength, encodedRemainingLength);

            int size = remLength + pos;

            LOG.trace("encoding buffer length:{}", size);

            buffer = ByteBuffer.allocate(size);
            buffer.put(encodedRemainingLength, 0, pos);

            writeBody();

            buffer.position(0);
        }

        return buffer;
    }
}
