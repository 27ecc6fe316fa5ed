package app.ble.connect;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import gatt.BleServiceBase;

public class BleGattServer extends BleServiceBase {
    public UUID characteristicUuid;
    public UUID serviceUuid;

    public BleGattServer(final Context context) {
        super(context);
    }

    /**
     * Must be called before createServices, which reads both fields; until then they are null.
     */
    public void setUuids(UUID serviceUuid, UUID characteristicUuid) {
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
    }

    @Override
    public List<BluetoothGattService> createServices() {
        // Write and notify only, with no read property or permission. The client config descriptor
        // lets a client subscribe to notifications, and the extended-properties flag comes with
        // its matching descriptor. The value starts as 1024 zero bytes.
        BluetoothGattCharacteristic characteristic = createCharacteristic(
                characteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS,
                BluetoothGattCharacteristic.PERMISSION_WRITE,
                new byte[1024],
                new BluetoothGattDescriptor[]{createClientConfigDescriptor(),
                        createExtendedPropertiesDescriptor(),
                        createUserDescriptionDescriptor("Some description", false)});
        final BluetoothGattService service = createService(serviceUuid,
                new BluetoothGattCharacteristic[]{characteristic});
        return Collections.singletonList(service);
    }
}
