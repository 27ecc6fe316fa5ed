package com.alnolor.sdk.fota.tcpdecoder;

/**
 * 接收进度回调
 */
public interface ReceiveListener {
    /**
     * 每次收到字节数组且当前 Frame 尚未接收完成时的回调
     * <p>该方法由 {@link OtaTcpDecoder#onReceivedBytes()} 调用</p>
     *
     * @param currentReceivedLength 当前 Frame 剩余未接收的字节长度
     * @param totalLength           当前 Frame 需要接收的数据长度
     */
    void onReceivedBytes(int currentReceivedLength, int totalLength);
}
