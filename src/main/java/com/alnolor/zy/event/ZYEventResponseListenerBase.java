package com.alnolor.zy.event;

/**
 * 注册设备相关的透传数据回调
 */
public interface ZYEventResponseListenerBase {
    /**
     *
     * @param isSuccess true：成功；false：失败
     * @param eventID 事件ID
     */
    @Deprecated
    void onEventSyncResponseWithStatus(boolean isSuccess, int eventID);

}
