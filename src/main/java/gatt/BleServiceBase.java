package gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.util.List;
import java.util.UUID;

import app.ble.connect.ServerCallbacks;
import no.nordicsemi.android.ble.BleServerManager;
import no.nordicsemi.android.ble.observer.ServerObserver;

/**
 * A local GATT server over the Nordic BLE library: subclasses list their services.
 */
public abstract class BleServiceBase extends BleServerManager {
    public BleServiceBase(Context context) {
        super(context);
    }

    public abstract List<BluetoothGattService> createServices();

    @Override
    protected List<BluetoothGattService> initializeServer() {
        return createServices();
    }

    public BluetoothGattCharacteristic createCharacteristic(UUID uuid, int properties, int permissions, byte[] value, BluetoothGattDescriptor[] descriptors) {
        return characteristic(uuid, properties, permissions, value, descriptors);
    }

    public BluetoothGattService createService(UUID uuid, BluetoothGattCharacteristic[] characteristics) {
        return service(uuid, characteristics);
    }

    public BluetoothGattDescriptor createClientConfigDescriptor() {
        return cccd();
    }

    public BluetoothGattDescriptor createExtendedPropertiesDescriptor() {
        return reliableWrite();
    }

    public BluetoothGattDescriptor createUserDescriptionDescriptor(String description, boolean writable) {
        return description(description, writable);
    }

    public void setConnectionListener(final ServerCallbacks.ServerConnectionListener listener) {
        setServerObserver(new ServerObserver() {
            @Override
            public void onServerReady() {
            }

            @Override
            public void onDeviceConnectedToServer(BluetoothDevice device) {
                listener.onDeviceConnected(device);
            }

            @Override
            public void onDeviceDisconnectedFromServer(BluetoothDevice device) {
                listener.onDeviceDisconnected(device);
            }
        });
    }
}
