/*
 * Receives each decoded recorder message type with its session id, forwarded by TransmitDataUtil.
 */
package com.norterix.watt.ipcdev.recorder.msg;

public interface OnRecorderMsgListener {
    void onMsgOfReceivedMediaInfo(int sid, MsgOfReceivedMediaInfo msg);
    void onMsgOfClose(int sid, MsgOfClose msg);
    void onMsgOfSDP(int sid, MsgOfSDP msg);
    void onMsgOfICE(int sid, MsgOfICE msg);
}
