package app.ble.callbacks;

import android.bluetooth.BluetoothDevice;

/**
 * All state constants are negative: -1 through -7, plus -100.
 */
public interface DeviceStateListener {
    int STATUS_CODE_NEG100 = -100;

    int STATUS_CODE_NEG1    = -1;

    int STATUS_CODE_NEG2     = -2;

    int STATUS_CODE_NEG3     = -3;

    int STATUS_CODE_NEG4    = -4;

    int STATUS_CODE_NEG5    = -5;

    int STATUS_CODE_NEG6        = -6;

    int STATUS_CODE_NEG7    = -7;

    void onStateChanged(final BluetoothDevice device,
                        final int state);

}
