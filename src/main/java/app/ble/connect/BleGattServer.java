/*
 * Hosts one GATT service for the app acting as a peripheral, built on the Nordic BleServerManager.
 * Callers first store the service and characteristic UUIDs with setUuids. When the manager builds
 * the server it calls initializeServer, which returns exactly one service holding one writable,
 * notifiable characteristic.
 */
package app.ble.connect;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.ble.BleServerManager;

public class BleGattServer extends BleServerManager {
    public UUID characteristicUuid;
    public UUID serviceUuid;

    public BleGattServer(final Context context) {
        super(context);
    }

    /**
     * Must be called before initializeServer, which reads both fields; until then they are null.
     */
    public void setUuids(UUID serviceUuid, UUID characteristicUuid) {
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
    }

    @Override
    protected List<BluetoothGattService> initializeServer() {
        // The value starts as 1024 zero bytes. The cccd descriptor lets a central enable
        // notifications, and the reliableWrite descriptor pairs with the extended-properties flag.
        BluetoothGattCharacteristic characteristic = characteristic(
                characteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS,
                BluetoothGattCharacteristic.PERMISSION_WRITE,
                new byte[1024],
                new BluetoothGattDescriptor[]{cccd(),
                        reliableWrite(),
                        description("Some description", false)});
        final BluetoothGattService service = service(serviceUuid,
                new BluetoothGattCharacteristic[]{characteristic});
        return Collections.singletonList(service);
    }
}
