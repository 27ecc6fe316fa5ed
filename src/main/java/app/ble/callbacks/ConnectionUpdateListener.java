/*
 * Callback that reports a device's new connection parameters: interval, latency and supervision
 * timeout, as plain ints.
 */
package app.ble.callbacks;

import android.bluetooth.BluetoothDevice;

public interface ConnectionUpdateListener {
    /**
     * 连接参数变化通知
     */
    void onConnectionUpdated(final BluetoothDevice device,
                             final int interval,
                             final int latency,
                             final int timeout);
}
