package com.alnolor.sdk.fota.tcpdecoder;

import io.netty.channel.SimpleChannelInboundHandler;

import java.io.Serializable;

/**
 * 通过实现 {@link ReceiveListener#onReceivedBytes(int, int)} 可以在收到数据时获得当前 Frame 的接收进度
 */
public abstract class ZYSimpleChannelInboundHandler extends SimpleChannelInboundHandler<byte[]> implements ReceiveListener, Serializable {



}
