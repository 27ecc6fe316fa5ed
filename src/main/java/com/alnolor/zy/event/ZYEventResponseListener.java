package com.alnolor.zy.event;

import com.alnolor.common.endpoint.gen.ZyEventData;

/**
 * 注册设备相关的透传数据回调
 */
@Deprecated
public interface ZYEventResponseListener extends ZYEventResponseListenerBaseOld {
    /**
     * 上报设备 透传数据回调
     *
     * @param event        事件数据
     * @param devSubData   数据
     * @param success      是否成功
     * @param needResponse 是否需要响应
     */
    @Deprecated
    void onEventForAPP(ZyEventData event, String devSubData,boolean success, boolean needResponse);

    /**
     * 上报子设备信息发送数据 回调
     *
     * @param event        事件数据
     * @param deviceID     目标子设备唯一标识
     * @param devSubData   数据
     * @param success      是否成功
     * @param needResponse 是否需要响应
     */
    @Deprecated
    void onEventForChildDev(ZyEventData event, String deviceID, String devSubData,boolean success, boolean needResponse);


    /***
     * 子设备登入登出结果
     *
     * @param isSuccess 是否成功
     * @param isLogin   是否为登入
     * @param subDevID  子设备ID
     * @param Msg       结果信息
     */
    @Deprecated
    void onEventForChildDevLoginOrOut(boolean isSuccess, boolean isLogin, String subDevID,String Msg);
}
