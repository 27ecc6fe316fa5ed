package app.ble.callbacks;

import android.bluetooth.BluetoothDevice;

// 信号强度回调
public interface RssiListener {
    /**
     * @param rssi 当前信号强度
     */
    void onRssiRead(final BluetoothDevice device,
                    final int rssi);
}
