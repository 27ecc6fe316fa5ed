/*
 * Stream and recording kinds for a frame's type byte, each with a numeric code equal to its
 * ordinal and a Chinese label.
 */
package com.norterix.watt.ipcdev.recorder.msg.enums;

public enum MsgType {
    /*
    0、未定义
     */
    NONE(0, "未知"),
    LIVE(1, "直播"),
    LAN_LIVE(2, "局域网直播"),
    LOCAL_Record(3, "摄像头内存卡录像"),
    LOCAL_PLAY_Record(4, "摄像头内存卡录像播放"),
    CLOUD_Record(5, "云端录像"),
    CLOUD_PLAY_RECORD(6, "云端录像播放");
    int type;
    String desc;

    MsgType(int type, String desc) {
        this.type = type;
        this.desc = desc;
    }
}
