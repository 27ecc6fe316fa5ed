/*
 * Asks the server for the update progress of one keyhash and reports the answer to a listener on
 * the thread of the given Android Handler. channelActive sends a type-19 request holding the JSON
 * {"keyhash": ...}. channelRead0 checks the reply header, reads a result byte and, when the result
 * is 1, reads a "percentage" from the JSON body. A reply, an exception or a disconnect each end in
 * handlerSuccessOver or handlerErrorOver, which run the completion runnable and post
 * callGetDevUpdateProgress. Both then clear listener, so only the first of these outcomes reaches
 * it.
 */
package com.alnolor.sdk.fota;

import android.os.Handler;
import android.util.Log;

import com.alnolor.sdk.dao.ZYDevUpdateListener;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.util.CharsetUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ChannelHandler.Sharable
public class ClientGetDevProgressHandler extends
        SimpleChannelInboundHandler<ByteBuf> {

    private static final Logger LOG = LoggerFactory.getLogger(ClientGetDevProgressHandler.class);

    private ZYDevUpdateListener listener;

    private int readFlag = 0;
    private String keyhash = "";
    private Handler mainHandler;

    private Runnable overRunnable;

    /**
     * Reports a failure code with progress 0; the keyhash passed is the field's value when the
     * posted task runs, not when it is posted.
     */
    private void handlerErrorOver(int code) {
        handlerExeOver();
        if (mainHandler != null && listener != null) {
            final ZYDevUpdateListener finalListener1 = listener;
            final int finalCode = code;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    finalListener1.callGetDevUpdateProgress(finalCode, keyhash, 0);
                }
            });
        }
        // Clearing the listener turns later outcomes into no-ops for the callback, so a disconnect
        // after a reply does not also report -1.
        listener = null;
    }

    /**
     * Runs the completion runnable at most once, since it is dropped after the first call.
     */
    private void handlerExeOver() {
        if (overRunnable != null) {
            overRunnable.run();
        }
        overRunnable = null;
    }

    /**
     * Unlike the error path, every argument is captured up front, so the posted call sees the
     * values of this moment.
     */
    private void handlerSuccessOver(int code, String keyhash, int progressNum) {
        handlerExeOver();
        if (mainHandler != null && listener != null) {
            final ZYDevUpdateListener finalListener1 = listener;
            final int finalCode = code;
            final String finalKeyhash = keyhash;
            final int finalProgressNum = progressNum;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    finalListener1.callGetDevUpdateProgress(finalCode, finalKeyhash, finalProgressNum);
                }
            });
        }
        listener = null;
    }


    public ClientGetDevProgressHandler(String keyhash, ZYDevUpdateListener listener, Runnable overRunnable, Handler mainHandler) {
        this();
        this.mainHandler = mainHandler;

        this.keyhash = keyhash;
        this.listener = listener;
        this.overRunnable = overRunnable;
    }

    private ClientGetDevProgressHandler() {

    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws JSONException {
        readFlag++;

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("keyhash", keyhash);
        String content = jsonObject.toString();


        // Frame layout: type byte 19, a 4-byte big-endian length equal to the JSON length plus 3,
        // then bytes 1, 0, 0, then the JSON. For keyhash "ab" the JSON {"keyhash":"ab"} has 16
        // characters, so the length field is 19.
        ByteBuf req = Unpooled.buffer(100);

        req.writeByte(19);
        req.writeInt(content.length() + 3);
        req.writeByte(1);
        req.writeByte(0);
        req.writeByte(0);

        req.writeBytes(content.getBytes());

        // The copy is what gets written, which lets the local buffer be released right after.
        ctx.writeAndFlush(Unpooled.copiedBuffer(req));


        req.release();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);


        // The close notice goes first and the -1 result follows from handlerErrorOver; neither is
        // posted if a reply already cleared the listener.
        final ZYDevUpdateListener finalListener1 = listener;
        if (mainHandler != null && finalListener1 != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    finalListener1.onCloseConnectToFota();
                }
            });
        }

        handlerErrorOver(-1);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) {
        readFlag++;

        int len = msg.readableBytes();
        int msgType = msg.getByte(0) & 0xff;
        // A short frame of type 19 reports -2, and any other type reports -3.
        if (len < 5 || msgType != 19) {
            Log.w("Exp", "type:" + msgType + ",len=" + len);
            int error = -2;
            if (msgType != 0x13) {
                error = -3;
            }
            handlerErrorOver(error);
            return;
        }
        byte b1 = msg.getByte(1);
        byte b2 = msg.getByte(2);
        byte tag = msg.getByte(3);


        // Byte 4 is the result code, which is passed to the listener as it is.
        int result = msg.getByte(4) & 0xff;

        String body = "";
        if (result == 1 && len > 5) {
            // The text past the first five characters is taken as the JSON body; with a result
            // other than 1 the body stays empty and progress stays 0.
            body = msg.toString(CharsetUtil.UTF_8).substring(5);
        }

        int progressNum = 0;
        if (result == 1 && body != null) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(body);
                // A missing "percentage" gives 0, as does a body that is not JSON; for example
                // {"percentage":40} reports result 1 with progress 40.
                progressNum = jsonObject.optInt("percentage");
            } catch (JSONException e) {
                Log.w("DP", body + " not json format");
            }
        }

        handlerSuccessOver(result, keyhash, progressNum);
        
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        cause.printStackTrace();
        LOG.warn("get progress异常={}", cause);

        // Transport exceptions are reported as -2, the same code as a short frame.
        handlerErrorOver(-2);
    }

    /**
     * Replaces the listener; after an outcome has cleared it, setting it again lets the next
     * outcome be reported.
     */
    public void setHandlerListener(ZYDevUpdateListener zyDevUpdateListener) {
        this.listener = zyDevUpdateListener;
    }


    public void setKeyhash(String keyhash) {
        this.keyhash = keyhash;
    }
}
