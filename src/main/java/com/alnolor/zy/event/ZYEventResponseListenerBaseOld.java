package com.alnolor.zy.event;

/**
 * 注册设备相关的透传数据回调
 */
@Deprecated
public interface ZYEventResponseListenerBaseOld extends ZYEventResponseListenerBase {
    /**
     * 事件失败回调
     *
     * @param eventID   事件ID
     */
    @Deprecated
    void onEventFailureWithEventId(int eventID);
}
