package app.ble.callbacks;

import android.bluetooth.BluetoothDevice;

public interface PhyChangeListener {
    /**
     * Values 1, 2 and 3 equal Android's BluetoothDevice PHY_LE_1M, PHY_LE_2M and PHY_LE_CODED.
     */
    int PHY_LE_1M = 0x01;
    int PHY_LE_2M = 0x02;
    int PHY_LE_CODED = 0x03;

    /**
     * @param txPhy 发送数据物理传输类型：PHY_LE_1M | PHY_LE_2M | PHY_LE_CODED
     * @param rxPhy 接收数据物理传输类型：PHY_LE_1M | PHY_LE_2M | PHY_LE_CODED
     */
    void onPhyChanged(final BluetoothDevice device,
                      final int txPhy,
                      final int rxPhy);
}
