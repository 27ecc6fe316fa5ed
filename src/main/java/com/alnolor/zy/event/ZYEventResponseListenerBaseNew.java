package com.alnolor.zy.event;

import com.alnolor.common.endpoint.gen.ZyEventData;

public interface ZYEventResponseListenerBaseNew extends ZYEventResponseListenerBase{
    /***
     * 透传失败回调
     * @param eventData 事件信息。
     * @param dstID 目标设备ID。
     * @param Msg 错误信息。
     */
    void onFailureIOTEvent(ZyEventData eventData, String dstID, String Msg);

    /**
     * 上报设备 透传数据回调
     * @param bytes zy协议数据
     * @param bytesLength zy协议数据长度
     */
    @Deprecated
    void onIOTTransmitData(byte[] bytes,int bytesLength);
}
