package core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.ble.base.BaseBleCallback;
import no.nordicsemi.android.ble.BleServerManager;
import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.observer.BondingObserver;
import no.nordicsemi.android.ble.observer.ConnectionObserver;

/**
 * A GATT client for one device on top of the Nordic BLE library's BleManager: connection,
 * request queue, MTU, notifications, bonding events.
 */
public abstract class BleManagerBase {
    private final Link link;

    public BleManagerBase(Context context) {
        link = new Link(context);
    }

    public abstract GattCallback getGattCallback();

    public final int getConnectionState() {
        return link.getConnectionState();
    }

    public final boolean isConnected() {
        return link.isConnected();
    }

    public void reset() {
        link.cancel();
    }

    public void clearState() {
        link.cancel();
    }

    public void log(int priority, String message) {
    }

    public BluetoothDevice getBluetoothDevice() {
        return link.getBluetoothDevice();
    }

    public boolean shouldAutoConnect() {
        return false;
    }

    public void setGattServer(BleServerManager server) {
        link.useServer(server);
    }

    public void setSessionListener(final BaseBleCallback callback) {
        link.setConnectionObserver(new ConnectionObserver() {
            @Override
            public void onDeviceConnecting(BluetoothDevice device) {
            }

            @Override
            public void onDeviceConnected(BluetoothDevice device) {
            }

            @Override
            public void onDeviceFailedToConnect(BluetoothDevice device, int reason) {
                if (reason == REASON_NOT_SUPPORTED) callback.onDeviceNotSupported(device);
                else callback.onError(device, "connect failed", reason);
            }

            @Override
            public void onDeviceReady(BluetoothDevice device) {
            }

            @Override
            public void onDeviceDisconnecting(BluetoothDevice device) {
                callback.onDeviceDisconnecting(device);
            }

            @Override
            public void onDeviceDisconnected(BluetoothDevice device, int reason) {
                if (reason == REASON_LINK_LOSS) callback.onLinkLoss(device);
                else if (reason == REASON_NOT_SUPPORTED) callback.onDeviceNotSupported(device);
            }
        });
        link.setBondingObserver(new BondingObserver() {
            @Override
            public void onBondingRequired(BluetoothDevice device) {
                callback.onBondingRequired(device);
            }

            @Override
            public void onBonded(BluetoothDevice device) {
                callback.onBonded(device);
            }

            @Override
            public void onBondingFailed(BluetoothDevice device) {
                callback.onBondingFailed(device);
            }
        });
    }

    public CharacteristicRequest connectRequest(BluetoothDevice device) {
        return new CharacteristicRequest(link.connect(device));
    }

    public CharacteristicRequest disconnectRequest() {
        return new CharacteristicRequest(link.disconnect());
    }

    public WriteRequest newWriteRequest(BluetoothGattCharacteristic characteristic, byte[] data) {
        return new WriteRequest(link.write(characteristic, data));
    }

    public CharacteristicRequest readCharacteristic(BluetoothGattCharacteristic characteristic) {
        return new CharacteristicRequest(link.read(characteristic));
    }

    /**
     * The device's callbacks; its helpers queue the requests of the set-up.
     */
    public abstract class GattCallback {
        /** Queues the set-up requests once the services are known. */
        public void onDeviceReady() {
        }

        /** The set-up has finished. */
        public void onReady() {
        }

        public boolean checkServices(BluetoothGatt gatt) {
            return false;
        }

        public abstract boolean onServicesDiscovered(BluetoothGatt gatt);

        public void onDeviceDisconnected() {
        }

        public void onServerReady(BluetoothGattServer server) {
        }

        public void onCharacteristicWritten(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        public void onDescriptorWritten(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        }

        public void onMtuChanged(BluetoothGatt gatt, int mtu) {
        }

        protected CharacteristicRequest beginAtomicRequestQueue() {
            return new CharacteristicRequest(link.queue());
        }

        protected CharacteristicRequest requestMtu(int mtu) {
            return new CharacteristicRequest(link.mtu(mtu));
        }

        protected CharacteristicRequest enableNotifications(BluetoothGattCharacteristic characteristic) {
            return new CharacteristicRequest(link.notifications(characteristic));
        }

        protected CharacteristicRequest setNotificationCallback(BluetoothGattCharacteristic characteristic) {
            return new CharacteristicRequest(link.notificationCallback(characteristic));
        }

        protected CharacteristicRequest setWriteCallback(BluetoothGattCharacteristic characteristic) {
            return new CharacteristicRequest(link.writeCallback(characteristic));
        }
    }

    private final class Link extends BleManager {
        private Adapter adapter;

        Link(Context context) {
            super(context);
        }

        @Override
        protected BleManagerGattCallback getGattCallback() {
            if (adapter == null) adapter = new Adapter();
            return adapter;
        }

        @Override
        public void log(int priority, String message) {
            BleManagerBase.this.log(priority, message);
        }

        @Override
        protected boolean shouldAutoConnect() {
            return BleManagerBase.this.shouldAutoConnect();
        }

        void cancel() {
            cancelQueue();
        }

        no.nordicsemi.android.ble.WriteRequest write(BluetoothGattCharacteristic characteristic, byte[] data) {
            return writeCharacteristic(characteristic, data);
        }

        no.nordicsemi.android.ble.ReadRequest read(BluetoothGattCharacteristic characteristic) {
            return readCharacteristic(characteristic);
        }

        no.nordicsemi.android.ble.RequestQueue queue() {
            return beginAtomicRequestQueue();
        }

        no.nordicsemi.android.ble.MtuRequest mtu(int mtu) {
            return requestMtu(mtu);
        }

        no.nordicsemi.android.ble.WriteRequest notifications(BluetoothGattCharacteristic characteristic) {
            return enableNotifications(characteristic);
        }

        no.nordicsemi.android.ble.ValueChangedCallback notificationCallback(BluetoothGattCharacteristic characteristic) {
            return setNotificationCallback(characteristic);
        }

        no.nordicsemi.android.ble.ValueChangedCallback writeCallback(BluetoothGattCharacteristic characteristic) {
            return setWriteCallback(characteristic);
        }

        private final class Adapter extends BleManagerGattCallback {
            private final Handler handler = new Handler(Looper.getMainLooper());

            // the library's own delays run on a timer thread; here they run on the main looper like its other callbacks
            @Override
            public void postDelayed(Runnable r, long delayMillis) {
                handler.postDelayed(r, delayMillis);
            }

            @Override
            protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
                return BleManagerBase.this.getGattCallback().onServicesDiscovered(gatt);
            }

            @Override
            protected boolean isOptionalServiceSupported(BluetoothGatt gatt) {
                return BleManagerBase.this.getGattCallback().checkServices(gatt);
            }

            @Override
            protected void initialize() {
                BleManagerBase.this.getGattCallback().onDeviceReady();
            }

            @Override
            protected void onDeviceReady() {
                BleManagerBase.this.getGattCallback().onReady();
            }

            @Override
            protected void onServicesInvalidated() {
            }

            @Override
            protected void onDeviceDisconnected() {
                BleManagerBase.this.getGattCallback().onDeviceDisconnected();
            }

            @Override
            protected void onServerReady(BluetoothGattServer server) {
                BleManagerBase.this.getGattCallback().onServerReady(server);
            }

            @Override
            protected void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                BleManagerBase.this.getGattCallback().onCharacteristicWritten(gatt, characteristic);
            }

            @Override
            protected void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                BleManagerBase.this.getGattCallback().onCharacteristicChanged(gatt, characteristic);
            }

            @Override
            protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                BleManagerBase.this.getGattCallback().onCharacteristicRead(gatt, characteristic);
            }

            @Override
            protected void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
                BleManagerBase.this.getGattCallback().onDescriptorWritten(gatt, descriptor);
            }

            @Override
            protected void onMtuChanged(BluetoothGatt gatt, int mtu) {
                BleManagerBase.this.getGattCallback().onMtuChanged(gatt, mtu);
            }
        }

    }
}
