/*
 * Runs a single version check for a device key hash over a Netty connection. When the channel
 * becomes active it writes a framed JSON request. The first reply frame is parsed and its result
 * is posted to the listener through the Android Handler. Each ending path (reply, exception,
 * disconnect) first runs the completion Runnable once and then clears the listener. Only the first
 * ending therefore reaches the listener, and the close that follows a reply reports nothing.
 */
package com.alnolor.sdk.fota;

import android.os.Handler;
import android.util.Log;

import com.alnolor.sdk.ZYFotaAPI;
import com.alnolor.sdk.dao.ZYDevUpdateListener;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.util.CharsetUtil;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Marked sharable, so one instance may sit in several pipelines, and then all of them share fields
 * such as listener and overRunnable.
 */
@ChannelHandler.Sharable
public class ClientCheckDevVersionHandler extends SimpleChannelInboundHandler<ByteBuf> implements Serializable {
    private static final Logger LOG = LoggerFactory.getLogger(ClientCheckDevVersionHandler.class);
    private ZYDevUpdateListener listener;
    private String keyhash = "";
    private int readFlag = 0;
    /**
     * Completion hook that runs at most once, because handlerExeOver nulls it after the first
     * call.
     */
    private Runnable overRunnable;
    private Handler mainHandler;

    private ClientCheckDevVersionHandler() {
        super();

    }

    public ClientCheckDevVersionHandler(String keyhash, ZYDevUpdateListener listener, Runnable overRunnable, Handler handle) {
        this();
        this.mainHandler = handle;
        this.keyhash = keyhash;
        this.listener = listener;
        this.overRunnable = overRunnable;
    }

    /**
     * Reports a failure status with newest true, forceUpdate false and null versions.
     */
    private void handlerErrorOver(final int status) {
        handlerExeOver();
        if (mainHandler != null) {
            // Copied into a final local because the field is nulled below before the posted
            // Runnable runs on the Handler's thread.
            final ZYDevUpdateListener currentListener = listener;
            if (currentListener != null) {
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        currentListener.callCheckDevUpdate(status, keyhash, true, false, null, null);
                    }
                });
            }

        }
        // Cleared even without a Handler, so no further results are delivered until setInfo or
        // setListener sets a listener again.
        listener = null;
    }

    private void handlerExeOver() {
        if (overRunnable != null) {
            overRunnable.run();
            overRunnable = null;
        }
    }

    /**
     * The raw version strings are converted by ZYFotaAPI.getOtaVersionStrInfo inside the posted
     * Runnable, so the conversion runs on the Handler's thread.
     */
    private void handlerSuccessOver(final int status, final String keyhash, final boolean newest, final boolean forceUpdate, final String currentVer, final String newestVer) {
        handlerExeOver();
        if (mainHandler != null) {
            final ZYDevUpdateListener currentListener = listener;
            if (currentListener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        currentListener.callCheckDevUpdate(status, keyhash, newest, forceUpdate, ZYFotaAPI.getOtaVersionStrInfo(currentVer), ZYFotaAPI.getOtaVersionStrInfo(newestVer));
                    }
                });
            }
        }
        listener = null;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws JSONException {

        readFlag++;

        // 组装json数据
        JSONObject jo = new JSONObject();
        jo.put("keyhash", keyhash);

        // 创建缓冲区
        String sbjson = jo.toString();
        // Frame layout: op byte, 4-byte length (payload chars plus 3), msg_code, ctl, sn, then the
        // JSON. For key hash "ab", {"keyhash":"ab"} is 16 chars, so the length field is 19 and the
        // frame is 24 bytes.
        ByteBuf buf = Unpooled.buffer(100);
        // 写入请求
        buf.writeByte(0x12); // OP
        buf.writeInt(sbjson.length() + 3); // length
        buf.writeByte(0x01); // msg_code
        buf.writeByte(0x00); // ctl
        buf.writeByte(0x00); // sn

        // 写入数据
        buf.writeBytes(sbjson.getBytes());
        // copiedBuffer copies the readable bytes, so releasing buf afterwards does not affect the
        // buffer being written.
        ByteBuf writeBuf = Unpooled.copiedBuffer(buf);
        ctx.writeAndFlush(writeBuf);
        buf.release();

    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        final ZYDevUpdateListener currentListener = listener;
        if (mainHandler == null || currentListener == null) {

        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    currentListener.onCloseConnectToFota();
                }
            });
        }
        // A disconnect reports -1, but this does nothing once a reply has already cleared the
        // listener.
        handlerErrorOver(-1);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, ByteBuf buf) {
        readFlag++;
        int size = buf.readableBytes();
        int infoType = buf.getByte(0) & 0xFF;
        int resultCode;
        // Frames shorter than the 5-byte header, or with an op byte other than 0x12, end the check
        // as an error.
        if (size < 5 || infoType != 0x12) {
            Log.w("Exp", "type:" + infoType + ",len=" + size);
            // A wrong op byte gives -3 even when the frame is also short; a short 0x12 frame gives
            // -2.
            resultCode = infoType != 0x12 ? -3 : -2;
            handlerErrorOver(resultCode);
            return;
        }
        int cmd = buf.getByte(1) & 0xFF;
        int length = buf.getByte(2);
        int msgCode = buf.getByte(3);
        int ctl = buf.getByte(4) & 0xFF;
        String content = "";
        // The first 5 characters of the decoded text are the header, so only what follows is kept
        // as the JSON payload.
        if (ctl == 0x01 && size > 5) {
            content = buf.toString(CharsetUtil.UTF_8).substring(5);
        }
        // the ctl byte is reported as the result unless parsing fails
        resultCode = ctl;
        // Defaults used when nothing is parsed: a reply with ctl 0x00 reports status 0, newest
        // true, no forced update and null versions.
        boolean isNewest = true;
        boolean isForceUpdate = false;
        String currStr = null;
        String newestVer = null;
        // A do-while(false) block, so each break skips the remaining parse attempts and goes
        // straight to the callback.
        do {
            if (ctl != 0x01 || content == null) {
                break;
            }
            try {
                JSONObject obj = new JSONObject(content);
                isNewest = obj.optBoolean("newest", true);
                isForceUpdate = obj.optInt("force_update") == 1;
                currStr = obj.optString("currentVer");
                newestVer = obj.optString("newestVer");
                break;
            } catch (JSONException e) {
                // The payload is not a JSON object, so it is next tried as an array. An empty
                // payload (ctl 1, exactly 5 bytes) fails both attempts and yields -2.
                isForceUpdate = false;
            }

            //判断json串格式
            if (!content.contains("[")) {
                Log.w("DevP", content + " not json format. exp");
                resultCode = -2;
                newestVer = null;
                break;
            }
            try {
                JSONArray array = new JSONArray(content);
                if (array.length() > 0) {
                    // optString returns a non-null value, so the loop stops at the first entry
                    // with newest false. Otherwise the values of the last entry remain.
                    for (int i = 0, len = array.length(); i < len; i++) {
                        JSONObject obj = array.getJSONObject(i);
                        isNewest = obj.optBoolean("newest", true);
                        isForceUpdate = obj.optInt("force_update") == 1;
                        currStr = obj.optString("currentVer");
                        newestVer = obj.optString("newestVer");
                        if (!isNewest && newestVer != null) {
                            break;
                        }
                    }
                } else {
                    // An empty array keeps the default newest true but reports no versions.
                    newestVer = null;
                }
            } catch (Exception e) {
                Log.w("DevP", content + " not jsonArr format. exp");
                // Values read from entries before the failing one are still reported with -2.
                resultCode = -2;
                break;
            }
        } while (false);

        //回调结果
        handlerSuccessOver(resultCode, this.keyhash, isNewest, isForceUpdate, currStr, newestVer);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        cause.printStackTrace();
        // 异常，记录日志
        LOG.warn("异常：{}", cause);
        // Any pipeline exception ends the check with status -2.
        handlerErrorOver(-2);
    }

    /**
     * 保存监听和存储的key
     *
     * @param keyhash  设备的key
     * @param listener 监听器
     */
    public void setInfo(String keyhash, ZYDevUpdateListener listener) {
        this.keyhash = keyhash;
        this.listener = listener;
    }

    /**
     * 缓存默认listener
     *
     * @param listener 默认监听，判断固件是否有更新
     */
    public void setListener(ZYDevUpdateListener listener) {
        // Needed before reusing the handler, because every completed check leaves listener null.
        this.listener = listener;
    }

}
