package app.ble.callbacks;

import android.bluetooth.BluetoothDevice;

/**
 * Single abstract method, so a lambda can implement this interface.
 */
public interface CharacteristicValueListener {
    /**
     * @param value 值
     * @param size 值大小，有效值长度
     */
    void onValueChanged(final BluetoothDevice device,
                        final byte[] value,
                        final int size);
}
