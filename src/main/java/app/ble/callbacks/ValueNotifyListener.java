package app.ble.callbacks;

import android.bluetooth.BluetoothDevice;

// 特征通知回调
public interface ValueNotifyListener {
    /**
     * @param value 特征数据
     * @param size 数据大小
     */
    void onValueNotified(final BluetoothDevice device,
                         final byte[] value,
                         final int size);
}
