package com.alnolor.zy.event;

import com.alnolor.common.endpoint.gen.ZyEventData;

/**
 * 注册设备相关的透传数据回调
 */
@Deprecated
public interface ZYEventResponseListenerWithResponse extends ZYEventResponseListener {

    /**
     * 上报设备 透传数据回调
     *
     * @param event
     * @param devSubData
     */
    @Deprecated
    void onEventForAPPNeedResponse(ZyEventData event,String devSubData);

    /**
     * 上报子设备信息发送数据 回调
     *
     * @param event
     * @param deviceID
     * @param devSubData
     */
    @Deprecated
    void onEventForChildDevNeedResponse(ZyEventData event,String deviceID,String devSubData);
}
