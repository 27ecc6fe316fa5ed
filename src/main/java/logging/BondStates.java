package logging;

import android.bluetooth.BluetoothDevice;

/**
 * Names of the bond states for the log.
 */
public class BondStates {
    public static String describe(int bondState) {
        switch (bondState) {
            case BluetoothDevice.BOND_BONDED:
                return "BONDED";
            case BluetoothDevice.BOND_BONDING:
                return "BONDING";
            case BluetoothDevice.BOND_NONE:
                return "NONE";
            default:
                return "UNKNOWN";
        }
    }
}
