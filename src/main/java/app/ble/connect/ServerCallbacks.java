package app.ble.connect;

import android.bluetooth.BluetoothDevice;

/**
 * Events of the local GATT server.
 */
public interface ServerCallbacks {
    interface ServerConnectionListener {
        void onDeviceConnected(BluetoothDevice device);

        void onDeviceDisconnected(BluetoothDevice device);

        void onServerClosed();
    }
}
