/*
 * Netty client handler that asks a server for a device's profile description and reports the
 * outcome to a listener on an Android Handler thread. On connect it sends one 14-byte request
 * carrying tenant, MCU type and device type. Each inbound frame must have theme 4 and status 1,
 * and its length-prefixed text is delivered as the result. Each finishing path first runs the
 * completion Runnable, which is then cleared so it runs at most once; error paths and non-1 codes
 * also drop the listener so later events post nothing.
 */
package com.alnolor.sdk.fota;

import android.os.Handler;
import android.util.Log;

import com.alnolor.sdk.dao.ZYBleDevUpdateListener;
import com.alnolor.sdk.dao.ZYDevUpdateListener;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.io.Serializable;

/**
 * 往服务端发送设备信息请求，并读取服务端返回的设备描述信息
 */
@ChannelHandler.Sharable
public class ClientDownloadDevProfileHandler extends SimpleChannelInboundHandler<ByteBuf> implements Serializable {
    private final String TAG = getClass().getSimpleName();
    /**
     * Incremented once on connect and once per inbound frame.
     */
    private int readFlag = 0;

    /**
     * Set only when the given listener implements the BLE subtype; other listener types leave it
     * unchanged, so no result callbacks are posted.
     */
    private ZYBleDevUpdateListener listener;
    private Handler mainHandler;

    private String keyhash;
    private int mcuType;
    int tenantId, devTypeId;
    private Runnable overRunnable;

    private ClientDownloadDevProfileHandler() {
        super();
    }

    /**
     * appType is sent as the MCU type field, runnable is the completion hook run by
     * handlerExeOver, and callbackHandler is the thread on which listener callbacks are posted.
     */
    public ClientDownloadDevProfileHandler(int appType, ZYDevUpdateListener listener, String keyhash, int tenantId, int deviceTypeId, Runnable runnable, Handler callbackHandler) {
        this();
        mainHandler = callbackHandler;
        if(listener instanceof ZYBleDevUpdateListener) {
            this.listener = (ZYBleDevUpdateListener) listener;
        }
        mcuType = appType;
        this.keyhash = keyhash;
        this.tenantId = tenantId;
        this.devTypeId = deviceTypeId;
        this.overRunnable = runnable;
    }

    /**
     * XX_XX_XX
     */
    private byte[] getVer(String ver) {
        // Dots and underscores both count as separators, so "1.2.3" gives {1,2,3}; any part count
        // other than three, or a non-numeric part, gives {0,0,0}, and each part keeps only its low
        // 8 bits, so "256_1_2" gives {0,1,2}.
        byte[] arr = new byte[]{0, 0, 0};
        try {
            String[] arrString = ver.replace(".", "_").split("_");
            if (arrString.length == 3) {
                arr[0] = (byte) (Integer.parseInt(arrString[0]) & 0xff);
                arr[1] = (byte) (Integer.parseInt(arrString[1]) & 0xff);
                arr[2] = (byte) (Integer.parseInt(arrString[2]) & 0xff);
            }
        } catch (Exception e) {
            arr[0] = 0;
            arr[1] = 0;
            arr[2] = 0;
        }
        return arr;
    }

    private void handlerErrorOver(final int code, final String message) {
        handlerExeOver();
        // With no handler or listener nothing can be posted, but the listener is still cleared so
        // later events stay silent.
        if (mainHandler == null || listener == null) {
            listener = null;
            return;
        }
        // Local copy is needed because the field is nulled right after posting, before the
        // Runnable runs.
        final ZYBleDevUpdateListener listener1 = listener;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener1.callDownloadDevNewProfileInfo(code, keyhash, null, message);
            }
        });
        listener = null;
    }

    private void handlerExeOver() {
        if (overRunnable != null) {
            // Nulling it makes later finish paths, such as a disconnect after success, skip the
            // hook.
            overRunnable.run();
            overRunnable = null;
        }
    }

    private void handlerSuccessOver(final int code, final String content, final String message) {
        handlerExeOver();
        if (mainHandler == null || listener == null) {
            // A code of 1 keeps the listener, so a later disconnect still delivers the close
            // notice and error -1 to it.
            if (code != 1) {
                listener = null;
            }
            return;
        }
        final ZYBleDevUpdateListener listener1 = listener;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener1.callDownloadDevNewProfileInfo(code, keyhash, content, message);
            }
        });
        if (code != 1) {
            listener = null;
        }
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        ++readFlag;
        // Layout: theme 0x04 (1 byte), int 9 (4), message type 2 (1), two zero bytes, then three
        // big-endian shorts, giving 1+4+1+2+6 = 14 bytes.
        int len = 14;
        ByteBuf buf = Unpooled.buffer(len);

        byte[] teague = new byte[]{0, 0};
        buf.writeByte(0x04).writeInt(9)  // 主题
                .writeByte(2)  // 消息类型-请求设备版本描述信息
                .writeBytes(teague); // 其它项
        try {
            // The cast keeps only the low 16 bits, so a tenantId of 65537 is sent as 1.
            buf.writeShort((short) tenantId);
            buf.writeShort((short) mcuType);
            buf.writeShort((short) devTypeId);
        } catch (Exception e) {
            e.printStackTrace();
            handlerErrorOver(19, "device info invalid");
        }

        //通道写
        ctx.writeAndFlush(Unpooled.copiedBuffer(buf));
        new StringBuilder().append(getClass().getSimpleName()).append(".回调：发送=").append(keyhash);
        buf.release();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        // Read before handlerErrorOver clears the field, so the close notice and the -1 error
        // reach the same listener.
        final ZYDevUpdateListener listener2 = listener;
        if(mainHandler!=null && listener2!=null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener2.onCloseConnectToFota();
                }
            });
        }
        handlerErrorOver(-1, "断开连接");
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, ByteBuf in) {
        ++readFlag;

        final int remain = in.readableBytes();
        // Absolute getByte calls leave the reader index unchanged.
        final int theme = in.getByte(0) & 0xff;
        String result = "";
        // Frames under 5 bytes or with another theme fail: -2 when the theme was 4, -3 otherwise.
        if (remain < 5 || theme != 4) {
            result = "type:" + theme + ",len=" + remain;
            Log.w("Exp", result);
            handlerErrorOver(theme == 4 ? -2 : -3, "data length invalid");
            return;
        }
        in.getByte(1);
        in.getByte(2);// 00
        in.getByte(3);// 00
        in.getByte(4);
        // 状态码，1 表示成功
        int stt = in.getByte(4) & 0xff;
        // Status 0 is reported as 19, the same code channelActive uses for bad device info; any
        // other non-1 status is passed through as the code.
        if(stt!=1) {
            handlerErrorOver(stt==0?19:stt, "device info invalid");
            return ;
        }
        // Success layout is a 5-byte header, an unsigned short content length at index 5, and
        // content from index 7; with remain 20, a length of 13 passes since 13+7=20, while 14
        // fails.
        if (remain >= 18) {
            int aa = in.getUnsignedShort(5);
            if ((aa + 7) > remain) {
                handlerErrorOver(theme == 4 ? -2 : -3, ".data length invalid.");
                return;
            }
            byte[] b = new byte[aa];
            in.getBytes(7, b);
            // Decoded with the platform default charset.
            String content = new String(b);

            handlerSuccessOver(stt, content, null);
        } else {
            handlerErrorOver(-2, "data length invalid");
        }

    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        cause.printStackTrace();// 打印异常信息
        Log.w(TAG, "异常：{}" + cause);
        // Any pipeline exception ends the request with code -2 and the exception text as the
        // message.
        handlerErrorOver(-2, "exp:" + cause.toString());
    }

    /**
     * Replaces the request fields used by the next channelActive; the completion Runnable and
     * callback handler keep their constructor values.
     */
    public void setInfo(int mcuType, ZYDevUpdateListener listener, String keyhash, int tenantid, int devtypeid) {
        if(listener instanceof ZYBleDevUpdateListener) {
            this.listener = (ZYBleDevUpdateListener) listener;
        }
        this.mcuType = mcuType;
        this.keyhash = keyhash;
        this.tenantId = tenantid;
        this.devTypeId = devtypeid;
    }

    public  void setListener(ZYDevUpdateListener listener){
        // Non-BLE listeners are ignored, leaving the current listener in place.
        if(listener instanceof ZYBleDevUpdateListener) {
            this.listener = (ZYBleDevUpdateListener) listener;
        }
    }
}
