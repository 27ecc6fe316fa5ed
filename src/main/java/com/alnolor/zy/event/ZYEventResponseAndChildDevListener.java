package com.alnolor.zy.event;

import com.alnolor.common.endpoint.gen.ZyEventData;

/**
 * 响应子设备相关事件的回调
 */
public interface ZYEventResponseAndChildDevListener extends ZYEventResponseListenerBaseNew {
    /***
     * 子设备登录结果回调
     * @param successs 是否成功。
     * @param deviceID 设备ID。
     * @param data 结果信息。
     */
    void onIOTSubmitChildDevLoginResult(boolean successs,String deviceID, String data);

    /***
     * 子设备登出结果回调
     * @param successs 是否成功。
     * @param deviceID 设备ID。
     * @param data 结果信息。
     */
    void onIOTSubmitChildDevLoginOutResult(boolean successs,String deviceID, String data);

    /**
     * 接受子设备透传数据
     *
     * @param requestData 请求事件数据
     * @param deviceId    子设备ID
     * @param devSubData  结构体数据
     */
    void onReceivedIOTEventToChildDev(ZyEventData requestData, String deviceId, String devSubData);

    /**
     * 接受需要响应的子设备透传数据
     *
     * @param requestData 请求事件数据
     * @param deviceId    子设备ID
     * @param devSubData  结构体数据
     */
    void onReceivedIOTEventToChildDevWithNeedResponse(ZyEventData requestData, String deviceId, String devSubData);

    /**
     * 读取子设备透传数据结果通知
     *
     * @param event      结构体数据
     * @param deviceId   区分不同的子设备
     * @param isOnLine 发送传输数据到目标是否成功。
     */
    void onReadChildDevIOTEventResult(ZyEventData event, String deviceId, boolean isOnLine);

}
