/*
 * Splits the byte stream into frames that start with a 4-byte big-endian length counting only the
 * body, and emits each body as a new ByteBuf.
 */
package com.alnolor.sdk.fota;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

public class MyFrameDecoder extends ByteToMessageDecoder {
    /**
     * 数据分段方法
     * in           收到的数据
     * return readBytes(length) 这段数据，数据不足时返回null
     */
    protected Object decode(ChannelHandlerContext ctx, ByteBuf in) {
            /*
            长度字段占四位
            所以判断是不是小于4，小于就直接return null 等后面数据再来
             */
        if (in.readableBytes() < 4)
            return null;
        // 记录包头开始的index
        in.markReaderIndex();

        // 消息的长度
        int length = in.readInt();

        // 判断请求数据包数据是否到齐
        if (in.readableBytes() < length) {
            //还原读指针
            in.resetReaderIndex();
            // When the body is not complete yet, the reader index goes back to the length field;
            // for example 00 00 00 05 followed by 3 bytes waits for 2 more.
            return null;
        }
        // 读取data数据
        return in.readBytes(length);
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        // ByteToMessageDecoder keeps calling this while input is being consumed, so several frames
        // in one read come out one at a time.
        Object decoded = decode(ctx, in);
        if (decoded != null) {
            out.add(decoded);
        }
    }
}
