package com.alnolor.zy.event;

/**
 * 该监听为外部用户提供透传响应监听接口
 */
public interface ALNOLORTransmitStatusListener extends ZYEventResponseListenerBase {

    /**
     * @param bytes         透传数据。
     * @param bytesLength   数据长度。
     * @param srcAddressStr 源地址。
     * @param dstAddressStr 目标地址。
     */
    void onIOTTransmitData(byte[] bytes, int bytesLength, String srcAddressStr, String dstAddressStr);

    /**
     * 透传数据同步结果通知
     *
     * @param isSuccess  透传发送结果。
     * @param srcAddress 请求来源地址。
     * @param statusCode 状态码。
     * @param dstAddress 目标地址。
     * @param statusMsg  状态信息。
     */
    void onSyncResponseIOTTransmitWithStatus(boolean isSuccess, String srcAddress, int statusCode, String dstAddress, String statusMsg);
}
