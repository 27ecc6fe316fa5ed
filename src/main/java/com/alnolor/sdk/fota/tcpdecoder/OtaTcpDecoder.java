/*
 * Netty inbound handler that turns byte[] messages into ByteBufs for the next handler. A 25-byte
 * message containing "request " is copied and passed on unchanged. Any other message is fed to the
 * FrameParser inside messageFactory, whose listener forwards each completed frame. Parser state
 * lives on this instance, so one frame may span many reads.
 */
package com.alnolor.sdk.fota.tcpdecoder;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;

import com.alnolor.sdk.fota.tcpdecoder.frame.Frame;
import com.alnolor.sdk.fota.tcpdecoder.frame.FrameAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OtaTcpDecoder extends ZYSimpleChannelInboundHandler {

    private static Logger log = LoggerFactory.getLogger(OtaTcpDecoder.class);



    /**
     * Set at the start of each read, because processFrame runs synchronously inside parse and
     * forwards through this context.
     */
    private ChannelHandlerContext currentCtx;

    /**
     * frameParser listener
     * <p>负责分发 {@link Frame} 对象给下一层 pipeline</p>
     */
    private final FrameAdapter messageFactory = new FrameAdapter() {
        @Override
        public final void onFrame(Frame frame) {
            try {
                // A failure while forwarding one frame is printed and does not stop the parser
                // from delivering later frames in the same array.
                processFrame(frame);
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onFrame(frame);
        }
    };

    /**
     * 处理 {@link Frame} 对象
     *
     * @implNote 将解析后正确的 byte[] 对象传递给下一层 pipeline
     */
    private void processFrame(Frame frame) {
        // The backing array holds exactly the type byte followed by the data, because a completed
        // payload's capacity equals totalLength + 1.
        byte[] buf = frame.getPayloadBuffer().array();

        try {
            ByteBuf content = Unpooled.copiedBuffer(buf);
            currentCtx.fireChannelRead(content);
        } catch (Exception e) {
            System.err.println("Buffer err:" + e);
        }
    }


    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
    }

    @Override
    public void onReceivedBytes(int currentReceivedLength, int totalLength) {

    }

    @Override
    public void channelRead0(ChannelHandlerContext ctx, byte[] msg) {
        currentCtx = ctx;
        // 长度为 25 且包含 "request " 的明文请求不经过帧解析，直接交给下一层
        if (msg.length == 25 && new String(msg).toLowerCase().contains("request ")) {
            ByteBuf content = Unpooled.copiedBuffer(msg);
            currentCtx.fireChannelRead(content);
            return;
        }
        // May deliver zero, one or several frames before returning; the unread rest of a partial
        // frame waits in the parser for the next read.
        messageFactory.parser.parse(msg);
        onReceivedBytes();
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) {
        ctx.writeAndFlush(Unpooled.EMPTY_BUFFER);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // An invalid frame length thrown by Frame during channelRead0 ends up here and closes the
        // connection.
        cause.printStackTrace();
        ctx.close();
    }

    /**
     * 每次收到一个字节数组并解析后调用，如果还有未完成的 {@link Frame} 对象，则通过回调报告它的接收进度
     * <p>该方法由 {@link #channelRead0(ChannelHandlerContext, byte[])} 触发</p>
     */
    public void onReceivedBytes() {
        try {
            FrameParser parser = messageFactory.parser;
            if (null == parser) {
                return;
            }
            Frame currentFrame = parser.currentFrame;
            if (null == currentFrame) {
                return;
            }
            // Passes the bytes still missing, not those received: with totalLength 1000 and 400
            // data bytes read so far, 600 is passed. While length bytes are still arriving,
            // totalLength is still 0.
            int currentReceivedLength = currentFrame.getRemainingLength();
            int totalLength = currentFrame.totalLength;
            onReceivedBytes(currentReceivedLength, totalLength);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
