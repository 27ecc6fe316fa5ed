package app.ble.callbacks;

import android.bluetooth.BluetoothDevice;

// 蓝牙MTU交换成功回调
public interface MtuChangeListener {
    /**
     * @param mtu 交换成功后的MTU大小
     */
    void onMtuChanged(final BluetoothDevice device,
                      final int mtu);
}
