package com.alnolor.zy.event;

public enum ZYEventWithTargetType {
    /**
     * App 登录用户对象。
     */
    APP,
    /**
     *  设备目的为 IOT 设备。
     */
    DEVICE,
    /**
     * App服务器。
     */
    SERVER,
    Other,


    INVALID;
}
