/*
 * Parses one frame that may arrive split over several byte arrays. FrameParser reads the leading
 * type byte for the constructor, then calls processBytes with each later chunk until isComplete is
 * true. State moves through ParseState: four big-endian length bytes, then exactly that many data
 * bytes. The payload buffer holds the type byte followed by the data and grows as chunks arrive,
 * capped at totalLength plus one. A completed frame's backing array is therefore exactly that
 * size.
 */
package com.alnolor.sdk.fota.tcpdecoder.frame;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 一个帧对象
 */
public final class Frame {
    /**
     * 已完成解析标记
     *
     * @see Frame#isComplete()
     * @see Frame#processByte(byte)
     * @see Frame#markComplete()
     */
    protected boolean complete = false;
    /**
     * 帧的剩余长度（不包括 typeCode）
     *
     * @see Frame#isComplete()
     * @see Frame#processBytes(byte[], int)
     * @see Frame#processByte(byte)
     * @see Frame#getRemainingLength()
     */
    protected int remainingLength = 0;
    /**
     * 帧的解析状态
     *
     * @see ParseState
     */
    protected ParseState state = ParseState.NONE;
    /**
     * 帧头中声明的数据长度（不包括 typeCode）
     *
     * @see Frame#getTotalLength()
     */
    public int totalLength = 0;

    /**
     * The frame's first byte, as read by FrameParser; it becomes byte 0 of the payload buffer once
     * the length is known.
     */
    protected byte typeCode;

    /**
     * 帧的类型
     */
    private FrameType type;

    /**
    * 使用 typeCode 创建一个新的空 Frame 对象
    *
    * @param typeCode 类型值
    */
    public Frame(byte typeCode) {
        this.typeCode = typeCode;
    }

    /**
     * 拷贝一份当前 Frame 对象
     *
     * @param other 源 Frame 对象
     */
    private Frame(Frame other) {
        this.typeCode = other.typeCode;
        this.type = other.type;
        this.payload = other.payload;
        this.complete = other.complete;
        this.remainingLength = other.remainingLength;
        this.state = other.state;
        this.totalLength = other.totalLength;
        StringBuilder info=new StringBuilder();
        info.append("frameType:");
        info.append(typeCode);
        info.append(", remainingLength:");
        info.append(remainingLength);
        info.append(", currentState:");
        info.append(state);

    }

    /**
     * 存储帧数据的 ByteBuffer 对象
     * <p>包括 typeCode，不包括 4 字节的长度</p>
     */
    protected ByteBuffer payload;

    private ByteBuffer getPayload() {
        return payload;
    }

    /**
     * 标记完成改帧的解析，在该 Frame 对象被传递给 {@link com.alnolor.sdk.fota.tcpdecoder.FrameListener#onFrame(Frame)} 之前被调用
     */
    private void markComplete() {
        // Rewinds to 0 but leaves the limit at the capacity, which at completion equals
        // totalLength + 1, so the readable range is exactly the type byte plus the data.
        if (payload != null) {
            // Move the payload buffer to the first position before reading it again.
            ((Buffer) payload).position(0);
        }

        complete = true;
    }

    private int getTotalLength() {
        return totalLength;
    }

    private Frame asFrame() {
        return this;
    }

    /**
     * 处理一个字节数据，这将会触发 {@link Frame} 的状态迁移
     *
     * @param value 要解析的字节
     */
    private void processByte(byte value) {
        StringBuilder info=new StringBuilder();
        info.append("processByte.value:");
        info.append(value);
        info.append("...before ");
        info.append(".frameType:");
        info.append(typeCode);
        info.append(", remainingLength:");
        info.append(remainingLength);
        info.append(", currentState:");
        info.append(state);


        if (state.equals(ParseState.PROCESSING_LENGTH1)) {
            remainingLength += (value & (255)) << 24;
            state = ParseState.PROCESSING_LENGTH2;

        } else if (state.equals(ParseState.PROCESSING_LENGTH2)) {
            remainingLength += (value & (255)) << 16;
            state = ParseState.PROCESSING_LENGTH3;

        } else if (state.equals(ParseState.PROCESSING_LENGTH3)) {
            remainingLength += (value & (255)) << 8;
            state = ParseState.PROCESSING_LENGTH4;

        } else if (state.equals(ParseState.PROCESSING_LENGTH4)) {
            remainingLength += (value & (255));
            totalLength = remainingLength;
            checkTotalLength();
            // 额外 1 字节用于存放 typeCode，其余空间随收到的数据增长
            try {
                payload = ByteBuffer.allocate(1);
            }catch (Exception e){
                System.err.println(remainingLength +" init Buffer err="+e);
            }

            state = ParseState.PROCESSING_PAYLOAD;
        }
        info = new StringBuilder();
        info.append("processByte.value:");
        info.append(value);
        info.append("...after ");
        info.append(".frameType:");
        info.append(typeCode);
        info.append(", remainingLength:");
        info.append(remainingLength);
        info.append("/");
        info.append(totalLength);
        info.append(", currentState:");
        info.append(state);
    }

    /**
     * 设置该帧数据的帧类型
     *
     * @param type 帧类型
     */
    private void setType(FrameType type) {
        this.type = type;
    }

    /**
     * 返回该帧数据的帧类型
     *
     * @return 帧类型
     */
    private FrameType getType() {
        return this.type;
    }

    /**
     * Bytes still expected. While the length bytes arrive, this is the partial sum of those read
     * so far; in the payload phase it counts down to 0.
     */
    public final int getRemainingLength() {
        return this.remainingLength;
    }

    /**
     * 使用一个字节数组 bytes 开始解析当前 Frame 对象
     * <p>这将触发 Frame 对象的多个状态副作用</p>
     *
     * @param bytes  字节数组
     * @param offset 起始位置
     * @return 已解析的字节数
     */
    public final int processBytes(byte[] bytes, int offset) {
        // The first call on a new frame starts the length phase; later calls resume wherever the
        // previous chunk stopped.
        if (state.equals(ParseState.NONE)) {
            remainingLength = 0;
            state = ParseState.PROCESSING_LENGTH1;
        }

        int cursor = offset;

        // Stops at the end of the chunk or as soon as the frame is complete, so bytes after it
        // stay unread and the returned count tells FrameParser where the next type byte starts.
        while (cursor < bytes.length && !complete) {
            if (this.state.equals(ParseState.PROCESSING_PAYLOAD)) {
                // Reads the smaller of the bytes still owed and the bytes left in the chunk: with
                // 10 owed and 4 left, it reads 4 and leaves remainingLength at 6.
                int readLimit = this.remainingLength;
                if (readLimit > bytes.length - cursor) {
                    readLimit = bytes.length - cursor;
                }

                // Grows the buffer first, since put would otherwise overflow when a chunk brings
                // more than the first allocation holds.
                ensurePayloadCapacity(readLimit);
                payload.put(bytes, cursor, readLimit);
                cursor += readLimit;
                remainingLength -= readLimit;

                if (remainingLength == 0) {
                    markComplete();
                }
            } else {


                byte value = bytes[cursor];
                StringBuilder info=new StringBuilder();
                info.append("processByte.value:");
                info.append(value);
                info.append("...before ");
                info.append(".frameType:");
                info.append(typeCode);
                info.append(", remainingLength:");
                info.append(remainingLength);
                info.append(", currentState:");
                info.append(state);

                // The length is big-endian: bytes 00 00 01 2C give 256 + 44 = 300. A first byte of
                // 0x80 or more shifts into the sign bit and makes the sum negative.
                if (state.equals(ParseState.PROCESSING_LENGTH1)) {
                    remainingLength += (value & (255)) << 24;
                    state = ParseState.PROCESSING_LENGTH2;

                } else if (state.equals(ParseState.PROCESSING_LENGTH2)) {
                    remainingLength += (value & (255)) << 16;
                    state = ParseState.PROCESSING_LENGTH3;

                } else if (state.equals(ParseState.PROCESSING_LENGTH3)) {
                    remainingLength += (value & (255)) << 8;
                    state = ParseState.PROCESSING_LENGTH4;

                } else if (state.equals(ParseState.PROCESSING_LENGTH4)) {
                    remainingLength += (value & (255));
                    totalLength = remainingLength;
                    // An invalid length throws IllegalStateException here, which propagates out of
                    // processBytes and FrameParser.parse.
                    checkTotalLength();
                    // 额外 1 字节用于存放 typeCode，其余空间按已收到的数据分配并随后增长
                    try{
                        // cursor still points at the last length byte, so bytes.length - cursor -
                        // 1 is the data left in this chunk. With length 300 and 100 bytes left
                        // this allocates 101; if the chunk ends here it allocates 1, just for the
                        // type byte.
                        payload = ByteBuffer.allocate(Math.min(totalLength, bytes.length - cursor - 1) + 1);
                    }catch (Exception e){
                        System.err.println(remainingLength +" init Buffer err="+e);
                    }
                    state = ParseState.PROCESSING_PAYLOAD;
                }
                info = new StringBuilder();
                info.append("processByte.value:");
                info.append(value);
                info.append("...after ");
                info.append(".frameType:");
                info.append(typeCode);
                info.append(", remainingLength:");
                info.append(remainingLength);
                info.append("/");
                info.append(totalLength);
                info.append(", currentState:");
                info.append(state);
                // The length byte is counted only after the allocation above has used the old
                // cursor.
                cursor++;
                if (state.equals(ParseState.PROCESSING_PAYLOAD)) {
                    // The type byte is written right after the buffer is created, so it sits at
                    // index 0 ahead of the data. A declared length of 0 completes the frame here
                    // with a one-byte payload.
                    this.payload.put(typeCode);
                    if (remainingLength == 0) {
                        markComplete();
                    }
                }
            }
        }

        // Counts length and data bytes consumed from this chunk: for 02 00 00 00 03 AA BB CC with
        // offset 1 it returns 7 and the frame is complete.
        return cursor - offset;
    }

    /**
     * 返回已解析完成的 Frame 的数据部分
     * <p>数据部分包括 typeCode，不包括 4 字节的长度</p>
     *
     * @return 数据部分
     */
    public final ByteBuffer getPayloadBuffer() {
        // Rewinds on every call so readers start at the type byte; returns null until all four
        // length bytes have been read.
        if (payload != null) {
            ((Buffer) payload).position(0);
        }
        return payload;
    }


    /**
     * Set by markComplete once remainingLength reaches 0; FrameParser checks it after each
     * processBytes call.
     */
    public final boolean isComplete() {
        return this.complete;
    }

    private void checkTotalLength() {
        // Integer.MAX_VALUE is rejected because the capacity cap of totalLength + 1 would not fit
        // in an int.
        if (totalLength < 0 || totalLength == Integer.MAX_VALUE) {
            throw new IllegalStateException("Invalid frame length: " + totalLength);
        }
    }

    private void ensurePayloadCapacity(int additional) {
        int required = payload.position() + additional;
        if (required <= payload.capacity()) {
            return;
        }
        // Doubles the capacity, or jumps to the required size if larger, capped at totalLength +
        // 1. With totalLength 300, 101 bytes written and 150 arriving, required is 251, and
        // max(202, 251) = 251 is allocated. Long arithmetic keeps the doubling from overflowing.
        int capacity = (int) Math.min((long) totalLength + 1,
                Math.max((long) payload.capacity() * 2, (long) required));
        // The flip below sets the limit to the bytes written and the position to 0, so only
        // written bytes are copied and grown is left positioned after them.
        ByteBuffer grown = ByteBuffer.allocate(capacity);
        ((Buffer) payload).flip();
        grown.put(payload);
        payload = grown;
    }

    /**
     * Length states advance one per byte in declaration order and PROCESSING_PAYLOAD is last;
     * completion is tracked by the complete flag, not by a state.
     */
    protected enum ParseState {
        /**
         * A new Frame is ready for processing.
         */
        NONE(),
        /**
         * Base Frame has been processed and the Remaining Length byte 1 of 4 is being processed now.
         */
        PROCESSING_LENGTH1(),
        PROCESSING_LENGTH2(),
        PROCESSING_LENGTH3(),
        PROCESSING_LENGTH4(),
        /**
         * Remaining Length by has been processed and the Payload is being processed now.
         */
        PROCESSING_PAYLOAD();

        private ParseState() {
        }
    }
}
