/*
 * Builds and parses the byte frames that carry recorder playback signalling, a fixed 10-byte
 * header followed by a body. To send, the caller fills the fields or sets a MessageBase, and
 * onCreateFrame returns the bytes; the body is taken from msg.createPduData only when no body was
 * set. To receive, onReceived checks the length and first byte, copies the header fields and body
 * into this object, then onParseMsg picks MsgOfClose, MsgOfSDP or MsgOfICE by action and passes it
 * with the session id to the listener given at construction. One instance holds one frame's
 * fields, so reusing it for another frame overwrites them.
 */
package com.norterix.watt.ipcdev.recorder.msg;

import android.util.Log;

import com.norterix.watt.ipcdev.recorder.ByteAndIntUtil;
import com.norterix.watt.ipcdev.recorder.msg.enums.ActionType;
import com.norterix.watt.ipcdev.recorder.msg.enums.MsgType;

import java.nio.ByteBuffer;
import java.util.Arrays;

/*RecorderBaseFrame
      接收或发送SDK的回放相关数据
 */
public class TransmitRecorderFrame {
    String TAG = "RecorderBaseFrame";
    /**
     * Header size; onReceived rejects shorter buffers and takes everything after these bytes as
     * the body.
     */
    private final int lenHeadFixed = 10;
    /**
     * Marker written as byte 0; onReceived rejects any buffer whose first byte differs.
     */
    private final byte headFixedSubType0 = 0x1;
    //消息类型
    private int type;
    //操作类型——对应 ActionType
    private int action;
    /**
     * Byte 3 of the header; it has no setter, so it is 0 on an outgoing frame unless onReceived
     * filled this object first.
     */
    private byte retain;
    // session id
    private int sid;
    /*消息扩展长度
     */
    private short extendLen;
    //封装的消息体，比如SDP/ICE等
    private byte[] interContent;
    /*
    子消息*/
    private MessageBase msg;
    /**
     * Null after the no-argument constructor, in which case parsed messages are kept in msg but
     * nobody is notified.
     */
    private OnRecorderMsgListenerInternal onRecorderMsgListener;

    public TransmitRecorderFrame() {
    }

    public TransmitRecorderFrame(OnRecorderMsgListenerInternal onRecorderMsgListener) {
        this.onRecorderMsgListener = onRecorderMsgListener;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }


    public short getExtendLen() {
        return extendLen;
    }

    public void setExtendLen(short extend) {
        this.extendLen = extend;
    }


    public byte[] getInterContent() {
        return interContent;
    }

    public void setInterContent(byte[] interContent) {
        this.interContent = interContent;
    }

    public int getSid() {
        return sid;
    }

    public void setSid(int sid) {
        this.sid = sid;
    }

    public void setMsg(MessageBase msg) {
        this.msg = msg;
    }

    public MessageBase getMsg() {
        return msg;
    }

    /*
    *   生成帧: 10 字节固定头 + 消息体
    *   头: headFixedSubType0, 子类型(0), type 与 action 合并的一个字节, retain, sid(4 字节), extendLen(2 字节)
    * */
    public byte[] onCreateFrame() {
        // Once built, the body stays in interContent, so later calls send the same bytes even if
        // msg changes.
        if ((interContent == null || interContent.length == 0) && msg != null) {
            interContent = msg.createPduData();
        }
        // A 30-byte body gives a 40-byte buffer; with no body the frame is the 10 header bytes
        // alone.
        int curLen = lenHeadFixed + (interContent == null ? 0 : interContent.length);

        ByteBuffer buffer = ByteBuffer.allocate(curLen);
        /*
        0  headFixedSubType0
         */
        buffer.put(headFixedSubType0);
         /*
        1  子类型，
         */
        buffer.put((byte) 0);
        /*
        2 type 与 action 合并为一个字节
         */
        byte[] bitsAction = ByteAndIntUtil.byteToBits((byte) action);
        byte[] bitsType = ByteAndIntUtil.byteToBits((byte) type);
        // Copies entries 4 to 7 of the action's bit array over entries 0 to 3 of the type's, so
        // one byte carries four positions from each; onReceived splits them again with
        // bitsToByteLow and bitsToByteHigh.
        for (int i = 0; i < 4; i++) {
            bitsType[i] = bitsAction[i + 4];
        }
        int intType = ByteAndIntUtil.bitsToByteV(bitsType);

        buffer.put((byte) (intType & 0xff));

        /*
        3   保留
         */
        buffer.put((byte) (retain & 0xff));
        /*4-7 sid, 8-9 extendLen
         */

        buffer.putInt(sid);
        // ByteBuffer writes big-endian by default, so sid fills bytes 4 to 7 with its most
        // significant byte first, and extendLen fills bytes 8 to 9.
        buffer.putShort(extendLen);
        /*----- 以上 10 字节 头固定,以下是内容
         */
        if (interContent != null && interContent.length > 0) {
            //append all interContent
            buffer.put(interContent);
        }


        StringBuilder sdp = new StringBuilder();
        // Only actions 0 to 4 have an ActionType name to put in front of the log line.
        if (action < 5) {
            sdp.append(ActionType.values()[action]);
        }
        sdp.append(":: len=" + buffer.capacity() + ", interContent.len=" + (interContent == null ? 0 : interContent.length)
                + ", action<<4:" + (action << 4)+"..."+
                retain+"create frame:play recorder msg" +
                ", head=" + Arrays.toString(Arrays.copyOfRange(buffer.array(), 0, lenHeadFixed)) +
                ", ::" + this);
        Log.d(TAG, sdp.toString());
        // The buffer was sized exactly, so its backing array is the whole frame with no spare
        // bytes.
        return buffer.array();
    }

    public boolean onReceived(byte[] recBuff) {
        if (recBuff == null)
            return false;
        int len = recBuff.length;
        // A short buffer or a wrong first byte returns false before any field of this object
        // changes.
        if (len < lenHeadFixed || (len > 0 && (int) recBuff[0] != headFixedSubType0)) {
            Log.d(TAG, "invalid len, not play recorder msg. len:" + (len == 0 ? "0" : (len + ".b0:" + recBuff[0])));
            return false;
        }
        ByteBuffer buffer = ByteBuffer.wrap(recBuff);
        // Skips the marker and the sub-type byte; the sub-type is not checked.
        buffer.get();
        buffer.get();
        byte b = buffer.get();
        byte b1 = buffer.get();
        byte[] bytes = ByteAndIntUtil.byteToBits(b);
        byte type = ByteAndIntUtil.bitsToByteLow(bytes);
        byte action = ByteAndIntUtil.bitsToByteHigh(bytes);

        int sid = buffer.getInt();
        short extendLen = buffer.getShort();
        // The body length comes from the buffer length, not extendLen: a 26-byte frame gives a
        // 16-byte body, and a 10-byte frame an empty one, which onParseMsg then rejects.
        byte[] interContent = new byte[len - lenHeadFixed];
        buffer.get(interContent);
        // The fields are stored before parsing because onParseMsg reads action, sid, extendLen and
        // the body from this object.
        this.setType(type);
        this.setAction(action);
        this.setExtendLen(extendLen);
        retain = b1;
        this.sid = sid;
        this.setInterContent(interContent);

        // False also covers a body whose action matches no message kind, since msg then stays null
        // on a fresh frame.
        MessageBase ret = onParseMsg();
        if (ret == null) {
            Log.w(TAG, " not is play recorder msg, head=" + Arrays.toString(Arrays.copyOfRange(recBuff, 0, lenHeadFixed)) + ", ::" + this);
            return false;
        } else {
            Log.d(TAG, "len:" + len + ",headLen:" + lenHeadFixed + " is play recorder msg, head=" + Arrays.toString(Arrays.copyOfRange(recBuff, 0, lenHeadFixed)) + ", ::" + this);
            return true;
        }
    }

    /**
     * 根据 action(对应 ActionType)解析消息体，并通知监听器
     *
     * @return 解析出的消息，无消息体时为 null
     */
    private MessageBase onParseMsg() {
        // An empty body returns null without notifying the listener.
        if (interContent == null || interContent.length == 0)
            return null;
        int action = getAction();
        if (action == ActionType.CLOSE.ordinal()) {
            this.msg = new MsgOfClose(interContent);
        } else if (action == ActionType.InitSDP.ordinal() || action == ActionType.AcceptSDP.ordinal()) {
            // InitSDP builds the SDP message with isOffer true; AcceptSDP builds it with false.
            boolean isOffer = action == ActionType.InitSDP.ordinal();
            this.msg = new MsgOfSDP(sid, extendLen, interContent, isOffer);
        } else if (action == ActionType.ICE.ordinal()) {
            this.msg = new MsgOfICE(interContent);
        }
        // The listener runs on the caller's thread, inside onReceived, before it returns.
        if (onRecorderMsgListener != null && msg != null) {
            onRecorderMsgListener.onMsg(sid, msg);
        }
        return msg;
    }

    public ActionType getActionType() {
        // Maps action by ordinal; values at or past the number of constants, such as 9, give NONE.
        return action < ActionType.values().length ? ActionType.values()[action] : ActionType.NONE;
    }

    public MsgType getMsgType() {
        // Maps by ordinal, which equals each constant's own type code, so 3 gives LOCAL_Record.
        return type < MsgType.values().length ? MsgType.values()[type] : MsgType.NONE;
    }


    @Override
    public String toString() {
        return "TransmitRecordFrame{ " +
                "lenHeadFixed=" + lenHeadFixed +
                ", headFixedSubType0=" + headFixedSubType0 +
                ", type=" + type + "-" + getMsgType() +
                ", action=" + action + "-" + getActionType() +
                ", retain=" + retain +
                ", sid=" + sid +
                ", extendLen=" + extendLen +
                ", interContent.len=" + (interContent == null ? 0 : interContent.length) +
                ", msg=" + msg +
                ", onRecorderMsgListener=" + onRecorderMsgListener +
                '}';
    }
}
