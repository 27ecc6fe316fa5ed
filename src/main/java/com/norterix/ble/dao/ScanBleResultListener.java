/*
 * Receives batches of scanned devices; fileterScanResult maps a name and a device to an int.
 */
package com.norterix.ble.dao;

import com.norterix.ble.base.ExtendedBluetoothDevice;

import java.util.List;

public interface ScanBleResultListener {
    void onScanBleResult(List<ExtendedBluetoothDevice> devices);

    int fileterScanResult(String niceName, ExtendedBluetoothDevice d);
}
