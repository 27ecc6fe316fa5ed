/*
 * Notified when a BLE link connects or drops, with status and device name.
 */
package com.norterix.ble.dao;

public interface BleConnectedStateListener {
    void bleConnectedStateChange(boolean isConnected, int status, String niceName);
}
