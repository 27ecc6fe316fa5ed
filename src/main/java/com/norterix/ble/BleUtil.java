/*
 * Wraps Bluetooth LE scanning, connecting, firmware upgrade and request sending behind one shared
 * object that implements BleSdk. A caller names a target, either a full keyhash or a scanned
 * device, and targetKeyhash5 records it; scan results then reach connectIfScanned through
 * scanResultListener, which connects once a scanned device's keyhash5 or address matches that
 * target. Each send method runs the checks in checkSendPrecondition or checkUserAuthority, takes a
 * one-byte request id from nextReqId, and sends a request frame through deviceManager's callback.
 * Request ids are stored in reqIdMap or reqIdMapBackup against the caller's id, and takeReqResult
 * maps a response id back and releases frames held in pendingTasks. Password and session-key
 * lookups go through the ZYBaseSDK with callbacks that cache results in deviceManager.
 */
package com.norterix.ble;

import ble.pdu.SendSessionKeyMessage;

import app.ble.util.TransferListener;
import app.ble.util.BleLog;

import ble.slave.AddSlaveRequest;
import ble.slave.DeleteAllSlaveRequest;
import ble.slave.DeleteSlaveRequest;
import ble.slave.GetSlaveRequest;

import ble.message.SendEventIntRequest;
import ble.message.SendEventStrRequest;
import ble.message.GetBinVersionRequest;
import ble.message.BleFrame;
import ble.message.GetDevBindInfoRequest;
import ble.message.ConfigWifiRequest;
import ble.message.GetProfileRequest;
import ble.message.SendTransmitDataRequest;
import ble.message.NotifyBlePwdValidRequest;
import ble.message.SetConnectPwdRequest;
import ble.message.SetProfileRequest;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.alnolor.sdk.ZYBaseSDK;
import com.alnolor.sdk.dao.ZYListener;
import com.alnolor.sdk.dao.ZYUpdateProgressListener;
import com.alnolor.sdk.entity.DeviceAttr;
import com.alnolor.sdk.entity.DeviceInfoEntity;
import com.norterix.ble.base.ExtendedBluetoothDevice;
import com.norterix.ble.dao.BleConnectedStateListener;
import com.norterix.ble.dao.ScanBleResultListener;
import com.norterix.ble.dao.ZYBleListener;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import app.ble.connect.BleConnectManager;
import app.ble.connect.BleScanner;
import app.ble.connect.BleSdk;
import app.ble.connect.FirmwareUpdateManager;
import app.ble.connect.FotaUpdateManager;

/**
 * Only one instance is kept per process, built by initSDK; the BleSdk methods are the public
 * surface and the rest help them.
 */
public class BleUtil implements BleSdk {

    /**
     * Set by the constructor and by initSDK; once set, later initSDK calls reuse it rather than
     * building a new one.
     */
    private static BleUtil instance;

    private String logTag = this.getClass().getSimpleName();
    private Application application;
    private ZYBaseSDK sdk;
    /**
     * Used both as the low-level link (isConnected feeds checkBleReady and disconnectStaleDevices)
     * and as the OTA engine that startBleOTAWithFile drives.
     */
    private FirmwareUpdateManager bleManager;
    private Handler mainHandler;
    private BleConnectManager deviceManager; // 连接管理
    private BleScanner scanManager;       // 扫描管理
    private FotaUpdateManager deviceUpdater;        // 固件升级管理


    /**
     * Defaults to true and is passed by most send methods; when false, only the connection, target
     * and update checks run, not the keyhash permission lookups against the SDK.
     */
    private boolean shouldCheckAuthority = true;


    /**
     * Stored here and also handed to bleManager, which reports upgrade progress through it.
     */
    private TransferListener otaStatusCallback;
    /**
     * Holds the short keyhash5 of the wanted device, or its MAC address when a scanned device has
     * no keyhash5; null means no target, which makes connectIfScanned ignore scan results.
     */
    private String targetKeyhash5;

    /**
     * Set by startScanBleDevice and cleared by stopScanBleDevice; it tracks what the caller asked
     * for, separate from scanManager.isScanning(), which connectToBleDevice uses instead.
     */
    private boolean scanning = false;
    /**
     * Password used when a connection starts, including the delayed connect made from scan results
     * after connectToBleDevice(String, String).
     */
    private String connectPassword;


    /**
     * The order matters: bleManager and mainHandler must exist before
     * BleConnectManager.getInstance receives them, and deviceManager must exist before
     * FotaUpdateManager takes its prefs. instance is set first so the object is registered before
     * the managers are wired.
     */
    private BleUtil(Application application, ZYBaseSDK zySDK) {
        instance = this;
        this.application = application;
        this.sdk = zySDK;
        bleManager = new FirmwareUpdateManager(application);
        mainHandler = new Handler(Looper.getMainLooper());
        scanManager = BleScanner.getInstance(application);
        scanManager.registerReceivers();
        deviceManager = BleConnectManager.getInstance(application, this, mainHandler, bleManager, zySDK);
        scanManager.addListener(scanResultListener);
        deviceUpdater = new FotaUpdateManager(this, application, mainHandler, deviceManager.getPrefs(), deviceManager);


        // On a bind result with code 200 the returned string is treated as a full keyhash, and its
        // keyhash5 pair is cached so later connects by short id can recover the full keyhash.
        if (zySDK != null) {
            zySDK.setBindDevListener(new ZYListener() {
                @Override
                public void callBackRetcode(int retcode, String s) {
                    if (retcode == 200) {
                        String keyhash5 = getKeyhash5FromKeyhash(s);
                        getDeviceManager(BleUtil.this).cacheKeyhashPair(keyhash5, s);
                    }
                }
            });
        }
    }

    /**
     * Always starts a scan first; it then asks ClsUtils to drop devices the system still holds
     * connected, but only when there is no target or the target is neither linked nor bonded.
     * Failures are printed and swallowed so the scan already started carries on.
     */
    private void disconnectStaleDevices() {
        scanManager.startScan();
        if (targetKeyhash5 == null || (!bleManager.isConnected() && getConnectState() != ZYBleDevConnectState.onBonded.getState())) {
            try {
                ClsUtils.getHadConnectedDevsAndDisconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ready means either the firmware manager reports a live link or deviceManager is in Connected
     * or DeviceReady; otherwise it logs both values and returns false, which every send path turns
     * into a "connect first" error.
     */
    private boolean checkBleReady() {
        if (bleManager.isConnected() || deviceManager.getConnectState() == ZYBleDevConnectState.Connected || deviceManager.getConnectState() == ZYBleDevConnectState.DeviceReady) {
            return true;
        } else {
            if (bleManager.isConnected() && deviceManager.getConnectState() == ZYBleDevConnectState.DeviceReady)
                return true;
            BleLog.warn(logTag, "isConnected=" + bleManager.isConnected() + ",state=" + deviceManager.getConnectState() + " " + (deviceManager.getConnectState() == ZYBleDevConnectState.Connected));
        }
        return false;
    }


    /**
     * Same as initSDK, under a second name.
     */
    public static synchronized BleUtil getZYSDKInstance(Application application, ZYBaseSDK zySDK) {
        return initSDK(application, zySDK);
    }

    /**
     * init ble sdk
     */
    public static synchronized BleUtil initSDK(Application application, ZYBaseSDK zySDK) {
        // The first call builds the object; later calls ignore their application argument and
        // replace sdk only when a non-null one is passed, so passing null keeps the previous SDK.
        if (instance == null) {
            instance = new BleUtil(application, zySDK);
        }
        if (zySDK != null) {
            instance.sdk = zySDK;
        }

        return instance;
    }

    /**
     * Static accessor so the bind listener in the constructor can reach deviceManager.
     */
    public static BleConnectManager getDeviceManager(BleUtil bleUtil) {
        return bleUtil.deviceManager;
    }

    public ZYBaseSDK getZYSDK() {
        return sdk;
    }


    /**
     * Registered on scanManager by the constructor, so every batch of scan results is checked
     * against the current target.
     */
    private final ScanBleResultListener scanResultListener = new ScanBleResultListener() {

        // Returns 0 for every device, so this listener applies no per-device filtering of its own.
        @Override
        public int fileterScanResult(String s, ExtendedBluetoothDevice extendedBluetoothDevice) {
            return 0;
        }

        @Override
        public void onScanBleResult(List<ExtendedBluetoothDevice> list) {
            connectIfScanned(list);
        }

    };


    public FirmwareUpdateManager getBleManager() {
        return bleManager;
    }

    /**
     * Releases the firmware manager's proxy; stopBleDeviceUpdate calls this before stopping the
     * updater.
     */
    public void releaseBleManager() {
        bleManager.releaseProxy();
    }

    /**
     * 在最近一次扫描结果中基于地址查找设备，并可标记是否已配对。
     */
    public ExtendedBluetoothDevice findScanDevice(String address, boolean hadBondFlag) {
        // The bond flag is passed through to the scanner, which finds the device in the latest
        // results and marks it.
        return scanManager.findAndMarkPaired(address, hadBondFlag);
    }

    /**
     * 返回上一次开始扫描的时间戳（毫秒）。
     */
    public long getScanStartTime() {
        return scanManager.getLastScanTime();
    }

    /**
     * 注册 BLE 报文监听器
     */
    @Override
    public void addBleMsgListener(ZYBleListener listener) {
        deviceManager.addListener(listener);
    }

    @Override
    public void addConnectStateListener(BleConnectedStateListener bleConnectedStateListener) {
        deviceManager.addConnectedStateListener(bleConnectedStateListener);
    }

    @Override
    public void addScanBleDeviceResultListener(ScanBleResultListener listener) {
        scanManager.addListener(listener);
    }

    /**
     * 添加扫描过滤 UUID
     */
    public void addScanFilterServiceUuid(UUID uuid) {
        scanManager.addUuidFilter(uuid);
    }

    /**
     * 批量添加 UUID 过滤
     */
    public void addScanFilterServiceUuids(List<UUID> uuids) {
        scanManager.addUuidFilters(uuids);
    }

    /**
     * 连接到指定的蓝牙设备。
     *
     * @param extendedBluetoothDevice 目标蓝牙设备，包含设备的详细信息。
     * @param pwd                     连接蓝牙设备所需的密码。
     */
    @Override
    public void connectToBleDevice(ExtendedBluetoothDevice extendedBluetoothDevice, String pwd) {
        // The password is stored even when the device is null, so a later scan-driven connect uses
        // it; a null device starts nothing.
        connectPassword = pwd;
        if (extendedBluetoothDevice != null)
            connectDevice(extendedBluetoothDevice, pwd);
    }

    /**
     * 主动断开蓝牙设备的连接。
     */
    @Override
    public void disconnectBleConnect() {
        // Clearing the target first stops connectIfScanned from reconnecting on the next scan
        // batch and makes every target check in the send methods fail until a new target is set.
        targetKeyhash5 = null;
        deviceManager.userDisconnect();
        deviceManager.setValidPassword(false);
    }


    /**
     * 获取当前连接的蓝牙设备状态。
     *
     * @return 当前BLE设备的连接状态。
     */
    @Override
    public int getConnectState() {
        // Returns the numeric form of deviceManager's connection state, the same scale
        // disconnectStaleDevices compares against onBonded.
        return deviceManager.getConnectState().getState();
    }

    public ExtendedBluetoothDevice getCurrentConnectedDevice() {
        return deviceManager.getConnectedDevice();
    }

    @Override
    public void getDevBlePairPwdFromAPI(boolean hadPair, String keyhash, ZYListener.getStringInfo listener) {
        if (keyhash == null || keyhash.length() == 0) {
            if (listener != null) listener.callBackString(null, 202, "keyhash is null");
            return;
        }
        if (!hadPair) {
            sdk.getDevCheckAeskeyValue(keyhash, (info, code, errDescription) -> onDevPwdFetched(keyhash, listener, info, code, errDescription));
        } else {
            sdk.getDevAttrListForNoGlobal(keyhash, (deviceInfoEntity, i, s) -> onAttrPwdFetched(listener, deviceInfoEntity, i, s));
        }
    }

    /**
     * 从缓存获取设备默认的蓝牙密码。
     *
     * @param keyhash 设备的密钥哈希。
     * @return 设备默认的蓝牙密码；不可用时可能返回null。
     */
    @Override
    public String getDevDefaultBlePwdFromCache(String keyhash) {
        // Reads the cached password for this keyhash, which onDevPwdFetched fills after a
        // successful API lookup.
        return deviceManager.getPasswordOrDefault(keyhash);
    }

    /**
     * 获取设备写操作是否准备就绪。
     *
     * @return 返回true表示设备写操作准备就绪，可以进行读写操作；返回false表示设备尚未准备好，不能进行写操作。
     */
    public boolean getDeviceWriteReady() {
        // Reflects the flag that connectDevice and connectToBleDevice set to true before
        // connecting.
        return deviceManager.isSdkConnected();
    }

    /**
     * 获取加密会话密钥。
     *
     * @param keyhash  设备的密钥哈希，用于标识设备。
     * @param listener 回调监听器，用于在操作完成后通知结果。
     */
    public void getEncryptSessionKey(final String keyhash, final ZYListener.getEncryptSessionKey listener) {
        // On success the SDK's key pair goes straight to the listener; on failure
        // onSessionKeyFetched falls back to the cached or fetched default password.
        BleLog.warn(logTag, "..getEncryptSessionKey.start:" + keyhash);
        sdk.getEncryptSessionKey(keyhash, (info, encrypkInfo, code, errDescription) -> onSessionKeyFetched(keyhash, listener, info, encrypkInfo, code, errDescription));
    }

    public String getKeyhash5FromKeyhash(String keyhash) {
        // Derives the short keyhash5 used for targets and scan matching; every target comparison
        // in this class goes through it.
        return sdk.getKeyhash5FromKeyhash(keyhash);
    }

    @Override
    public List<ExtendedBluetoothDevice> getLastScanResult() {
        return scanManager.getDevices();
    }

    @Override
    public boolean isScanning() {
        return scanManager.isScanning();
    }


    @Override
    public void removeBleMsgListener(ZYBleListener listener) {
        deviceManager.removeListener(listener);
    }

    @Override
    public void removeConnectStateListener(BleConnectedStateListener connectStateListener) {
        deviceManager.removeConnectedStateListener(connectStateListener);
    }

    @Override
    public void removeScanBleDeviceResultListener(ScanBleResultListener listener) {
        scanManager.removeListener(listener);
    }

    /**
     * 移除单个过滤 UUID
     */
    public void removeScanFilterServiceUuid(UUID uuid) {
        scanManager.removeUuidFilter(uuid);
    }

    /**
     * 批量移除过滤 UUID
     */
    public void removeScanFilterServiceUuids(List<UUID> uuids) {
        scanManager.removeUuidFilters(uuids);
    }

    public String sendBleToAddSlave(int reqId, String mac_addr, String keyhash, String aeskey, byte accessory_type, String accessory_name, String accessory_key) {
        // Runs the full check against the current target, including the permission lookup when
        // enabled and the device-update check.
        String errDescription = checkSendPrecondition(targetKeyhash5, shouldCheckAuthority, true);
        if (errDescription != null) {
            BleLog.warn(logTag, "can't send request :" + errDescription);
            return errDescription;
        }
        // Unlike the other send methods, this frame is not given a wire id here;
        // dispatchPendingTask assigns one when it actually sends, so reqId is only the caller's
        // id.
        BleFrame value = new AddSlaveRequest(reqId, mac_addr, keyhash, aeskey, accessory_type, accessory_name, accessory_key, deviceManager.getBleCallback());
        // dispatchPendingTask reads this back through getRequestUserId to record the caller's id
        // against the wire id it allocates later.
        value.setRequestUserId(reqId);
        String s = " add Task::ZYAddSlaveMessageReq.." + value;
        // Sends now when fewer than 200 requests are outstanding, otherwise queues the frame until
        // takeReqResult frees room.
        dispatchPendingTask(value);
        return null;
    }


    @Override
    public String sendBleToConfigWifi(int i, String s, String s1) {
        // Only link readiness is checked here: no target match, permission or update check, so
        // this works before a device is bound.
        if (!checkBleReady()) {
            BleLog.warn(logTag, "请先连接蓝牙设备");
            return "请先连接蓝牙设备";
        }
        // nextReqId returns a byte that is widened into i; casting back gives the same byte, e.g.
        // id 200 is stored as -56 and sent as 0xC8.
        i = nextReqId(i);
        new ConfigWifiRequest((byte) i, s, s1, deviceManager.getBleCallback()).send();
        return null;
    }

    public String sendBleToDeleteSlave(int i, String keyhash) {
        // Same full check as the other slave commands: link ready, target matched, permission when
        // enabled, and no pending device update.
        String errDescription = checkSendPrecondition(targetKeyhash5, shouldCheckAuthority, true);
        if (errDescription != null) {
            BleLog.warn(logTag, "can't send request :" + errDescription);
            return errDescription;
        }
        i = nextReqId(i);
        new DeleteSlaveRequest((byte) i, keyhash, deviceManager.getBleCallback()).send();
        return null;
    }

    public String sendBleToDeleteSlaveAll(int i) {
        // Same full check as the other slave commands.
        String errDescription = checkSendPrecondition(targetKeyhash5, shouldCheckAuthority, true);
        if (errDescription != null) {
            BleLog.warn(logTag, "can't send request :" + errDescription);
            return errDescription;
        }
        i = nextReqId(i);
        new DeleteAllSlaveRequest((byte) i, deviceManager.getBleCallback()).send();
        return null;
    }

    public String sendBleToGetAllSlave(int i) {
        // Same full check as the other slave commands.
        String errDescription = checkSendPrecondition(targetKeyhash5, shouldCheckAuthority, true);
        if (errDescription != null) {
            BleLog.warn(logTag, "can't send request :" + errDescription);
            return errDescription;
        }
        i = nextReqId(i);
        new GetSlaveRequest((byte) i, deviceManager.getBleCallback()).send();
        return null;
    }


    /**
     * 发送获取二进制版本（为升级）信息至BLE设备。
     * <p>
     * 此方法首先检查是否已经连接到蓝牙设备，如果未连接，则直接返回失败。
     * 接着，它会验证用户对设备的权限，如果验证不通过，则返回失败信息。
     * 最后，它会增加请求ID，并通过BLE发送获取二进制版本信息的请求。
     *
     * @param reqIdUser 请求ID，用于标识一次操作请求。
     * @param keyhash   用于验证用户权限的密钥哈希。
     * @return 如果成功发送请求，返回null；如果发生错误，返回错误信息。
     */
    @Override
    public String sendBleToGetBinVersionAboutFota(int reqIdUser, String keyhash) {
        // Checks link readiness, target match and permission but not the device-update gate,
        // because these FOTA queries must work on a device that still needs updating.
        String checkMsg = checkUserAuthority(keyhash, shouldCheckAuthority, false);
        if (checkMsg != null) {
            BleLog.warn(logTag, "can't send request :" + checkMsg);
            return "失败 " + checkMsg;
        }
        reqIdUser = nextReqId(reqIdUser);
        new GetBinVersionRequest((byte) reqIdUser, deviceManager.getBleCallback()).send();
        return null;
    }


    /**
     * 获取设备信息。
     */
    @Override
    public String sendBleToGetDevInfo(int i) {
        if (!checkBleReady()) {
            BleLog.warn(logTag, "请先连接蓝牙设备");
            return "请先连接蓝牙设备";
        }
        i = nextReqId(i);
        new GetDevBindInfoRequest((byte) i, deviceManager.getBleCallback()).send();
        return null;
    }

    /**
     * 发送获取Fota升级参数的命令到蓝牙设备。
     *
     * @param reqIdUser 请求ID，由用户提供，用于标识请求。
     * @param keyhash   用户身份验证的密钥哈希。
     * @return 如果成功发送请求，返回null；如果有错误发生，返回错误信息字符串。
     */
    @Override
    public String sendBleToGetProfileAboutFota(int reqIdUser, String keyhash) {
        // Same check as the bin-version query; the update gate is skipped so FOTA setup can
        // proceed.
        String checkMsg = checkUserAuthority(keyhash, shouldCheckAuthority, false);
        if (checkMsg != null) {
            BleLog.warn(logTag, "can't send request :" + checkMsg);
            return "失败 " + checkMsg;
        }

        reqIdUser = nextReqId(reqIdUser);

        new GetProfileRequest((byte) reqIdUser, deviceManager.getBleCallback()).send();
        return null;
    }


    @Override
    public String sendBleToGetRefreshBlePwd(int i, String keyhash) {
        // Checks against the given keyhash rather than the target, and the permission lookup
        // always runs whatever shouldCheckAuthority holds.
        String errDescription = checkSendPrecondition(keyhash, true, false);
        if (errDescription != null) {
            BleLog.warn(logTag, "can't send request :" + errDescription);
            return errDescription;
        }
        getKeyhash5FromKeyhash(keyhash);

        // The request is sent only when this keyhash's keyhash5 equals the current target; the
        // full keyhash is saved first so later lookups for the device find it.
        if (targetKeyhash5 != null && targetKeyhash5.equals(getKeyhash5FromKeyhash(keyhash))) {
            deviceManager.saveKeyhash(keyhash);
            i = nextReqId(i);
            // A null password is sent in this request.
            new SetConnectPwdRequest((byte) i, null, deviceManager.getBleCallback()).send();
            return null;
        } else {
            return "请先连接蓝牙设备：" + keyhash;
        }

    }

    @Override
    public String sendBleToNotifyBlePwdValid(int i, boolean b, String keyhash) {
        // Permission is always checked here, regardless of shouldCheckAuthority, and the update
        // gate is skipped.
        String errDescription = checkSendPrecondition(targetKeyhash5, true, false);
        if (errDescription != null) {
            BleLog.warn(logTag, "can't send request :" + errDescription);
            return errDescription;
        }
        i = nextReqId(i);
        // The validity flag is stored before sending, so deviceManager reflects it right away;
        // disconnectBleConnect resets it to false.
        deviceManager.setValidPassword(b);
        new NotifyBlePwdValidRequest((byte) i, b, deviceManager.getBleCallback()).send();
        return null;
    }


    /**
     * 发送请求将FOTA配置信息应用到设备上。
     *
     * @param reqIdUser   请求ID，由用户指定，用于标识此次请求。
     * @param keyhash     用户身份验证的密钥哈希值。
     * @param profileInfo 要设置的FOTA配置信息。
     * @return 如果成功发送请求，返回null；如果发生错误，返回错误信息的字符串。
     */
    @Override
    public String sendBleToSetProfileAboutFota(int reqIdUser, String keyhash, String profileInfo) {
        // Same check as the other FOTA calls, without the update gate.
        String checkMsg = checkUserAuthority(keyhash, shouldCheckAuthority, false);
        if (checkMsg != null) {
            BleLog.warn(logTag, "can't send request :" + checkMsg);
            return "失败 " + checkMsg;
        }
        reqIdUser = nextReqId(reqIdUser);
        new SetProfileRequest((byte) reqIdUser, profileInfo, deviceManager.getBleCallback()).send();
        return null;
    }


    /**
     * 通过蓝牙设备发送整型事件数据。
     *
     * @param event_fun  事件功能标识符，用于区分不同类型的事件。
     * @param event_name 事件名称，用于具体描述事件内容。
     * @param event_int  事件的整型值，表示事件的具体数值。
     * @return SDK 返回的发送结果。
     */
    @Override
    public String sendEventIntByBleDev(int event_fun, String event_name, int event_int, String keyhash) {
        // Goes straight to the SDK with the given keyhash; no link, target or permission checks
        // run in this class.
        return sdk.sendEventIntByBleDev(event_fun, event_name, event_int, keyhash);
    }

    /**
     * 通过蓝牙设备发送字符串事件
     */
    @Override
    public String sendEventStrByBleDev(int event_fun, String event_attrstr, String event_str, String keyhash) {
        // Same as the integer form: delegated to the SDK without local checks.
        return sdk.sendEventStrByBleDev(event_fun, event_attrstr, event_str, keyhash);

    }

    /**
     * 向BLE发送整型属性值请求。
     *
     * @param reqIdUser 请求ID，用于标识此次请求。
     * @param name      要发送的属性名称。
     * @param intValue  属性的整型值。
     * @return 如果发送成功，返回null；如果发生错误，返回错误信息字符串。
     */
    @Override
    public String sendIntAttrToBle(int reqIdUser, String name, int intValue) {
        // Full check against the current target, with the update gate.
        String errDescription = checkSendPrecondition(targetKeyhash5, shouldCheckAuthority, true);
        if (errDescription != null) {
            BleLog.warn(logTag, "can't send request :" + errDescription);
            return errDescription;
        }
        reqIdUser = nextReqId(reqIdUser);
        new SendEventIntRequest((byte) reqIdUser, name, intValue, deviceManager.getBleCallback()).send();
        return null;
    }

    /**
     * 向BLE发送字符串属性值。
     *
     * @param reqIdUser 请求ID，用于标识此次请求。
     * @param name      字符串属性的名称。
     * @param value     字符串属性的值。
     * @return 如果发送成功，返回null；如果发送失败，返回错误信息字符串。
     */
    @Override
    public String sendStringAttrToBle(int reqIdUser, String name, String value) {
        // Full check against the current target, with the update gate.
        String errDescription = checkSendPrecondition(targetKeyhash5, shouldCheckAuthority, true);
        if (errDescription != null) {
            BleLog.warn(logTag, "can't send request :" + errDescription);
            return errDescription;
        }
        reqIdUser = nextReqId(reqIdUser);
        new SendEventStrRequest((byte) reqIdUser, name, value, deviceManager.getBleCallback()).send();
        return null;
    }

    /**
     * 发送透传数据
     */
    @Override
    public String sendTransmitDataToBle(int reqIdUser, byte[] data) {
        // Full check against the current target, with the update gate; the byte array is handed to
        // the request as given.
        String errDescription = checkSendPrecondition(targetKeyhash5, shouldCheckAuthority, true);
        if (errDescription != null) {
            BleLog.warn(logTag, "can't send request :" + errDescription);
            return errDescription;
        }
        reqIdUser = nextReqId(reqIdUser);
        new SendTransmitDataRequest((byte) reqIdUser, data, deviceManager.getBleCallback()).send();
        return null;
    }

    /**
     * 设置OTA状态回调函数。
     *
     * @param callback 用于接收OTA状态更新的回调函数实例。
     */
    @Override
    public void setOtaStatusCallback(TransferListener callback) {
        // Kept here and passed to bleManager, which is what reports the progress.
        this.otaStatusCallback = callback;
        bleManager.setUpgradeCallback(callback);
    }

    /**
     * 设置扫描过滤的 UUID 列表
     */
    public void setScanFilterServiceUuids(List<UUID> uuids) {
        // Replaces the scanner's UUID filter list, while the add and remove methods change it in
        // place.
        scanManager.setUuidFilters(uuids);
    }

    /**
     * 设置是否需要检查权限。
     *
     * @param checkAuthority 布尔值，指示是否需要检查权限
     */
    public void setShouldCheckAuthority(boolean checkAuthority) {
        // Affects only calls made after this one; methods that always check, or never check,
        // ignore it.
        shouldCheckAuthority = checkAuthority;
    }


    /**
     * 启动蓝牙设备更新。
     * 此方法通过`deviceUpdater`对象来启动与指定keyhash和回调监听器相关的蓝牙设备更新过程。
     *
     * @param keyhash  用于蓝牙设备更新的密钥哈希值。
     * @param listener 监听器，用于在更新过程中接收和处理进度信息。
     * @return 始终返回null。
     */
    @Override
    public String startBleDeviceUpdate(String keyhash, ZYUpdateProgressListener listener) {
        // Delegates straight to the updater with no link or permission checks here, and returns
        // null whether or not the update can start.
        deviceUpdater.startUpdate(keyhash, listener);
        return null;
    }

    /**
     * 通过BLE（蓝牙低功耗）启动OTA（空中升级）更新流程。
     * <p>
     * 此方法验证用户权限、检查BLE支持情况，并启动固件升级。
     *
     * @param keyhash   设备的密钥哈希，用于身份验证。
     * @param binBuffer 包含固件二进制数据的字节数组。
     * @return 如果成功则返回null，否则返回错误描述。
     */
    @Override
    public String startBleOTAWithFile(String keyhash, byte[] binBuffer) {
        // The order is permission, then OTA support, then caching the keyhash pair so upgrade
        // callbacks can resolve the device, then starting the upgrade with the given bytes.
        String checkMsg = checkUserAuthority(keyhash, shouldCheckAuthority, false);
        if (checkMsg != null) {
            BleLog.warn(logTag, "can't start ota :" + checkMsg);
            return "失败 " + checkMsg;
        }
        if (!bleManager.isUpgradeSupported()) {
            BleLog.warn(logTag, "can't supported ota");
            return "不支持蓝牙OTA";
        }
        String keyhash5 = getKeyhash5FromKeyhash(keyhash);
        deviceManager.cacheKeyhashPair(keyhash5, keyhash);
        bleManager.startUpgrade(binBuffer);
        return null;
    }

    /**
     * 开始扫描蓝牙设备。
     */
    @Override
    public void startScanBleDevice() {
        // The flag is set before scanning starts; disconnectStaleDevices both starts the scan and
        // drops stale system links.
        scanning = true;
        disconnectStaleDevices();
    }


    public void stopBleDeviceUpdate() {
        // The proxy is released before the updater stops, so both the file OTA and the
        // keyhash-driven update are halted.
        releaseBleManager();
        deviceUpdater.stopUpdate();
    }

    /**
     * 停止蓝牙OTA（空中升级）过程。
     * 该方法用于在OTA更新过程中主动停止蓝牙设备的更新操作。
     */
    @Override
    public void stopBleOTA() {
        stopBleDeviceUpdate();
    }


    /**
     * 停止扫描蓝牙设备。
     */
    @Override
    public void stopScanBleDevice() {
        // Clears the flag and stops the scanner; connectIfScanned also calls this once it finds
        // the target.
        scanning = false;
        scanManager.stopScan();
    }


    /**
     * 上传带时间的设备属性。
     *
     * @param keyhash    设备的keyhash，用于识别设备。
     * @param attrList   用于更新设备状态的属性列表。
     * @param zyListener 用于处理更新设备状态后的回调监听器。
     */
    @Override
    public void uploadDevAttrsWithTime(String keyhash, List<DeviceAttr> attrList, ZYListener zyListener) {
        // Passed straight to the SDK; the listener gets its result.
        sdk.uploadDevAttrsWithTime(keyhash, attrList, zyListener);
    }


    public boolean isMainThread() {
        // Compares the main looper's thread id with the current thread's id; the name check covers
        // only platform levels below 3.
        if (Build.VERSION.SDK_INT >= 3) {
            return Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId();
        } else {
            return "main".equals(Thread.currentThread().getName());
        }
    }

    /**
     * 线程安全地获取当前请求ID计数器的值。
     *
     * @return 当前请求ID计数器的整数值。
     */
    public synchronized int getReqIdCounter() {
        // This is the last counter value handed out, which nextReqId resets to minReqId after
        // reaching maxReqId.
        return reqIdCounter.get();
    }

    public int getScanCount() {
        return scanManager.getScanCount();
    }


    // 处理扫描结果，扫描到目标设备时发起连接
    public static boolean handleScanResults(BleUtil bleUtil, List<ExtendedBluetoothDevice> devices) {
        return bleUtil.connectIfScanned(devices);
    }

    // 提供获取和设置 connectPassword 的接口
    public String getConnectPassword() {
        return connectPassword;
    }

    public void setConnectPassword(String connectPassword) {
        this.connectPassword = connectPassword;
    }

    // 获取 Application Context 的接口
    public Context getAppContext() {
        return application.getApplicationContext();
    }


    /**
     * With no target it returns false at once. Otherwise the first device whose keyhash5 or
     * address equals the target stops the scan, is connected with connectPassword and ends the
     * loop with true; the address form matters for devices stored by MAC in connectDevice.
     */
    private boolean connectIfScanned(List<ExtendedBluetoothDevice> devices) {
        if (targetKeyhash5 != null) {

            for (ExtendedBluetoothDevice device : devices) {
                if (targetKeyhash5.equals(device.getKeyhash5()) ||
                        targetKeyhash5.equals(device.getAddress())) {

                    if (!scanning) stopScanBleDevice();
                    String targetDevice = "test:: 扫描到连接的设备：" + device;
                    if (targetKeyhash5 != null &&
                            (targetKeyhash5.equals(device.getKeyhash5()) ||
                                    targetKeyhash5.equals(device.getAddress()))) {
                        deviceManager.getPasswordForKey(device.getKeyhash5());

                        device.hadBlePairPassword();
                        stopScanBleDevice();
                        connectDevice(device, connectPassword);
                    }
                    return true;
                }

            }
        }
        return false;

    }

    /**
     * Request ids cycle from 1 up to 0xdc, that is 220, so they fit one byte.
     */
    private final short maxReqId = 0xdc;
    private final short minReqId = 0x01;
    /**
     * Starts at 0, so the first allocated id is 1.
     */
    private AtomicInteger reqIdCounter = new AtomicInteger(0);


    /**
     * Runs the connection and permission check first, then, when permission checks are on, the
     * SDK's own check for BLE device APIs; the first error text wins and null means the request
     * may be sent.
     */
    public String checkSendPrecondition(String keyhash, boolean shouldCheckAuthority, boolean checkDeviceUpdate) {
        String errMsg = checkUserAuthority(keyhash, shouldCheckAuthority, checkDeviceUpdate);
        if (errMsg != null) {
            return errMsg;
        }
        if (!shouldCheckAuthority) {
            return null;
        }
        if (sdk == null) {
            return "need init ZYSDK";
        }
        String errDescription = sdk.checkAuthorityValidForBleDevApi(keyhash);
        if (errDescription != null) {
            return errDescription;
        }
        return null;
    }

    @Override
    public void connectToBleDevice(String keyhash, String password) {
        if (null == keyhash) {
            BleLog.warn(logTag, "keyhash为空，无法连接");
            return;
        }
        targetKeyhash5 = getKeyhash5FromKeyhash(keyhash);
        this.connectPassword = password;
        deviceManager.setPassword(password);
        deviceManager.setSdkConnected(true);
        sdk.getKeyhashFromList(keyhash);
        // A fresh scan is started when none is running and the last one began more than 120000 ms
        // ago; e.g. a scan 90 s old is reused and its results are searched instead.
        if (!isScanning() && (System.currentTimeMillis() - scanManager.getLastScanTime()) > 2 * 60 * 1000) {
            deviceManager.startScanTimeout();
            disconnectStaleDevices();
        } else if (targetKeyhash5 != null) {
            // Looks the target up in the latest scan results; a hit connects at once, a miss
            // rescans and waits for connectIfScanned.
            ExtendedBluetoothDevice extendedBluetoothDevice = scanManager.findDeviceByKeyhash5(targetKeyhash5);

            if (extendedBluetoothDevice != null) {
                String keyhash1 = null;
                // Prefers the full keyhash carried by the scanned device, otherwise asks the SDK
                // list; only a non-null result is cached against the short id.
                if (extendedBluetoothDevice.hadKeyhash() && extendedBluetoothDevice.getKeyhash() != null) {
                    keyhash1 = extendedBluetoothDevice.getKeyhash();
                } else {
                    keyhash1 = sdk.getKeyhashFromList(targetKeyhash5);
                }
                if (keyhash1 != null) {
                    deviceManager.cacheKeyhashPair(targetKeyhash5, keyhash1);
                }
                checkPairPassword(extendedBluetoothDevice);


                deviceManager.connectDeviceSafely(extendedBluetoothDevice, true, connectPassword);
            } else {
                // The timeout starts before the rescan so a target that never appears ends the
                // attempt.
                deviceManager.startScanTimeout();
                disconnectStaleDevices();
            }
        }
    }


    /**
     * Keys are the wire id cast to byte, so ids of 128 and above are stored as negative keys (200
     * becomes -56); values are the caller's ids that takeReqResult returns.
     */
    private SparseArray reqIdMap = new SparseArray(1); // 存储请求ID对应的用户请求ID
    /**
     * Second table used when the main one is full or already holds the new id.
     */
    private SparseArray reqIdMapBackup = new SparseArray(1);
    /**
     * Frames waiting for room when 200 or more requests are outstanding; takeReqResult drains it
     * through dispatchPendingTask.
     */
    private LinkedList<BleFrame> pendingTasks = new LinkedList<>(); // 存储“待发送的请求”（满流时缓存）


    /**
     * 线程安全地分配请求ID
     */
    public synchronized byte allocateReqId(int ri) {
        // Public synchronized entry to the same allocation the send methods use.
        return nextReqId(ri);
    }

    private synchronized byte nextReqId(int reqIdUser) {
        // The counter advances on every call, and its low 8 bits become the wire id.
        int newCounter = reqIdCounter.incrementAndGet();
        short nextReqId = (short) newCounter;
        // The main table is treated as full at 219 entries, the number of ids between minReqId and
        // maxReqId, and new mappings then go to the backup table.
        boolean low_level = reqIdMap.size() == (maxReqId - minReqId);
        SparseArray reqIdMapToUse = low_level ? reqIdMapBackup : reqIdMap;
        // When this id is still outstanding in the main table, the backup table takes it if free;
        // if both hold it, the call recurses to take the next counter value.
        if (reqIdMap.indexOfKey((byte) nextReqId) >= 0) {
            BleLog.warn(logTag, "had this reqId:" + reqIdUser + ":" + reqIdMapToUse.get(reqIdUser));
            if (reqIdMapBackup.indexOfKey((byte) nextReqId) >= 0) {
                nextReqId = (short) nextReqId(reqIdUser);
            } else {
                // 使用备用映射存储新的键值对
                reqIdMapToUse = reqIdMapBackup;
            }
        }


        // After handing out id 220 or more, the counter drops to 1, so the following call returns
        // 2.
        if (nextReqId >= maxReqId) {
            reqIdCounter.set(minReqId);
        }
        try {
            // Both branches store the same mapping; SparseArray.append falls back to put when the
            // key is not above the largest existing key.
            if (nextReqId > reqIdMapToUse.size()) {
                reqIdMapToUse.append((byte) nextReqId, reqIdUser);
            } else {
                reqIdMapToUse.put((byte) (nextReqId & 0xff), reqIdUser); // 存入ID 和用户结果值
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        reqIdCounter.get();
        reqIdMap.size();
        reqIdMapBackup.size();
        reqIdMap.size();
        // Only the low byte goes on the wire, matching the byte keys used in the tables.
        return (byte) nextReqId; // 返回当前reqId
    }

    /**
     * The pending queue is drained before this response's entry is removed, so the slot it frees
     * is counted on the next drain rather than this one.
     */
    public synchronized int takeReqResult(byte reqIdResponse, int defValue) {
        int originalReqId = 0;
        dispatchPendingTask(null);
        // The response byte widens to the same int key used when storing, so 0xC8 finds the entry
        // stored as -56; the main table is searched first, then the backup.
        if (reqIdMap.indexOfKey(reqIdResponse) >= 0) {
            // Returns the caller's id stored for this wire id, or defValue when absent, and the
            // entry is then removed so the id can be reused.
            originalReqId = (int) reqIdMap.get(reqIdResponse, defValue);
            int current = reqIdCounter.get();
            String txtMode = "1\u20e3\ufe0f" + "原current=" + current + " test had req_response:" + (reqIdResponse & 0xFF) + "(0x" + Integer.toHexString(reqIdResponse & 0xFF) + ")/(def=" + ((defValue & 0xff)) + ")=" + originalReqId + ",size=" + reqIdMap.size() + ",all:" + reqIdMap + " max=" + maxReqId + " ,min=" + minReqId;
            reqIdMap.remove(reqIdResponse);
        } else {
            // Falls back to the backup table; when neither table has the id, defValue is returned
            // and nothing is removed.
            originalReqId = (int) reqIdMapBackup.get(reqIdResponse, defValue);
            int current = reqIdCounter.get();
            String txtMode = " " + "\uD83C\uDD9A2\u20e3\ufe0f" + "序列2 current=" + current + " test had req_response:" + (reqIdResponse & 0xFF) + "(0x" + Integer.toHexString(reqIdResponse & 0xFF) + ")/(def=" + ((defValue & 0xff)) + ")=" + originalReqId + ",size=" + reqIdMap.size() + ",all2:" + reqIdMapBackup + " max=" + maxReqId + " ,min=" + minReqId;
            reqIdMapBackup.remove(reqIdResponse);
        }
        return originalReqId;
    }

    // 核心调度：满流缓存请求，空位移交发送
    private void dispatchPendingTask(BleFrame nextMsg) {
        int maxC = 200; // 200满流判定
        int currentRequestCount = reqIdMap.size();

        // 场景1：满流且有新请求 → 缓存
        if (nextMsg != null && currentRequestCount >= maxC) {
            // The frame keeps its caller's id and gets a wire id only when later sent.
            pendingTasks.add(nextMsg);
            return;
        }

        // 场景2：空位出现 → 移交等待中的请求发送
        if (nextMsg == null && pendingTasks.size() > 0) {
            // Room is computed once before the loop; e.g. 197 outstanding and 5 queued sends 3 and
            // leaves 2 queued.
            int hadEmpty = maxC - reqIdMap.size(); // 计算空位数
            for (int i = 0; i < hadEmpty; i++) {
                BleFrame waitingMsg = pendingTasks.poll();
                if (waitingMsg == null) break;
                // Each released frame gets a fresh wire id recorded against its stored caller's id
                // before sending.
                waitingMsg.setReqId(nextReqId(waitingMsg.getRequestUserId()));
                waitingMsg.send();
            }
            return;
        }

        // 场景3：未满流但有新请求 → 直接发送
        if (nextMsg != null) {
            // Sent at once with a newly allocated id.
            nextMsg.setReqId(nextReqId(nextMsg.getRequestUserId()));
            nextMsg.send();
        }
    }

    public ExtendedBluetoothDevice getDeviceByMac(String mac) {
        // Searches the scanner's results by MAC address.
        return scanManager.findDeviceByAddress(mac);
    }

    private void onDevPwdFetched(final String keyhash, final ZYListener.getStringInfo listener, String info, int code, String errDescp) {
        // Only a 200 reply with a value is cached as the device's default password; failures are
        // logged with the value masked.
        if (code != 200 || info == null) {
            BleLog.warn(logTag, code + ",k=" + (info == null ? null : "***") + ", getDevCheckAeskeyValue err:" + errDescp);
        } else {
            deviceManager.saveDefaultPassword(keyhash, info);
        }
        // The listener always gets the raw reply, whether or not it was cached.
        if (listener != null) {
            listener.callBackString(info, code, errDescp);
        }
    }

    private static void onAttrPwdFetched(final ZYListener.getStringInfo listener, DeviceInfoEntity deviceInfoEntity, int i, String s) {
        String blePwd = null;
        // The password attribute is read only from a 200 reply with an entity; otherwise null is
        // passed on with the reply's code and message.
        if (i == 200 && deviceInfoEntity != null) {
            blePwd = deviceInfoEntity.getOneAttrValue("blepwd@zot");
        }
        if (listener != null) listener.callBackString(blePwd, i, s);
    }

    private void onSessionKeyFetched(final String keyhash, final ZYListener.getEncryptSessionKey listener, String info, String encrypkInfo, int code, String errDescription) {
        // A failure is a non-200 code or a missing or empty key or encrypted part. A cached
        // password is then answered with code 200, message "cache" and no encrypted part; with no
        // cache, the API is asked and its key is passed on with the original failure code.
        if (code != 200 || info == null || info.length() == 0 || encrypkInfo == null) {
            BleLog.warn(logTag, "..getEncryptSessionKey.fail:" + code + ",info=" + (info == null ? null : "***") + ",desc=" + errDescription);

            String cacheKey = deviceManager.getPasswordOrDefault(keyhash);
            if (cacheKey != null && listener != null) {
                listener.callBack(cacheKey, null, 200, "cache");
            } else if (listener != null) {
                getDevBlePairPwdFromAPI(false, keyhash, (defKey, code2, errDescription2) -> {
                    BleLog.warn(logTag, "..getEncryptSessionKey.fail after cacheKey.code2=" + code2 + ",defKey=" + (defKey == null ? null : "***") + ",desc2=" + errDescription2);
                    listener.callBack(defKey, null, code, errDescription);
                });

            }
        } else {
            if (listener != null) listener.callBack(info, encrypkInfo, code, errDescription);
        }
        // Whatever happened above, an empty cache triggers a background fetch so the next failure
        // can be answered from cache; onDevPwdFetched does the caching.
        if (deviceManager.getPasswordOrDefault(keyhash) == null) {
            getDevBlePairPwdFromAPI(false, keyhash, this::noopCallback);
        }
    }


    /**
     * Does nothing; the fetch it serves is made only for the caching inside onDevPwdFetched.
     */
    private void noopCallback(String s, int i, String s1) {

    }

    /**
     * Devices without keyhash5 are targeted by MAC address; otherwise the MAC is saved under
     * keyhash5 and the full keyhash, from the device or the SDK list, is cached against it.
     */
    private void connectDevice(ExtendedBluetoothDevice extendedBluetoothDevice, String pwd) {
        connectPassword = pwd;
        if (extendedBluetoothDevice != null) {
            targetKeyhash5 = extendedBluetoothDevice.getKeyhash5();
            if (targetKeyhash5 == null) {
                targetKeyhash5 = extendedBluetoothDevice.getAddress();
            } else {
                deviceManager.saveMac(extendedBluetoothDevice.getKeyhash5(), extendedBluetoothDevice.getDevice());
                String keyhash = null;
                if (extendedBluetoothDevice.hadKeyhash() && extendedBluetoothDevice.getKeyhash() != null) {
                    keyhash = extendedBluetoothDevice.getKeyhash();
                } else {
                    keyhash = sdk.getKeyhashFromList(targetKeyhash5);
                }
                if (keyhash != null) {
                    deviceManager.cacheKeyhashPair(targetKeyhash5, keyhash);
                }
            }
            // Password, connected flag and device are handed to deviceManager before
            // connectDeviceSafely so the connection starts with them in place.
            deviceManager.setPassword(connectPassword);
            deviceManager.setSdkConnected(true);
            deviceManager.setDevice(extendedBluetoothDevice);
            checkPairPassword(extendedBluetoothDevice);

            deviceManager.connectDeviceSafely(extendedBluetoothDevice, true, pwd);
        }
    }

    /**
     * Only logs whether a device without a pairing password is already bonded; it never changes
     * the connect path.
     */
    private void checkPairPassword(ExtendedBluetoothDevice extendedBluetoothDevice) {
        if (extendedBluetoothDevice != null && !extendedBluetoothDevice.hadBlePairPassword()) {
            BleLog.warn(logTag, "无密码设备,是否配对:" + ClsUtils.checkDevHadBond(extendedBluetoothDevice.getAddress()));
        }
    }

    /**
     * The connection and target checks always run, even when permission checks are off; then come
     * a null keyhash, a missing SDK, and a keyhash absent from the SDK's list, each with its own
     * message.
     */
    private String checkUserAuthority(String keyhash, boolean shouldCheckAuthority, boolean checkDeviceUpdate) {
        BleLog.warn(logTag, "checkUserBindDevice:" + keyhash + " ,k5=" + getKeyhash5FromKeyhash(keyhash));

        String errMsg = checkDeviceConnected(keyhash, checkDeviceUpdate);
        if (errMsg != null) {
            return errMsg;
        }

        if (!shouldCheckAuthority) {
            return null;
        }

        if (keyhash == null) {
            return "keyhash为空";
        }

        if (sdk == null) {
            return "请先初始化ZYSDK";
        }

        String keyhashFromList = sdk.getKeyhashFromList(keyhash);
        if (keyhashFromList == null) {
            return keyhash + "，无权限";
        }

        return null;
    }

    /**
     * The target check applies only when the keyhash resolves to a keyhash5; a mismatch names the
     * keyhash the caller must connect first.
     */
    private String checkDeviceConnected(String keyhash, boolean checkDeviceUpdate) {
        if (!checkBleReady()) {
            return "请先连接蓝牙设备";
        }

        String keyhash5FromKeyhash = getKeyhash5FromKeyhash(keyhash);
        if (keyhash5FromKeyhash != null && !keyhash5FromKeyhash.equals(targetKeyhash5)) {
            return "请先连接指定蓝牙设备：" + keyhash;
        }

        // When asked, sending is refused while the updater reports that this device's cached
        // keyhash needs updating first.
        if (checkDeviceUpdate) {
            if (!deviceUpdater.canStartUpdate(deviceManager.getKeyhash(keyhash))) {
                return "请先升级设备";
            }
        }

        return null;
    }

    public String sendBleToSendSessionKey(int random, byte[] key, boolean isUseDefKey, String defKey, String timestamp) {
        // Permission checks are off here while the link, target and update checks still run, and
        // the request is recorded with caller id 0.
        String errDescription = checkSendPrecondition(targetKeyhash5, false, true);
        if (errDescription != null) {
            BleLog.warn(logTag, "can't send request :" + errDescription);
            return errDescription;
        }
        byte reqId = nextReqId(0);
        new SendSessionKeyMessage(reqId, random, key, isUseDefKey, defKey, timestamp, deviceManager.getBleCallback()).send();
        return null;
    }
}
