/*
 * Sets up a new socket channel with a DelimiterBasedFrameDecoder that splits input at line
 * endings, allowing frames of up to 8192 bytes; in Netty a longer line raises a
 * TooLongFrameException. The three event overrides only pass each event on to the superclass.
 */
package com.alnolor.sdk.fota;

import android.content.Context;
import android.os.Handler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;
import io.netty.handler.codec.Delimiters;

public class MyClientInitializer extends
        //ChannelInitializer,作用是当Channel注册后立即使用popeline注册多个handler
        ChannelInitializer<SocketChannel> {

    private Context context;
    private Handler handler;

    public MyClientInitializer(Context context, Handler handler){
        this.context=context;
        this.handler=handler;
    }

    /**
     * 通道处于活动状态，当一个连接建立时，channelActive就会被调用
     */
    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // ChannelInitializer removes itself from the pipeline once initChannel has run, so these
        // overrides only see events that arrive before that.
        super.channelActive(ctx);
        //连接建立，Channel是活动状态
    }

    /**
     * 在channel读到数据的时候会被调用
     */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        super.channelRead(ctx,msg);
    }

    /**
     * 在channelRead调用后，会调用这个
     */
    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        super.channelReadComplete(ctx);
    }

    /*ChannelInitializer用于为新的Channel配置它的ChannelPipeline。
    当一个新的Channel被创建时，该initChannel()就会被调用，
    这样用户就可以把ChannelHanlder安装在ChannelPipeline中。*/

    @Override
    protected void initChannel(SocketChannel ch) {
        // 下面开始安装必需的ChannelHandler


            // 所谓分割符,就是在有数据的地方加入指定的分隔符,按照指定的分隔符，分割相应的二进制流称为每一条单独的消息，
            // 最后再经过实际的Handler处理下游的二进制数据返回给客户端
            //DelimiterBasedFrameDecoder是按照自定义分隔符进行分段数据的解析工具
            ch.pipeline().addLast("framer", new DelimiterBasedFrameDecoder(8192, Delimiters.lineDelimiter()));

    }
}
