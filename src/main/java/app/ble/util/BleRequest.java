/*
 * Immutable description of one queued GATT operation. Each static factory picks one of six private
 * constructors, and that constructor fills only the fields its operation needs, leaving the rest
 * null or 0. A payload goes through copyRange, so later changes to the caller's array do not reach
 * the request. Some values are normalised at creation: an MTU is clamped into a range, and an
 * out-of-range connection priority is replaced with a default.
 */
package app.ble.util;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public final class BleRequest {
    /**
     * Battery-level, service-changed, MTU, priority and bond operations carry no characteristic or
     * descriptor in this object, only the operation and at most intValue.
     */
    public enum Operation {
        CREATE_BOND,WRITE,
        READ,
        WRITE_DESCRIPTOR,
        READ_DESCRIPTOR,
        ENABLE_NOTIFICATIONS,
        ENABLE_INDICATIONS,
        DISABLE_NOTIFICATIONS,
        DISABLE_INDICATIONS,
        READ_BATTERY_LEVEL,
        ENABLE_BATTERY_LEVEL_NOTIFICATIONS,
        DISABLE_BATTERY_LEVEL_NOTIFICATIONS,
        ENABLE_SERVICE_CHANGED_INDICATIONS,
        REQUEST_MTU,
        REQUEST_CONNECTION_PRIORITY
    }

    public final Operation operation;
    /**
     * Set by the characteristic factories and null for every descriptor request and every request
     * without a target.
     */
    public final BluetoothGattCharacteristic characteristic;
    /**
     * Set only by readDescriptor and writeDescriptor; null otherwise.
     */
    public final BluetoothGattDescriptor descriptor;
    /**
     * Holds a private copy of the chosen byte range. It is null for requests without a payload,
     * and also when the source array is null or the offset lies past its end.
     */
    public final byte[] value;
    /**
     * Holds the write type for characteristic writes. Descriptor writes always use
     * WRITE_TYPE_DEFAULT, and every other request leaves it at 0.
     */
    public final int writeType;
    /**
     * MTU值或连接优先级
     */
    public final int intValue;

    /**
     * Takes a characteristic but no value; the request only names the characteristic and the
     * operation.
     */
    public static BleRequest enableNotifications(final BluetoothGattCharacteristic characteristic) {
        return new BleRequest(Operation.ENABLE_NOTIFICATIONS, characteristic);
    }


    public static BleRequest enableIndications(final BluetoothGattCharacteristic characteristic) {
        return new BleRequest(Operation.ENABLE_INDICATIONS, characteristic);
    }


    public static BleRequest disableNotifications(final BluetoothGattCharacteristic characteristic) {
        return new BleRequest(Operation.DISABLE_NOTIFICATIONS, characteristic);
    }


    public static BleRequest disableIndications(final BluetoothGattCharacteristic characteristic) {
        return new BleRequest(Operation.DISABLE_INDICATIONS, characteristic);
    }


    /**
     * A read carries no payload, so value stays null and writeType stays 0.
     */
    public static BleRequest read(final BluetoothGattCharacteristic characteristic) {
        return new BleRequest(Operation.READ, characteristic);
    }


    /**
     * The write type is read from the characteristic when the request is built, so the
     * characteristic must not be null. A null value gives length 0, and copyRange then returns
     * null.
     */
    public static BleRequest write(final BluetoothGattCharacteristic characteristic,
                                                        final byte[] value) {
        return new BleRequest(Operation.WRITE, characteristic, characteristic.getWriteType(),
                value, 0, value != null ? value.length : 0);
    }


    /**
     * The given writeType is used instead of the characteristic's current one, and the whole array
     * is copied.
     */
    public static BleRequest write(final BluetoothGattCharacteristic characteristic,
                                                        final byte[] value,
                                                        final int writeType) {
        return new BleRequest(Operation.WRITE, characteristic, writeType,
                value, 0, value != null ? value.length : 0);
    }


    /**
     * Only part of the array is copied. For example, a 10-byte value with offset 4 and length 20
     * yields a 6-byte payload, because copyRange cuts length to what remains.
     */
    public static BleRequest write(final BluetoothGattCharacteristic characteristic,
                                                        final byte[] value,
                                                        final int offset,
                                                        final int length) {
        return new BleRequest(Operation.WRITE, characteristic,
                characteristic.getWriteType(), value, offset, length);
    }


    /**
     * Takes both a subrange and an explicit write type, so the characteristic's own write type is
     * not consulted.
     */
    public static BleRequest write(final BluetoothGattCharacteristic characteristic,
                                                        final byte[] value,
                                                        final int offset,
                                                        final int length,
                                                        final int writeType) {
        return new BleRequest(Operation.WRITE, characteristic, writeType,
                value, offset, length);
    }


    /**
     * Has no payload; the constructor it calls sets writeType to 0.
     */
    public static BleRequest readDescriptor(final BluetoothGattDescriptor descriptor) {
        return new BleRequest(Operation.READ_DESCRIPTOR, descriptor);
    }


    /**
     * Copies the whole array, and a null array gives a null value.
     */
    public static BleRequest writeDescriptor(final BluetoothGattDescriptor descriptor,
                                                              final byte[] value) {
        return new BleRequest(Operation.WRITE_DESCRIPTOR, descriptor, value, 0,
                value != null ? value.length : 0);
    }


    public static BleRequest writeDescriptor(final BluetoothGattDescriptor descriptor,
                                                              final byte[] value,
                                                              final int offset,
                                                              final int length) {
        return new BleRequest(Operation.WRITE_DESCRIPTOR, descriptor, value, offset, length);
    }


    /**
     * These battery and service-changed factories name no characteristic; the operation alone says
     * what to do.
     */
    public static BleRequest readBatteryLevel() {
        return new BleRequest(Operation.READ_BATTERY_LEVEL);
    }


    public static BleRequest enableBatteryLevelNotifications() {
        return new BleRequest(Operation.ENABLE_BATTERY_LEVEL_NOTIFICATIONS);
    }


    public static BleRequest disableBatteryLevelNotifications() {
        return new BleRequest(Operation.DISABLE_BATTERY_LEVEL_NOTIFICATIONS);
    }


    public static BleRequest enableServiceChangedIndications() {
        return new BleRequest(Operation.ENABLE_SERVICE_CHANGED_INDICATIONS);
    }

    /**
     * Clamps the MTU to 23..517, the ATT MTU range of the Bluetooth specification. For example, 10
     * becomes 23, 600 becomes 517 and 247 is kept.
     */
    public static BleRequest requestMtu(int mtu) {
        if (mtu < 23) mtu = 23;
        else if (mtu > 517) mtu = 517;

        return new BleRequest(Operation.REQUEST_MTU, mtu);
    }

    /**
     * Any priority outside BALANCED (0) to LOW_POWER (2) falls back to BALANCED. For example, 5
     * becomes 0 and 1 (HIGH) is kept.
     */
    public static BleRequest requestConnectionPriority(int priority) {
        if (priority < BluetoothGatt.CONNECTION_PRIORITY_BALANCED || priority > BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER)
            priority = BluetoothGatt.CONNECTION_PRIORITY_BALANCED;

        return new BleRequest(Operation.REQUEST_CONNECTION_PRIORITY, priority);
    }

    /**
     * Bond creation carries no target or value in this object.
     */
    public static BleRequest createBond() {
        return new BleRequest(Operation.CREATE_BOND);
    }

    /**
     * Returns null for a null array or an offset past its end. An offset equal to the length gives
     * an empty array, and a negative offset or length makes the copy throw.
     */
    private static byte[] copyRange(final byte[] value,
                                    final int offset,
                                    final int length) {
        if (value == null || offset > value.length)
            return null;
        // For example, a 10-byte value with offset 8 and length 5 gives l = min(2, 5) = 2.
        final int l = Math.min(value.length - offset, length);
        final byte[] data = new byte[l];
        System.arraycopy(value, offset, data, 0, l);
        return data;
    }

    /**
     * Construct the write characteristic request.
     */
    private BleRequest(final Operation type, final BluetoothGattCharacteristic characteristic,
                  final int writeType, final byte[] value, final int offset, final int length) {
        operation = type;
        this.characteristic = characteristic;
        this.descriptor = null;
        // Copying here means the caller can reuse its buffer after the factory returns.
        this.value = copyRange(value, offset, length);
        this.writeType = writeType;
        this.intValue = 0;
    }

    /**
     * Construct a characteristic request without a value (read, enable/disable notifications or indications).
     */
    private BleRequest(final Operation type, final BluetoothGattCharacteristic characteristic) {
        operation = type;
        this.characteristic = characteristic;
        this.descriptor = null;
        this.value = null;
        this.writeType = 0;
        this.intValue = 0;
    }

    /**
     * Construct the write descriptor request.
     */
    private BleRequest(final Operation type, final BluetoothGattDescriptor descriptor,
                  final byte[] value, final int offset, final int length) {
        operation = type;
        this.characteristic = null;
        this.descriptor = descriptor;
        this.value = copyRange(value, offset, length);
        // Descriptor writes always get the default write type, whatever the characteristic would
        // use.
        this.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        this.intValue = 0;
    }

    /**
     * Construct the read descriptor request
     */
    private BleRequest(final Operation type, final BluetoothGattDescriptor descriptor) {
        operation = type;
        this.characteristic = null;
        this.descriptor = descriptor;
        this.value = null;
        this.writeType = 0;
        this.intValue = 0;
    }

    /**
     * Used only by requestMtu and requestConnectionPriority; intValue holds the clamped MTU or the
     * checked priority.
     */
    private BleRequest(final Operation type, final int intValue) {
        this.operation = type;
        this.characteristic = null;
        this.descriptor = null;
        this.value = null;
        this.writeType = 0;
        this.intValue = intValue;
    }

    /**
     * Used by the operations that need neither a target nor a value, such as the battery,
     * service-changed and bond requests.
     */
    private BleRequest(final Operation type) {
        this.operation = type;
        this.characteristic = null;
        this.descriptor = null;
        this.value = null;
        this.writeType = 0;
        this.intValue = 0;
    }
}
