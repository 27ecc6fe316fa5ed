/*
 * Takes any decoded MessageBase with its session id; TransmitDataUtil implements it.
 */
package com.norterix.watt.ipcdev.recorder.msg;

/**
 * 内部使用，透传中回调上来的数据
 */
public interface OnRecorderMsgListenerInternal {
    void onMsg(int sid, MessageBase msg);
}
