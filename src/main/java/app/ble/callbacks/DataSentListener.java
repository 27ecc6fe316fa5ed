/*
 * Callback that hands over a device and the Data payload it sent.
 */
package app.ble.callbacks;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.ble.data.Data;

// 数据发送成功回调
public interface DataSentListener {


    void onDataSent(final BluetoothDevice device,
                    final Data data);
}
