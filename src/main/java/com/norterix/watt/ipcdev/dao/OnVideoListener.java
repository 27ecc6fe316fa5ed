package com.norterix.watt.ipcdev.dao;

import com.facebook.react.bridge.ReadableMap;

/**
 * Callbacks deliver their data as React Native ReadableMap values. The keys in each map depend on
 * the callback, and for onProgress on cmd and stt.
 */
public interface OnVideoListener {
    /**
     * 设备/模拟器加入/重连成功后，进行检测P2P是否连通，如果不通，就事先通过P2PConnect接口连通。
     *
     * @param deviceId 连通的设备Id
     * @param param {
     *              statue:xxx //1连通，0未连通
     *              }
     */
    void onP2PStatusChange(String deviceId, ReadableMap param);

    /**
     * 监控自身连接到本设备的客户端数量改变（不计入自己和模拟器），用于提示主播连接数
     * String id 连接本设备的id
     * ReadableMap param {
     *      n: xxx
     * }
     */
    void onClientCountChange(String id, ReadableMap param);

    /**
     * 接收传输通道的信令返回消息的通用回调方法。
     * @param cmd 信令
     * @param stt 状态
     * @param data 返回的数据，data的数据长度和格式解析，需要通过 stt/cmd两个值进行确定。
     */
    void onProgress(int cmd, String stt, ReadableMap data);

    /**
     * 设备有事件发上时进行回调。
     * @param operateType {0 请求时间回调，主要用于事件请求前的判断 ；1 ， 事件发生，需要进行消息处理}
     * @param msgCmd 命令
     * @param data 数据 {"key1": "value1"}
     */
    void onEvent(int operateType, String msgCmd, ReadableMap data);
}
