/*
 * Reports Wi-Fi configuration over BLE as success, or as a response flag per request.
 */
package com.norterix.ble.dao;

public interface ZYBleConfigWifiListener extends  ZYBleListener{
    void onBleConfigWifiSuccess(int userReqId);
    void onBleConfigWifiResp(int userReqId, boolean success);
}
