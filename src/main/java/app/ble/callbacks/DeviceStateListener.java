/*
 * Callback for a device's state change, plus negative reason codes that give the cause when a
 * connection or request ends badly.
 */
package app.ble.callbacks;

import android.bluetooth.BluetoothDevice;

public interface DeviceStateListener {
    /**
     * Every reason code is negative; the Bluetooth-disabled code stands apart at -100, while the
     * rest run from -1 to -7.
     */
    int REASON_BLUETOOTH_DISABLED = -100;

    int REASON_DEVICE_DISCONNECTED    = -1;

    int REASON_DEVICE_NOT_SUPPORTED     = -2;

    int REASON_NULL_ATTRIBUTE     = -3;

    int REASON_REQUEST_FAILED    = -4;

    int REASON_TIMEOUT    = -5;

    int REASON_VALIDATION        = -6;

    int REASON_CANCELLED    = -7;

    void onStateChanged(final BluetoothDevice device,
                        final int state);

}
