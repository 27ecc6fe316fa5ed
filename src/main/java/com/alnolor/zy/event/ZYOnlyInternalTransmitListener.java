package com.alnolor.zy.event;

public interface ZYOnlyInternalTransmitListener extends ALNOLORTransmitStatusListener {

    /**
     * 透传回调zyContent数据封装层
     *
     * @param bytes        透传数据
     * @param bytesLength  数据长度
     * @param ZYSrcAddress ZY结构源地址
     * @param ZYDstAddress ZY结构目标地址
    */
    void onIOTTransmitDataZYContent(byte[] bytes, int bytesLength,String ZYSrcAddress,String ZYDstAddress);


    /**
     * 透传数据同步结果通知zyContent数据封装层
     *
     * @param isSuccess   透传发送结果。
     * @param srcAddress  请求来源地址
     * @param statusCode  状态码。
     * @param dstAddress  目标地址
     * @param statusMsg   状态信息
     */
    void onSyncResponseIOTTransmitWithStatusZYContent(boolean isSuccess, String srcAddress, int statusCode,String dstAddress, String statusMsg);

}
