package com.norterix.watt.ipcdev.recorder.msg.enums;

public enum ActionType {
    /*
    0、未定义
     */
    NONE,// 预留
    /*
    初始化SDP
    */
    InitSDP,
    /*
    接受SDP
    */
    AcceptSDP,
    /*
    ICE
    */
    ICE,
    /*
    销毁通道
     */
    CLOSE
}
