/*
 * Single-method callback that passes only the device an action concerns.
 */
package app.ble.callbacks;

import android.bluetooth.BluetoothDevice;

public interface DeviceActionListener {
    void onDeviceAction(final BluetoothDevice device);
}
