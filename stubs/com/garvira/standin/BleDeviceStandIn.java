// Stand-in for a BLE device at the GATT seam (Robolectric's Bluetooth shadows): advertises, bonds with its PIN, answers the frame protocol from its own state.
package com.garvira.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

import app.ble.connect.FirmwareUpdateManager;
import crypto.PduCrypto;
import ota.OtaUpdater;

public class BleDeviceStandIn {
    public static final UUID SERVICE = UUID.fromString("000000ef-0000-1000-8000-00805f9b34fb");
    static final UUID RX = UUID.fromString("0000ef01-0000-1000-8000-00805f9b34fb");
    static final UUID TX = UUID.fromString("0000ef02-0000-1000-8000-00805f9b34fb");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Advert flag bits: no password, not online, no OTA, no pairing needed. */
    public static final int NO_PASSWORD = 1, NOT_ONLINE = 2, NO_OTA = 4, NO_PAIRING = 8;

    public final String mac, keyhash;
    /** flags: NO_PASSWORD and NO_PAIRING; the advert says online as the IoT broker has it, OTA when the device names a FOTA server. */
    public final int tenantId, typeId, flags;
    /** The bonding PIN, and the key the session key comes encrypted under (the cloud's check value of the device's AES key). */
    public String pin, key;
    public String ssid, wifiPassword, profile = "1.0.0", fotaHost = "127.0.0.1";
    public int fotaPort;
    /** The IoT broker the device's online state comes from (none: offline). */
    public IotBroker iot;
    public byte[] binVersion = {1, 2, 3};
    public final Map<String, String> strings = new HashMap<>();
    public final Map<String, Integer> ints = new HashMap<>();
    /** The command codes received, in order. */
    public final List<Integer> received = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic tx;
    private int mtu = 23, random, nextReq = 1;
    private long bondUntil;
    private String sessionKey, pendingPin;
    private final Map<Integer, ByteArrayOutputStream> splits = new HashMap<>();

    public BleDeviceStandIn(String mac, String keyhash, int tenantId, int typeId, int flags) {
        this.mac = mac;
        this.keyhash = keyhash;
        this.tenantId = tenantId;
        this.typeId = typeId;
        this.flags = flags;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(mac);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name());
        shadow.setCreatedBond(true);
        shadow.setGattConnectionInterceptor(this::onConnect);
        handler.post(this::advertiseWhileScanned);
    }

    /** Like a real device it keeps advertising: every half second to the scans the app runs. */
    private void advertiseWhileScanned() {
        if (!shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty()) advertise(-50);
        handler.postDelayed(this::advertiseWhileScanned, 500);
    }

    public String name() {
        return "ZY_" + keyhash.substring(0, 2);
    }

    public BluetoothDevice device() {
        return device;
    }

    /** The session key agreed with the app, or null before the exchange. */
    public String sessionKey() {
        return sessionKey;
    }

    /** Sends one advertisement to every scan the app runs; a bond the app asks for is answered after it. */
    public void advertise(int rssi) {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advert()), rssi, SystemClock.elapsedRealtimeNanos());
        // Every scan the app registered gets each advert, whatever its ScanFilters or
        // ScanSettings, while Android's scanner delivers only results that match a scan's filters.
        for (ScanCallback cb : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())) {
            cb.onScanResult(1, result);
        }
        if (SystemClock.uptimeMillis() >= bondUntil) handler.postDelayed(this::checkBond, 100);
        bondUntil = SystemClock.uptimeMillis() + 120000;
    }

    private byte[] advert() {
        byte[] kh = keyhash.getBytes(StandardCharsets.US_ASCII);
        byte[] nm = name().getBytes(StandardCharsets.US_ASCII);
        ByteBuffer b = ByteBuffer.allocate(80);
        b.put(new byte[]{2, 0x01, 0x06, 3, 0x03, (byte) 0xEF, 0x00});
        b.put(new byte[]{2, 0x0A, 10}); // TX power level (dBm), from which the app estimates the distance
        b.put(new byte[]{8, 0x16, (byte) 0xEF, 0x00, 0x5A, 0x59, (byte) (typeId >> 8), (byte) typeId,
                (byte) (flags & (NO_PASSWORD | NO_PAIRING) | (iot != null && iot.isOnline(keyhash) ? 0 : NOT_ONLINE) | (fotaPort != 0 ? 0 : NO_OTA))});
        b.put((byte) (kh.length + 2)).put((byte) 0xFF).put(kh).put((byte) tenantId);
        b.put((byte) (nm.length + 1)).put((byte) 0x09).put(nm);
        return Arrays.copyOf(b.array(), b.position());
    }

    /** Bonding (for two minutes after an advert): the PIN the app hands to the system is compared with the device's own. */
    private void checkBond() {
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setCreatedBond(true);
        byte[] given = shadow.getPin();
        if (given != null && given.length > 0) {
            device.setPin(new byte[0]);
            bondBroadcast(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE, 0);
            boolean ok = new String(given, StandardCharsets.UTF_8).equals(pin);
            shadow.setBondState(ok ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
            bondBroadcast(ok ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING, ok ? 0 : 1);
        }
        if (SystemClock.uptimeMillis() < bondUntil) handler.postDelayed(this::checkBond, 100);
    }

    private void bondBroadcast(int state, int previous, int reason) {
        // The app's own context sends this bond-state broadcast here, while on a device only the
        // Bluetooth system service sends it, as a protected broadcast.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous).putExtra("android.bluetooth.device.extra.REASON", reason));
    }

    private void onConnect(BluetoothGatt g) {
        gatt = g;
        ShadowBluetoothGatt shadow = shadowOf(g);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Relay());
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        tx = new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(tx);
        sessionKey = null;
        handler.post(() -> shadow.notifyConnection(mac));
    }

    /** Passes the GATT events on to the app and reads what it writes. */
    private final class Relay extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            if (state == BluetoothGatt.STATE_DISCONNECTED) sessionKey = null;
            app.onConnectionStateChange(g, status, state);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int value, int status) {
            mtu = value;
            app.onMtuChanged(g, value, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] written = c.getValue().clone();
            app.onCharacteristicWrite(g, c, status);
            if (RX.equals(c.getUuid())) handler.post(() -> receive(written, true));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }
    }

    /** Drops the link from the device side. */
    public void disconnect() {
        shadowOf(gatt).notifyDisconnection(mac);
    }

    private static boolean valid(byte[] f) {
        if (f == null || f.length < 5) return false;
        // a split packet carries its index where other frames carry their length
        int end = (f[1] & 0xFF) == 0xB6 ? 5 + (f[4] & 0xFF) : 4 + (((f[2] & 0xFF) << 8) | (f[3] & 0xFF));
        if (end < 5 || end > f.length) return false;
        int sum = 0;
        for (int i = 0; i < end; i++) sum += f[i];
        return (sum & 0xFF) == 0;
    }

    private void receive(byte[] raw, boolean fromLink) {
        byte[] f = raw;
        if (fromLink && sessionKey != null && raw.length % 16 == 0) {
            byte[] plain = PduCrypto.decrypt(raw, sessionKey);
            if (valid(plain)) f = plain;
        }
        if (!valid(f)) return;
        int req = f[0] & 0xFF, cmd = f[1] & 0xFF;
        received.add(cmd);
        byte[] p = cmd == 0xB6 ? null : Arrays.copyOfRange(f, 4, 4 + (((f[2] & 0xFF) << 8) | (f[3] & 0xFF)) - 1);
        switch (cmd) {
            case 0xE8:
                random = key != null && sessionKey == null ? new SecureRandom().nextInt() | 1 : 0;
                send(req, 0xE9, ByteBuffer.allocate(6).putInt(random).put((byte) 0x0A).put((byte) 0).array());
                break;
            case 0xB0:
                send(req, 0xB1, new byte[]{(byte) (acceptSessionKey(p) ? 0 : 1)});
                break;
            case 0xDD:
                send(req, 0xDE, text(keyhash + "\n" + typeId + "\n" + tenantId));
                break;
            case 0xD4: {
                String[] s = lines(p);
                ssid = s[0];
                wifiPassword = s.length > 1 ? s[1] : "";
                send(req, 0xD5, new byte[]{0});
                handler.postDelayed(() -> send(255, 0xD5, new byte[]{0}), 500);
                break;
            }
            case 0xF6:
                send(req, 0xF7, new byte[]{binVersion[0], binVersion[1], binVersion[2], 0x0A, 0});
                break;
            case 0xF2:
                send(req, 0xF3, text(keyhash + "\n" + typeId + "\n" + tenantId + "\n" + fotaPort + "\n" + fotaHost + "\n" + fotaHost + "\n" + fotaHost + "\n" + profile));
                break;
            case 0xE6:
                profile = new String(p, StandardCharsets.UTF_8);
                send(req, 0xE7, new byte[]{0});
                break;
            case 0xD2:
                pendingPin = p.length > 0 ? new String(p, StandardCharsets.UTF_8) : String.valueOf(100000 + new SecureRandom().nextInt(900000));
                send(req, 0xD3, ByteBuffer.allocate(4).putInt(Integer.parseInt(pendingPin)).array());
                break;
            case 0xE0:
                if (p.length > 0 && p[0] == 0 && pendingPin != null) pin = pendingPin;
                pendingPin = null;
                send(req, 0xE1, new byte[]{0});
                break;
            case 0x04: {
                String[] s = lines(p);
                strings.put(s[0], s.length > 1 ? s[1] : "");
                send(req, 0x08, new byte[]{0});
                break;
            }
            case 0xD0: {
                int cut = p.length - 5;
                ints.put(new String(p, 0, cut, StandardCharsets.UTF_8), ByteBuffer.wrap(p, cut + 1, 4).getInt());
                send(req, 0xD1, new byte[]{0});
                break;
            }
            case 0xE2:
                send(req, 0xE3, new byte[]{0});
                sendTransmit(p);
                break;
            case 0xB2:
                splits.put(req, new ByteArrayOutputStream());
                send(req, 0xB3, new byte[]{0});
                break;
            case 0xB6: {
                ByteArrayOutputStream buf = splits.get(req);
                if (buf != null) buf.write(f, 5, (f[4] & 0xFF) - 1);
                break;
            }
            case 0xB4: {
                ByteArrayOutputStream buf = splits.remove(req);
                send(req, 0xB5, new byte[]{(byte) (buf == null ? 1 : 0)});
                if (buf != null) receive(buf.toByteArray(), false);
                break;
            }
            default:
                break;
        }
    }

    /** The key comes encrypted under the device's key, then a flag and a check over key, flag and the ping's random. */
    private boolean acceptSessionKey(byte[] p) {
        if (p.length < 8 || key == null) return false;
        byte[] k = Arrays.copyOf(p, p.length - 7);
        CRC32 crc = new CRC32();
        crc.update(ByteBuffer.allocate(k.length + 5).put(k).put(p[p.length - 6]).putInt(random).array());
        if (ByteBuffer.wrap(p, p.length - 4, 4).getInt() != (int) ~crc.getValue() || k.length % 16 != 0) return false;
        byte[] plain = PduCrypto.decrypt(k, key);
        int n = 0;
        while (n < plain.length && plain[n] > 0x20 && plain[n] < 0x7F) n++;
        for (int i = n; i < plain.length; i++) if (plain[i] != 0) return false;
        if (n == 0) return false;
        sessionKey = new String(plain, 0, n, StandardCharsets.UTF_8);
        return true;
    }

    public void sendStringAttr(String name, String value) {
        send(nextReq++, 0xF0, text(name + "\n" + value));
    }

    public void sendIntAttr(String name, int value) {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        send(nextReq++, 0xD6, ByteBuffer.allocate(n.length + 5).put(n).put((byte) 0x0A).putInt(value).array());
    }

    public void sendTransmit(byte[] data) {
        send(nextReq++, 0xE4, data);
    }

    /** Makes up a new PIN and tells the app. */
    public void sendNewPassword() {
        pin = String.valueOf(100000 + new SecureRandom().nextInt(900000));
        send(nextReq++, 0xD8, ByteBuffer.allocate(4).putInt(Integer.parseInt(pin)).array());
    }

    public void sendNeedPassword() {
        send(nextReq++, 0xDB, new byte[]{1});
    }

    public void sendError() {
        send(nextReq++, 0xDF, new byte[]{1});
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String[] lines(byte[] p) {
        return new String(p, StandardCharsets.UTF_8).split("\n", 2);
    }

    private static byte[] frame(int req, int cmd, byte[] payload, byte[] head) {
        ByteBuffer b = ByteBuffer.allocate(head.length + payload.length + 3).put((byte) req).put((byte) cmd).put(head).put(payload);
        if (head.length == 0) b = ByteBuffer.allocate(payload.length + 5).put((byte) req).put((byte) cmd).putShort((short) (payload.length + 1)).put(payload);
        byte[] f = b.array();
        int sum = 0;
        for (byte x : f) sum += x;
        f[f.length - 1] = (byte) -sum;
        return f;
    }

    /** One frame, split into start, packets and end when it does not fit the MTU. */
    private void send(int req, int cmd, byte[] payload) {
        byte[] f = frame(req, cmd, payload, new byte[0]);
        int room = mtu - 3;
        if (f.length <= (sessionKey == null ? room : room / 16 * 16)) {
            write(cmd, f);
            return;
        }
        int chunk = Math.min(250, (sessionKey == null ? room : room / 16 * 16) - 6);
        int count = (f.length + chunk - 1) / chunk;
        write(0xB2, frame(req, 0xB2, new byte[]{(byte) (f.length >> 8), (byte) f.length, (byte) (count >> 8), (byte) count}, new byte[0]));
        for (int i = 0; i < count; i++) {
            byte[] part = Arrays.copyOfRange(f, i * chunk, Math.min(f.length, (i + 1) * chunk));
            write(0xB6, frame(req, 0xB6, part, new byte[]{(byte) ((i + 1) >> 8), (byte) (i + 1), (byte) (part.length + 1)}));
        }
        write(0xB4, frame(req, 0xB4, new byte[0], new byte[0]));
    }

    private void write(int cmd, byte[] f) {
        byte[] out = sessionKey != null && cmd != 0xE9 && cmd != 0xB1 ? PduCrypto.encrypt(f, sessionKey) : f;
        handler.post(() -> {
            if (gatt == null) return;
            tx.setValue(out);
            // The app's callback is called straight from the main looper, without the app having
            // called setCharacteristicNotification or written the CCCD, whereas Android delivers
            // notifications on a Binder thread (unless connectGatt was given a Handler) and only
            // for characteristics the app enabled.
            app.onCharacteristicChanged(gatt, tx, out);
        });
    }

    /**
     * OtaUpdater's service UUIDs are blanked in the source, so its initializers throw; with this
     * shadow (and instrumentedPackages "ota") it stands for an updater that finds no OTA service.
     */
    @Implements(OtaUpdater.class)
    public static class ShadowOtaUpdater {
        /**
         * Replaces OtaUpdater's static initializer, so its static fields keep Java's defaults
         * (null, zero, false) instead of their declared values.
         */
        @Implementation
        protected static void __staticInitializer__() {
        }

        /**
         * OtaUpdater's constructor body does not run here, and the manager and device passed in
         * are ignored.
         */
        @Implementation
        protected void __constructor__(FirmwareUpdateManager manager, BluetoothDevice device) {
        }

        /**
         * Stopping does nothing here, in place of OtaUpdater's own stop.
         */
        @Implementation
        protected void stop() {
        }
    }
}
