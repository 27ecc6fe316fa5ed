package com.alnolor.zy.event;

@Deprecated
public interface ZYOnlyZyContentTransmitListenerInternal extends ZYEventResponseListenerBase {

    /**
     * 上报设备 透传数据回调
     *
     * @param bytes       zyContent协议数据
     * @param bytesLength zyContent协议数据长度
     */
    @Deprecated
    void onIOTTransmitDataZYContent(byte[] bytes, int bytesLength);
}
