/*
 * Pairs each recorder session callback kind with a label string that getType returns; Request's
 * label marks it as reserved.
 */
package com.norterix.watt.ipcdev.recorder.msg.enums;

public enum SessionFuncType {
    Request("播放请求预留，目前用Event代替了"),
    OnInitSDP("onInitSDP"),
    OnAcceptSDP("onAcceptSDP"),
    OnICE("onICE"),
    OnCLOSE("onClose");
    private String type;

    SessionFuncType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
