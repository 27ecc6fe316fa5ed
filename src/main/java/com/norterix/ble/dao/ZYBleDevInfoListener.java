/*
 * Callbacks for device information replies: password refresh, firmware version, base info, profile
 * and Wi-Fi details, password validity and profile set, each keyed by userReqId.
 */
package com.norterix.ble.dao;

public interface ZYBleDevInfoListener extends  ZYBleListener{
    void onBleRefreshPasswordResp(int userReqId, String password);

    /**
     * Info replies report an errorCode next to their values rather than a success flag.
     */
    void onBleGetDeviceBinVersionResp(int userReqId, String deviceBinVersion, int errorCode);
    void onBleGetDeviceBaseInfoResp(int userReqId, String deviceNiceName, int deviceType, int errorCode);
    void onBleGetDeviceProfileInfoResp(int userReqId, String deviceModel, int wifiType, int power,
                                                int errorCode, String deviceBinVersion,
                                                String deviceWifiSSID, String deviceWifiMac, String deviceWifiHashId);
    void onBleNotifyPasswordValidResp(int userReqId, boolean success);

    void onNeedSetBlePassword(int userReqId, boolean success);


    void onBleSetProfileResp(int userReqId, boolean success);

}
