/*
 * Single-method callback that passes only the device an event concerns.
 */
package app.ble.callbacks;

import android.bluetooth.BluetoothDevice;

public interface DeviceEventListener {
    void onDeviceEvent(final BluetoothDevice device);
}
