/*
 * Runs BLE scans as a process-wide singleton. startScan builds one service-UUID filter per entry
 * in uuidFilters and starts the compat scanner. The scan callback turns each named result into an
 * ExtendedBluetoothDevice, lets every registered listener veto it, merges it into devices and
 * notifies the listeners. Bluetooth state broadcasts halt the scan when the adapter goes off and
 * restart it when it comes back on, if a scan is still requested. scanStartTime and scanCount
 * throttle starts within a 30-second window on Android 7.0 and above. Automatic resume needs
 * registerReceivers to have been called.
 */
package app.ble.connect;

import app.ble.util.ByteDump;
import app.ble.util.BleLog;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.ParcelUuid;

import com.norterix.ble.base.ExtendedBluetoothDevice;
import com.norterix.ble.base.PermissionUtils;
import com.norterix.ble.dao.ScanBleResultListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/**
 * 蓝牙扫描器
 * <p>
 * 支持同时扫描多个服务UUID，通过ScanBleResultListener的对应实现类过滤扫描结果，扫描到的设备保存在devices属性中，
 * 并通过监听回调通知。
 * </p>
 * <p>
 * 通过UUID的方式过滤结果则需要添加对应Uuid的过滤器，详情参见addUuidFilters(List uuids)
 * </p>
 */

public class BleScanner {

    /**
     * scanRequested stays true across failures and Bluetooth going off, so the scan resumes by
     * itself; only stopScan clears it.
     */
    private boolean scanning;
    /**
     * Start of the current 30-second throttle window in epoch milliseconds; 0 means no window yet,
     * which forces a new one on the next start.
     */
    private long scanStartTime;
    /**
     * Starts made inside the current window; on 7.0 and above startScan refuses a new start once
     * this reaches 4.
     */
    private int scanCount;
    /**
     * Set by markScanStopped and cleared by markScanStarted; while it is true, results reaching
     * the callback are not added to devices.
     */
    private boolean stopped;
    /**
     * Reset at every start, so that the first result of each scan reloads the connected-device
     * list exactly once.
     */
    private boolean foundResult;
    private static BleScanner instance;
    private String tag = getClass().getSimpleName();
    private boolean scanRequested = false;
    /**
     * Recorded before the platform start call, so it is set even when that call throws.
     */
    private long lastScanTime;
    /**
     * Cached adapter state, read at construction and then changed only by setBluetoothEnabled and
     * markBluetoothOff; startScan trusts it instead of querying the adapter.
     */
    private boolean bluetoothEnabled;
    private boolean locationEnabled;

    /**
     * The Context from the first getInstance call, kept for the singleton's lifetime and used for
     * receivers, system services and permission checks.
     */
    private Context context;
    /**
     * Filters are read only when startScan builds them. startScan itself appends its fixed UUID
     * here, so after a scan the list holds that UUID until someone removes it.
     */
    private List<UUID> uuidFilters = new ArrayList();
    private List<ScanBleResultListener> listeners = new ArrayList();
    /**
     * Live list handed out by getDevices. loadConnectedDevices replaces it wholesale, and
     * addOrUpdateDevice appends to it or updates it.
     */
    private List<ExtendedBluetoothDevice> devices = new ArrayList();

    /**
     * A single callback object is used for every start and stop, because the scanner identifies
     * the scan to stop by this callback.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanFailed(int errorCode) {
            try {
                // Halting first clears scanning; without that, startScan would see a running scan
                // and return. The retry still passes the throttle check, so repeated failures stop
                // once the window's count is used up.
                haltScan(BleScanner.this);
                if (isScanRequested(BleScanner.this)) {
                    BleScanner.this.startScan();
                }
            } catch (Exception e) {

                // Exceptions from the restart, such as the rethrow in startScan, are logged with
                // the original error code instead of propagating into the scanner.
                BleLog.warn(getTag(BleScanner.this), e.toString() + " scan : Error code: " + errorCode);
            }
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            try {
                // foundResult stays false only until the first result after markScanStarted, so
                // the connected-device reload runs once per scan.
                if (!isFoundResult(BleScanner.this)) {
                    BleScanner.setFoundResult(BleScanner.this, true);
                    // devices is replaced with the currently connected GATT devices, so entries
                    // from an earlier scan that are no longer connected are dropped before new
                    // results merge in.
                    BleScanner.refreshConnectedDevices(BleScanner.this);
                }

                getTag(BleScanner.this);
                String infoTag = " test::扫描结果=" + result.getRssi()
                        + ",uuids=" + result.getScanRecord().getServiceUuids() + " name=" + result.getDevice().getName()
                        + ",mac=" + result.getDevice().getAddress()
                        + ",bs=" + ByteDump.toHexString(result.getScanRecord().getBytes(), true) + ",result=" + result;
                // Results without a device name are ignored before any filtering, so unnamed
                // advertisers never reach the listeners.
                if (result.getDevice() == null || result.getDevice().getName() == null) {
                    return;
                }
                List<ParcelUuid> sUuids = result.getScanRecord().getServiceUuids();
                List<UUID> uuids = BleScanner.getUuidFilters(BleScanner.this);
                // If the advertisement lists exactly one service UUID, only that UUID is passed to
                // the device. With none or several, the scanner's whole filter list is passed; for
                // example, a record advertising two UUIDs gets uuidFilters.
                if (sUuids != null && sUuids.size() == 1) {
                    uuids = new ArrayList<>();
                    uuids.add(sUuids.get(0).getUuid());
                }
                ExtendedBluetoothDevice device = new ExtendedBluetoothDevice(result, uuids);
                // A result must pass the device's own check and then every listener's filter
                // before it is stored.
                if (device.checkIsZYBle() && BleScanner.passesFilters(BleScanner.this, result.getDevice().getName(), device)) {

                    device.hadBlePairPassword();

                    // Results handled after stopScanNow has set stopped are not stored.
                    if (!BleScanner.this.isStopped()) {
                        BleScanner.addOrUpdateDevice(BleScanner.this, device);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Not used with a report delay of 0, which delivers each result to onScanResult.
        @Override
        public void onBatchScanResults(List<ScanResult> results) {

        }
    };


    /**
     * Keeps the cached locationEnabled in step with the system location mode; it is registered
     * only on 6.0 and above.
     */
    private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            getTag(BleScanner.this);
            final String action = intent.getAction();
            final boolean locationEnabled = PermissionUtils.isLocationEnabled(context);
            BleScanner.this.setLocationEnabled(locationEnabled);
        }
    };

    private boolean receiversRegistered = false;

    /**
     * Keeps bluetoothEnabled in step with the adapter and pauses or resumes the scan around
     * adapter power changes.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            BleLog.warn(getTag(BleScanner.this), "收到ble广播:" + intent.getAction());
            // Missing extras default to STATE_OFF, so an intent without them is treated as
            // off-to-off and only resets the throttle.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            final int oldState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF);

            switch (state) {
                case BluetoothAdapter.STATE_ON:
                    // Every on or off transition resets the throttle window and count, matching
                    // startScan's message that toggling Bluetooth restores scanning.
                    setScanStartTime(BleScanner.this, 0L);
                    setScanCount(BleScanner.this, 0);
                    // bluetoothEnabled must be set before startScan, which returns early while it
                    // is false. The resume happens only if the adapter had been marked off, a scan
                    // was requested and none is running.
                    if (!isBluetoothEnabled(BleScanner.this) && isScanRequested(BleScanner.this) && !isScanning(BleScanner.this)) {
                        BleScanner.this.setBluetoothEnabled();
                        BleScanner.this.startScan();
                    } else {
                        BleScanner.this.setBluetoothEnabled();
                    }
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                case BluetoothAdapter.STATE_OFF: {
                    setScanStartTime(BleScanner.this, 0L);
                    setScanCount(BleScanner.this, 0);
                    // TURNING_OFF is followed by OFF. Checking the previous state makes the halt
                    // run once, on the step away from ON or TURNING_ON.
                    if (oldState == BluetoothAdapter.STATE_TURNING_OFF || oldState == BluetoothAdapter.STATE_OFF) {
                        return;
                    }

                    // haltScan leaves scanRequested set, so the STATE_ON branch can resume the
                    // scan later.
                    haltScan(BleScanner.this);
                    BleScanner.this.markBluetoothOff();
                    break;
                }
            }
        }
    };

    /**
     * Puts the flags into the running state and re-arms the one-time reload triggered by the first
     * result.
     */
    private void markScanStarted() {
        stopped = false;
        scanning = true;
        foundResult = false;
        String infoTag = "开始扫描" + this;

    }

    private void markScanStopped() {
        stopped = true;
        scanning = false;
    }

    /**
     * Stops the platform scan without touching scanRequested; the user stop and the automatic
     * halts both come through here. On 7.0 and above, a window older than 30 seconds is restarted
     * from now; for example, stopping 40 s after the window opened sets the window to now and the
     * count to 0.
     */
    private void stopScanNow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //扫描限制：30秒内启动扫描的次数有限，超过30秒重新计数
            long ms = System.currentTimeMillis();
            if (scanStartTime == 0 || ms - scanStartTime > 30 * 1000) {
                scanStartTime = ms;
                scanCount = 0;
            }
        }
        System.out.println("to stop Scan");
        // The flags change before the platform call, so results handled afterwards see stopped and
        // are not stored.
        markScanStopped();
        BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        scanner.stopScan(scanCallback);


    }

    /**
     * Rebuilds devices from the GATT devices that BluetoothManager reports as connected. It keeps
     * only names containing an underscore whose second underscore-separated part has 2 to 5
     * characters. For example, "AB_1234" yields "1234" and is kept, while "AB_123456" and "AB_"
     * are skipped.
     */
    private void loadConnectedDevices() {


        List<ExtendedBluetoothDevice> conDevices = new ArrayList();
        try {


            long startMs = System.currentTimeMillis();
            BluetoothManager bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
            List<BluetoothDevice> devices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
            String debugInfo = "" + (System.currentTimeMillis() - startMs) + " test::::BM获取已连接设备  " + devices;

            for (BluetoothDevice device : devices) {

                String name = device.getName();
                if (name == null || !name.contains("_")) {
                    continue;
                } else {
                    name = name.split("_", -1)[1];
                    if ((name != null && name.length() > 1) && ((name.length() < 6))) {
                        // An existing entry with the same address is reused, so state stored on it
                        // survives the reload.
                        ExtendedBluetoothDevice existed = findDeviceByAddress(device.getAddress());
                        System.out.println("::::BleManager 已连接设备  " + device.getName() + ",bondState=" + device.getBondState() + ",mac=" + device.getAddress());
                        if (existed != null) {
                            conDevices.add(existed);
                        } else {
                            ExtendedBluetoothDevice exDevice = new ExtendedBluetoothDevice(device);
                            if (!conDevices.contains(exDevice)) {
                                conDevices.add(exDevice);
                            }

                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The clear runs even after an exception, so devices then holds only what was collected
        // before the failure.
        this.devices.clear();
        this.devices.addAll(conDevices);
    }

    public static String getTag(BleScanner instance) {
        return instance.tag;
    }

    public static void haltScan(BleScanner instance) {
        instance.stopScanNow();
    }

    public static boolean isScanRequested(BleScanner instance) {
        return instance.scanRequested;
    }

    public static boolean setFoundResult(BleScanner instance, boolean foundResult) {
        return instance.foundResult = foundResult;
    }

    public static boolean isFoundResult(BleScanner instance) {
        return instance.foundResult;
    }

    public static boolean isBluetoothEnabled(BleScanner instance) {
        return instance.bluetoothEnabled;
    }

    public static boolean isScanning(BleScanner instance) {
        return instance.scanning;
    }

    public static void refreshConnectedDevices(BleScanner instance) {
        instance.loadConnectedDevices();
    }

    /**
     * Guarded by receiversRegistered so repeated calls register once. Without registration,
     * Bluetooth transitions go unseen and a requested scan is never resumed.
     */
    public void registerReceivers() {

        if (!receiversRegistered) {
            receiversRegistered = true;
            this.context.registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            if (PermissionUtils.isMarshmallowOrAbove())
                this.context.registerReceiver(locationReceiver, new IntentFilter(LocationManager.MODE_CHANGED_ACTION));
        }
    }

    /**
     * The request is recorded first, so a call made while Bluetooth is off is remembered and
     * replayed by the STATE_ON branch.
     */
    public void startScan() {
        this.scanRequested = true;
        if (!bluetoothEnabled) {

            BleLog.error(tag, "请先打开蓝牙");
            return;
        }
        // A missing location permission and disabled location services only produce log messages;
        // neither stops the start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                BleLog.error(tag, "请先授权定位权限");
            }
        }

        if (PermissionUtils.isLocationRequired(context) && !PermissionUtils.isLocationEnabled(context)) {

            BleLog.error(tag, "请先打开定位服务");
        }
        // A call during a running scan returns before the throttle check, so it does not use up a
        // start.
        if (scanning) {

            BleLog.warn(tag, "  scaning......");
            return;
        }

        //扫描限制：7.0以上30秒内不可连续5次扫描，超过30秒重新计数
        long ms = System.currentTimeMillis();
        // Example: starts at 0 s, 5 s, 10 s and 15 s bring scanCount to 4, so a call at 20 s is
        // refused on 7.0 and above. A call at 31 s opens a new window and is allowed.
        if (scanStartTime == 0 || ms - scanStartTime >= 30 * 1000) {
            scanStartTime = ms;
            scanCount = 0;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && scanCount >= 4) {
            BleLog.error(tag, "7.0以上手机系统有限制：30秒内不可连续5次扫描，次数过于频繁，可能会导致无法扫描蓝牙——此时需重新开关蓝牙恢复可扫描，或" + (ms - scanStartTime) / 1000L + "秒后再调用扫描蓝牙接口");
            return;
        }


        // The count rises before the platform call, so a start that throws still counts toward the
        // limit.
        scanCount++;
        markScanStarted();
        // Low latency with zero report delay delivers results one by one to onScanResult. With
        // hardware filtering off, the compat library applies the filters itself.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0)
                .setUseHardwareFilteringIfSupported(false).build();


        List<ScanFilter> filters = new ArrayList<>();


        // This UUID goes into uuidFilters itself, not just into this scan's filters, so it
        // persists for later scans and for addOrUpdateDevice.
        UUID acmUuid = UUID.fromString("000000ef-0000-1000-8000-00805f9b34fb");

        if (uuidFilters.size() == 0 || !uuidFilters.contains(acmUuid)) {
            uuidFilters.add(acmUuid);
        }
        // One ScanFilter per UUID. The scanner reports results matching any of them, so adding
        // UUIDs widens the scan.
        for (UUID filter : uuidFilters) {

            String scanInfo = "过滤的服务ID：" + filter;
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(filter)).build());
        }


        lastScanTime = System.currentTimeMillis();
        BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        try {
            // On a RuntimeException the flags are reset, so a later startScan is not refused as
            // already scanning. The exception then reaches the caller, or onScanFailed's catch
            // when the call is a retry.
            scanner.startScan(filters, settings, this.scanCallback);
        } catch (RuntimeException e) {
            markScanStopped();
            throw e;
        }


    }

    /**
     * 停止扫描蓝牙
     */
    public void stopScan() {

        // Clears scanRequested before returning early when no scan is running, so a request still
        // waiting for Bluetooth does not start on the next STATE_ON.
        this.scanRequested = false;
        if (!this.scanning) {
            return;
        }

        this.scanRequested = false;

        this.stopScanNow();

    }

    /**
     * Mirrors registerReceivers, including the 6.0 check, so it unregisters only what was
     * registered.
     */
    public void unregisterReceivers() {
        if (this.receiversRegistered) {
            this.context.unregisterReceiver(this.bluetoothStateReceiver);
            if (PermissionUtils.isMarshmallowOrAbove())
                this.context.unregisterReceiver(this.locationReceiver);
            this.receiversRegistered = false;
        }
    }

    public boolean isScanning() {
        return scanning;
    }

    public void removeListener(ScanBleResultListener listener) {
        if (listener != null && this.listeners.contains(listener)) {
            this.listeners.remove(listener);
        }
    }

    /**
     * 是否扫描已完成,停止
     */
    public boolean isStopped() {
        return this.stopped;
    }

    /**
     * Also clears the count once the window is more than 30 seconds old, so the value shows only
     * starts that still count toward the limit.
     */
    public int getScanCount() {
        if (System.currentTimeMillis() - this.scanStartTime > 30 * 1000) {
            this.scanCount = 0;
        }
        return this.scanCount;
    }

    /**
     * 覆盖原过滤器
     * 通过扫描数据的ScanRecord serivceUuid过滤结果
     */

    public void setUuidFilters(List<UUID> uuidFilters) {
        // Replaces the contents rather than the list object, so references from getUuidFilters
        // stay current; null simply clears it.
        this.uuidFilters.clear();
        if (uuidFilters != null) {
            this.uuidFilters.addAll(uuidFilters);
        }
    }

    /**
     * Creation is synchronized. The Context from the first call is the one kept; later calls get
     * the same instance whatever Context they pass.
     */
    public static synchronized BleScanner getInstance(Context context) {
        if (instance == null) {
            instance = new BleScanner(context);
        }

        return instance;
    }

    /**
     * 标记蓝牙已开启
     */
    public void setBluetoothEnabled() {
        this.bluetoothEnabled = true;
    }

    public void removeUuidFilter(UUID uuid) {
        if (this.uuidFilters.contains(uuid)) {
            uuidFilters.remove(uuid);
        }
    }

    /**
     * 移除一批过滤UUID
     */
    public void removeUuidFilters(List<UUID> uuids) {
        if (uuids != null) {
            for (UUID uuid : uuids) {
                if (this.uuidFilters.contains(uuid)) {
                    uuidFilters.remove(uuid);
                }
            }
        }
    }

    /**
     * Returns the live list, not a copy; it changes as results arrive and on every reload.
     */
    public List<ExtendedBluetoothDevice> getDevices() {
        return devices;
    }


    public static List getUuidFilters(BleScanner instance) {
        return instance.uuidFilters;
    }

    /**
     * 添加过滤的服务UUID
     */
    public void addUuidFilter(UUID uuidFilter) {
        // Null and duplicate UUIDs are ignored. The change takes effect at the next startScan,
        // because filters are built only at start.
        if (uuidFilter != null && !uuidFilters.contains(uuidFilter)) {
            uuidFilters.add(uuidFilter);
        }
    }

    public void addListener(ScanBleResultListener listener) {
        if (listener != null && !this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    /**
     * Skips UUIDs already present; like addUuidFilter, the change applies from the next startScan.
     */
    public void addUuidFilters(List<UUID> uuidFilter) {
        if (uuidFilter != null) {
            for (UUID uuid : uuidFilter) {
                if (uuidFilters.contains(uuid)) {
                    continue;
                }
                uuidFilters.add(uuid);
            }
        }
    }

    /**
     * Reads Bluetooth and location state once. After this, bluetoothEnabled changes only through
     * the state receiver or the public setters.
     */
    private BleScanner(Context context) {

        instance = this;
        this.context = context;
        bluetoothEnabled = PermissionUtils.isBleEnabled();
        locationEnabled = PermissionUtils.isLocationEnabled(context);
        if (PermissionUtils.isLocationRequired(this.context) == false)
            PermissionUtils.markLocationNotRequired(this.context);

    }

    public static long setScanStartTime(BleScanner scanner, long scanStartTime) {
        return scanner.scanStartTime = scanStartTime;
    }

    public long getLastScanTime() {
        return this.lastScanTime;
    }

    public static int setScanCount(BleScanner scanner, int scanCount) {
        return scanner.scanCount = scanCount;
    }

    public static boolean passesFilters(BleScanner scanner, String deviceName, ExtendedBluetoothDevice device) {
        return scanner.passesFilters(deviceName, device);
    }

    public static void addOrUpdateDevice(BleScanner scanner, ExtendedBluetoothDevice device) {
        scanner.addOrUpdateDevice(device);
    }

    /**
     * 设置位置服务是否开启
     */
    public void setLocationEnabled(final boolean locationEnabled) {
        this.locationEnabled = locationEnabled;
    }

    /**
     * 获取指定的扫描设备
     */
    public ExtendedBluetoothDevice findDeviceByAddress(String address) {

        if (address == null || devices.size() == 0) {
            return null;
        }
        for (ExtendedBluetoothDevice device : devices) {
            if (address.equals(device.getAddress())) {
                return device;
            }
        }
        return null;

    }


    /**
     * Same linear search as findDeviceByAddress but matching getKeyhash5; the first match wins,
     * and null is returned when nothing matches.
     */
    public ExtendedBluetoothDevice findDeviceByKeyhash5(String keyhash5) {
        if (keyhash5 == null || devices.size() == 0) {
            return null;
        }
        for (ExtendedBluetoothDevice device : devices) {
            if (keyhash5.equals(device.getKeyhash5())) {
                return device;
            }
        }
        return null;
    }

    /**
     * Sets the flag only on the first device with that address and returns that device; it returns
     * null if none matches or the list is empty.
     */
    public ExtendedBluetoothDevice findAndMarkPaired(String address, boolean hadBlePairPassword) {

        if (address == null || devices.size() == 0) {
            return null;
        }
        for (ExtendedBluetoothDevice device : devices) {
            if (address.equals(device.getAddress())) {
                device.setHadBlePairPassword(hadBlePairPassword);
                return device;
            }
        }
        return null;

    }

    /**
     * 是否经过过滤
     */
    private boolean passesFilters(String deviceName, ExtendedBluetoothDevice device) {
        // A negative return from any listener rejects the device; zero or positive accepts it, and
        // with no listeners every device passes.
        if (this.listeners.size() > 0) {
            for (ScanBleResultListener listener : this.listeners) {
                if (listener.fileterScanResult(deviceName, device) < 0) {
                    return false;
                }
            }
        }
        return true;
    }

    private void addOrUpdateDevice(ExtendedBluetoothDevice newDevice) {
        // Whether a device is already known is decided by ExtendedBluetoothDevice.matches against
        // the scan result, not by comparing addresses here.
        int index = this.indexOfDevice(newDevice == null ? null : newDevice.getScanResult());
        if (index == -1) {
            this.devices.add(newDevice);
        } else {
            ExtendedBluetoothDevice device = this.devices.get(index);
            if (this.uuidFilters == null) {
                this.uuidFilters = new ArrayList();
            }
            // With no filters set, the new device's service UUID becomes the filter, so it also
            // shapes later scans.
            if (this.uuidFilters.size() == 0) {
                this.uuidFilters.add(newDevice.getServiceUuid());
            }
            // The existing object is re-initialised in place, so references that listeners hold
            // stay valid.
            device.init(newDevice.getScanResult(), this.uuidFilters);
        }
        // After every add or update, each listener receives the whole live list, not just the
        // changed device.
        for (ScanBleResultListener listener : listeners) {
            listener.onScanBleResult(devices);
        }

    }

    /**
     * 标记蓝牙已关闭
     */
    public void markBluetoothOff() {
        this.bluetoothEnabled = false;
    }

    /**
     * Returns the position of the first device matching the result, or -1 when none matches.
     */
    private int indexOfDevice(final ScanResult result) {
        int i = 0;
        for (final ExtendedBluetoothDevice device : devices) {
            if (device.matches(result))
                return i;
            ++i;
        }
        return -1;
    }
}
