/*
 * Callbacks for device control: incoming int, string and transparent data attributes with a
 * millisecond timestamp, and a success flag for each kind of send.
 */
package com.norterix.ble.dao;

public interface ZYBleControlDevListener extends  ZYBleListener {

    void onBleReceivedZYIntAttr(int userReqId, String msgId, int value, long timeMs);
    void onBleReceivedZYStringAttr(int userReqId, String msgId, String value, long timeMs);
    void onBleReceivedTransmitData(int userReqId,byte[] data);
    void onBleSendIntAttrResp(int userReqId, boolean success);
    void onBleSendStringAttrResp(int userReqId, boolean success);
    void onBleSendTransmitDataResp(int userReqId,boolean success);




}
