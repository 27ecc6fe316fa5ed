package com.alnolor.zy.event;

import com.alnolor.common.endpoint.gen.ZyEventData;

public interface ZYEventResponseWithDevListener extends ZYEventResponseListenerBaseNew {
    /**
     * 透传回调
     * @param event 请求事件数据。
     * @param data 结构体数据。
     */
    void onReceivedIOTEvent(ZyEventData event,String data);

    /**
     * 透传回调
     * @param requestData 请求事件数据。
     * @param devSubData 结构体数据。
     */
    void onReceivedIOTEventWithNeedResponse(ZyEventData requestData, String devSubData);

    /***
     * 读取透传数据结果通知
     * @param event 事件信息。
     * @param targetID 目标ID。
     * @param isOnLine 发送传输数据到目标是否成功。
     */
    void onReadDevIOTEventResult(ZyEventData event, String targetID, boolean isOnLine);

}
