package com.alnolor.sdk.fota;

import android.os.Handler;

import com.alnolor.sdk.dao.ZYBleDevUpdateListener;
import com.alnolor.sdk.dao.ZYDevUpdateListener;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Reports the Bin version a device runs (command 8) and reads whether it is the newest.
 * Reply state: 1 ok with JSON {"newest","force_update"}, 2 no Bin in the cloud, 3 no Profile, 0 failure (19).
 */
public class ClientUploadBinVersionHandler extends SimpleChannelInboundHandler<ByteBuf> implements Serializable {
    public static final int CMDID = 8;
    private ZYBleDevUpdateListener listener;
    private Handler mainHandler;
    private Runnable overRunnable;
    private String keyhash, binVersion;
    private int mcuType, tenantId, devTypeId;

    public ClientUploadBinVersionHandler(int mcuType, ZYDevUpdateListener listener, String keyhash, int tenantId, int devTypeId,
                                         String binVersion, Runnable overRunnable, Handler mainHandler) {
        if (listener instanceof ZYBleDevUpdateListener) {
            this.listener = (ZYBleDevUpdateListener) listener;
        }
        this.mcuType = mcuType;
        this.keyhash = keyhash;
        this.tenantId = tenantId;
        this.devTypeId = devTypeId;
        this.binVersion = binVersion;
        this.overRunnable = overRunnable;
        this.mainHandler = mainHandler;
    }

    /** "x.y.z" or "x_y_z" as three bytes; anything else gives 0.0.0 */
    static byte[] getVer(String ver) {
        byte[] arr = new byte[]{0, 0, 0};
        try {
            String[] parts = ver.replace(".", "_").split("_");
            if (parts.length == 3) {
                for (int i = 0; i < 3; i++) arr[i] = (byte) (Integer.parseInt(parts[i]) & 0xff);
            }
        } catch (Exception e) {
            arr = new byte[]{0, 0, 0};
        }
        return arr;
    }

    /** Request: cmd, length, [1][0][0], tenant, mcu type, device type (u16 each), 3 version bytes, keyhash. */
    static ByteBuf request(int cmd, int tenantId, int mcuType, int devTypeId, String version, String keyhash) {
        byte[] kh = keyhash == null ? new byte[0] : keyhash.getBytes(StandardCharsets.UTF_8);
        ByteBuf buf = Unpooled.buffer(5 + 12 + kh.length);
        buf.writeByte(cmd).writeInt(12 + kh.length).writeByte(1).writeByte(0).writeByte(0);
        buf.writeShort((short) tenantId).writeShort((short) mcuType).writeShort((short) devTypeId);
        buf.writeBytes(getVer(version)).writeBytes(kh);
        return buf;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        ctx.writeAndFlush(request(CMDID, tenantId, mcuType, devTypeId, binVersion, keyhash));
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        final ZYBleDevUpdateListener l = listener;
        if (mainHandler != null && l != null) {
            mainHandler.post(l::onCloseConnectToFota);
        }
        over(-1, true, false, "连接断开");
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, ByteBuf in) {
        int len = in.readableBytes();
        int type = in.getByte(0) & 0xff;
        if (len < 5 || type != CMDID) {
            over(type == CMDID ? -2 : -3, true, false, "data length invalid");
            return;
        }
        int state = in.getByte(4) & 0xff;
        if (state != 1) {
            over(state == 0 ? 19 : state, true, false, "device info invalid");
            return;
        }
        JSONObject obj;
        try {
            obj = new JSONObject(in.toString(5, len - 5, StandardCharsets.UTF_8));
        } catch (Exception e) {
            over(-2, true, false, "not json format");
            return;
        }
        over(1, obj.optBoolean("newest", true), obj.optInt("force_update") == 1, "success");
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        cause.printStackTrace();
        over(-2, true, false, "exp:" + cause);
    }

    private void over(final int code, final boolean newest, final boolean force, final String msg) {
        if (overRunnable != null) {
            overRunnable.run();
            overRunnable = null;
        }
        final ZYBleDevUpdateListener l = listener;
        listener = null;
        if (mainHandler != null && l != null) {
            mainHandler.post(() -> l.callUploadDevBinVersion(code, keyhash, newest, force, msg));
        }
    }
}
