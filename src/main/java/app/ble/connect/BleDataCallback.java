/*
 * Callbacks for data received from or sent to a device, tagged with a network key index, and for
 * pairing results.
 */
package app.ble.connect;

import android.bluetooth.BluetoothDevice;

import app.ble.base.BaseBleCallback;

public interface BleDataCallback extends BaseBleCallback {

    void onDataReceived(BluetoothDevice device, int networkKeyIndex, byte[] data);

    void onDataSent(BluetoothDevice device, int networkKeyIndex, byte[] data);

    void onPairingResult(BluetoothDevice device, boolean pairingSuccess);

}
