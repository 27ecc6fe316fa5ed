package com.alnolor.sdk.fota;

import android.os.Handler;

import com.alnolor.sdk.dao.ZYBleDevUpdateListener;
import com.alnolor.sdk.dao.ZYDevUpdateListener;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Reports the Profile version a device holds (command 9), framed as the Bin upload, and reads whether it is the newest.
 */
public class ClientUploadProfileVersionHandler extends SimpleChannelInboundHandler<ByteBuf> implements Serializable {
    public static final int CMDID = 9;
    private ZYBleDevUpdateListener listener;
    private Handler mainHandler;
    private Runnable overRunnable;
    private String keyhash, profileVersion;
    private int mcuType, tenantId, devTypeId;

    public ClientUploadProfileVersionHandler(int mcuType, ZYDevUpdateListener listener, String keyhash, int tenantId, int devTypeId,
                                             String profileVersion, Runnable overRunnable, Handler mainHandler) {
        if (listener instanceof ZYBleDevUpdateListener) {
            this.listener = (ZYBleDevUpdateListener) listener;
        }
        this.mcuType = mcuType;
        this.keyhash = keyhash;
        this.tenantId = tenantId;
        this.devTypeId = devTypeId;
        this.profileVersion = profileVersion;
        this.overRunnable = overRunnable;
        this.mainHandler = mainHandler;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        ctx.writeAndFlush(ClientUploadBinVersionHandler.request(CMDID, tenantId, mcuType, devTypeId, profileVersion, keyhash));
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        final ZYBleDevUpdateListener l = listener;
        if (mainHandler != null && l != null) {
            mainHandler.post(l::onCloseConnectToFota);
        }
        over(-1, true, "连接断开");
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, ByteBuf in) {
        int len = in.readableBytes();
        int type = in.getByte(0) & 0xff;
        if (len < 5 || type != CMDID) {
            over(type == CMDID ? -2 : -3, true, "data length invalid");
            return;
        }
        int state = in.getByte(4) & 0xff;
        if (state != 1) {
            over(state == 0 ? 19 : state, true, "device info invalid");
            return;
        }
        try {
            over(1, new JSONObject(in.toString(5, len - 5, StandardCharsets.UTF_8)).optBoolean("newest", true), "success");
        } catch (Exception e) {
            over(-2, true, "not json format");
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        cause.printStackTrace();
        over(-2, true, "exp:" + cause);
    }

    private void over(final int code, final boolean newest, final String msg) {
        if (overRunnable != null) {
            overRunnable.run();
            overRunnable = null;
        }
        final ZYBleDevUpdateListener l = listener;
        listener = null;
        if (mainHandler != null && l != null) {
            mainHandler.post(() -> l.callUploadDevProfileVersion(code, keyhash, newest, msg));
        }
    }
}
