/*
 * Callback that hands over a device and the Data payload it received.
 */
package app.ble.callbacks;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.ble.data.Data;

/**
 * 数据接收成功回调
 */
public interface DataReceiveListener {


    void onDataReceived(final BluetoothDevice device,
                        final Data data);
}
