/*
 * Single callback surface for each request tagged with the caller's userReqId. It covers attribute
 * and transparent-data traffic and send acknowledgements. It also covers password, version,
 * base-info and profile replies, and Wi-Fi configuration results.
 */
package com.norterix.ble.dao;

/**
 * It extends only ZYBleListener, so an implementation is not a ZYBleControlDevListener,
 * ZYBleDevInfoListener or ZYBleConfigWifiListener even though it declares the same methods.
 */
public interface ZYBleMsgListener extends  ZYBleListener{
    void onBleReceivedZYIntAttr(int userReqId, String msgId, int value, long timeMs);

    void onBleReceivedZYStringAttr(int userReqId, String msgId, String value, long timeMs);

    void onBleReceivedTransmitData(int userReqId,byte[] data);

    void onBleSendIntAttrResp(int userReqId, boolean success);

    void onBleSendStringAttrResp(int userReqId, boolean success);

    void onBleSendTransmitDataResp(int userReqId,boolean success);

    void onBleRefreshPasswordResp(int userReqId, String password);

    void onBleGetDeviceBinVersionResp(int userReqId, String deviceBinVersion, int errorCode);

    void onBleGetDeviceBaseInfoResp(int userReqId, String deviceNiceName, int type, int errorCode);

    void onBleGetDeviceProfileInfoResp(int userReqId, String deviceModel, int wifiType, int power,
                                       int errorCode, String deviceBinVersion,
                                       String deviceWifiSSID, String deviceWifiMac, String deviceWifiHashId);

    void onBleNotifyPasswordValidResp(int userReqId, boolean success);

     void onNeedSetBlePassword(int userReqId, boolean success);

    void onBleSetProfileResp(int userReqId, boolean success);

    void onBleConfigWifiResp(int userReqId, boolean success);

    /**
     * Redeclared unchanged from ZYBleListener.
     */
    @Override
    void onErrorBleMsg(int userReqId, String errorMsg);
}
