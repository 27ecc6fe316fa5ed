/*
 * Runs device firmware and profile updates one task at a time, driving each task from a chain of
 * asynchronous replies. startUpdate queues a FotaTask, and dispatchNextTask starts it only when no
 * task is current. A started task first asks the cloud SDK whether the device is online. An online
 * device is told to update itself and its progress is polled. Otherwise the task reads the bin
 * version and profile over BLE, uploads both to the Fota service, writes a newer profile back over
 * BLE, then downloads and flashes the bin by BLE OTA. BLE replies come through the
 * InternalMsgListener callbacks, which pass them to currentTask by request id. Progress
 * checkpoints, upgradeInProgress and a per-keyhash version record in SharedPreferences are shared
 * by all these steps.
 */
package app.ble.connect;

import app.ble.util.BleLog;
import app.ble.util.TransferListener;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;

import com.alnolor.sdk.ZYFotaAPI;
import com.alnolor.sdk.dao.ZYBleDevUpdateListener;
import com.alnolor.sdk.dao.ZYListener;
import com.alnolor.sdk.dao.ZYUpdateProgressListener;
import com.alnolor.sdk.entity.DeviceInfoEntity;
import com.norterix.ble.BleUtil;
import com.norterix.ble.base.ExtendedBluetoothDevice;
import com.norterix.ble.dao.BleConnectedStateListener;
import com.norterix.ble.dao.ZYBleMsgListener;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.zip.CRC32;

/**
 * 设备Fota升级任务的排队与执行：通过蓝牙读取设备的版本与配置信息，经Fota服务校验、下载后对设备进行升级
 */
public class FotaUpdateManager implements InternalMsgListener {
    /**
     * Request ids attached to the BLE queries; the reply and error callbacks below act only when a
     * reply carries one of these ids and a task is current.
     */
    public static final int REQ_BIN_VERSION = 62964;
    public static final int REQ_PROFILE_INFO = 62966;
    public static final int REQ_SET_PROFILE = 62967;
    private String tag = FotaUpdateManager.class.getSimpleName();
    /**
     * In-memory cache of each keyhash's update state. canStartUpdate fills it lazily from prefs,
     * and saveVersionRecord refreshes it after every save.
     */
    private Map<String, DeviceFotaState> deviceStates = new HashMap<>(); //是否需要升级
    /**
     * Base watchdog budget, 6000 ms, copied into each new task's delayMs. startBinCheck doubles it
     * and callUploadDevBinVersion triples it for shorter BLE steps.
     */
    private int retryDelayMs = 6000;
    /**
     * 600000 ms (ten minutes), used as delayMs for steps that download or flash a whole bin.
     */
    private int fotaDurationMs = 1000 * 60 * 10;
    /**
     * 120000 ms, used as delayMs once a device that is online through the cloud has been told to
     * start updating.
     */
    private int taskTimeoutMs = 1000 * 60 * 2;
    private BleConnectManager fotaConnector;
    /**
     * Set while a task's background wait or a BLE OTA transfer is running. While it is true,
     * canStartUpdate refuses a new update.
     */
    private boolean upgradeInProgress = false;
    /**
     * FIFO of tasks not yet started. dispatchNextTask polls the head only when currentTask is
     * null.
     */
    private final Queue<FotaTask> taskQueue = new LinkedList<>();
    private BleUtil bleUtil;
    private Context context;
    private Handler mainHandler;
    private SharedPreferences prefs;
    /**
     * Started tasks keyed by keyhash. setStartTime adds a task and stopTask removes it; the map is
     * cleared whenever the queue is found empty.
     */
    private Map<String, FotaTask> pendingTasks = new HashMap<>();
    public BleConnectedStateListener bleStateListener = new FotaStateListener(this);
    /**
     * Receives BLE OTA transfer callbacks for the current task and turns the transfer percentage
     * into task progress and task completion.
     */
    public TransferListener otaStatusListener = new TransferListener() {

        // lastAddress and keyhash cache the keyhash found for the last connected address, so it is
        // looked up again only when the address changes.
        private String lastAddress;
        private String keyhash;

        //按Mac地址查找设备的keyhash，找不到设备时用当前连接的设备
        private String resolveKeyhash(String currentAddress) {
            if (currentAddress == null) {
                return currentAddress;
            }
            ExtendedBluetoothDevice dev = bleUtil.getDeviceByMac(currentAddress);
            if (dev == null) {
                dev = bleUtil.getCurrentConnectedDevice();
                if (dev == null) {
                    return null;
                }
            }
            String keyhash5 = dev.getKeyhash5();
            return fotaConnector.getKeyhash(keyhash5);
        }

        public void setKeyhash(String keyhash) {
            this.keyhash = keyhash;
        }

        @Override
        public void onTransferStarted(String stringKey, int percentage) {
            String currentAddress = null;
            // Any failure along the call chain, such as no connected device, leaves currentAddress
            // null instead of aborting the callback.
            try {
                currentAddress = bleUtil.getCurrentConnectedDevice().getDevice().getAddress();
            } catch (Exception e) {
            }
            // A progress event with no current task only clears the flag and tries to start the
            // next queued task.
            if (currentTask == null) {
                upgradeInProgress = false;
                dispatchNextTask();
                return;
            }
            // While lastCode is inside the profile-write window, the BLE transfer is the profile
            // write. The percentage is scaled into that window: with the window 21..23, 50% gives
            // 21 + 0.5 * 2 = 22.
            if (currentTask.lastCode >= uploadProgressStart && currentTask.lastCode <= uploadProgressEnd) {
                int currentPercentage = 0;
                if (percentage == 100) {
                    currentPercentage = uploadProgressEnd;
                } else {
                    currentPercentage = (int) (uploadProgressStart + (percentage / 100f) * (uploadProgressEnd - uploadProgressStart));
                }
                currentTask.reportProgress(currentPercentage, "正在更新设备配置信息……");
            } else {
                // Otherwise it is a firmware transfer, scaled over downloadProgressBase..100. With
                // base 31 and 50%, the offset is 34.5 and progress is 65. If the offset does not
                // exceed what was already reported (lastCode - base), lastCode is repeated so the
                // progress never moves backwards.
                float offset = (100 - downloadProgressBase) * (percentage / 100f);
                int progress = downloadProgressBase + (int) offset;
                if ((offset - (currentTask.lastCode - downloadProgressBase)) <= 0) {
                    progress = currentTask.lastCode;
                }
                currentTask.reportProgress(percentage == 100 ? 100 : progress, "正在更新设备……");
            }
            // Refreshes the cached keyhash when none is cached yet, or when a different device
            // address is now connected.
            if (keyhash == null || currentAddress != null && !currentAddress.equals(lastAddress)) {
                lastAddress = currentAddress;
                keyhash = resolveKeyhash(currentAddress);
            }
            upgradeInProgress = true;
            // A transfer that reaches 100% finishes the task with code 200. Calling endUpdate
            // clears currentTask through stopTask.
            if (percentage == 100) {
                upgradeInProgress = false;
                if (null != currentTask) {
                    currentTask.reportProgress(100, "over");
                    currentTask.endUpdate(200, "over");
                }
            }
        }

        @Override
        public void onTransferFinished(String stringKey, int errorCode) {
            // Any finish callback that still finds a current task is treated as a failure. The
            // task ends with its last progress value as the result code.
            String currentAddress = null;
            try {
                currentAddress = bleUtil.getCurrentConnectedDevice().getDevice().getAddress();
            } catch (Exception e) {
            }
            try {
                // With no current task the callback only clears the flag and moves the queue on.
                if (currentTask == null) {
                    upgradeInProgress = false;
                    dispatchNextTask();
                    return;
                }
            } catch (Exception e) {
            }
            int progress = currentTask.lastCode;
            currentTask.endUpdate(progress, "更新设备时异常");
            upgradeInProgress = false;
            // endUpdate normally clears currentTask through stopTask, so this check guards the
            // second stop call. It still fires when endUpdate returned early because the task was
            // already stopped.
            if (null != currentTask) {
                currentTask.stopTask();
            }
        }

    };
    private DeviceConfig pendingProfile;
    private FotaTask currentTask;
    private ZYFotaAPI fotaApi;

    /**
     * Progress checkpoints, in percent, shown to the listener. Each SDK callback also compares
     * lastCode with its step's checkpoint, so it can ignore a late retCode of -1 once the task has
     * moved past that step.
     */
    private final int stepCheckVersionStart = 5; //开始版本校验
    private final int stepReadBinVersion = 10; //已查询到Bin版本信息
    private final int stepReadProfile = 15; //读取Profile配置信息
    private final int stepUploadProfileVersion = 17;
    private final int stepUploadBinVersion = 18;
    private final int stepDownloadProfile = 20; //下载设备Profile新版本
    /**
     * Not final because callUploadDevBinVersion moves this window. The default is 21..23; it
     * becomes downloadProgressBase+1..100 when the profile write is the last step.
     */
    private int uploadProgressStart = stepDownloadProfile + 1; //通过蓝牙更新Profile的进度起点
    private int uploadProgressEnd = uploadProgressStart + 2; //更新设备的Profile配置信息
    /**
     * Evaluates to 25, because uploadProgressEnd starts at 23. The bin download reports from 25 to
     * 30.
     */
    private final int stepDownloadBin = uploadProgressEnd + 2; //下载设备Bin
    private final int stepFetchProfile = 30;
    /**
     * Firmware flashing starts at 31. enterDownloadPhase lowers it to 30 on this shared field, so
     * the lower base stays in place for later tasks.
     */
    private int downloadProgressBase = stepFetchProfile + 1;
    private final int progressMax = 100;
    /**
     * Set by startUpdate and cleared by stopUpdate. The steps that change a device check it
     * together with the task's shouldUpdate.
     */
    private boolean updating;
    /**
     * Absolute path of the external cache directory, where downloaded bins are stored. It stays
     * null when the system reports no external cache.
     */
    private String cacheDir;



    /**
     * Connects the manager to the BLE layer before it returns. OTA transfer events go to
     * otaStatusListener, connection changes go to bleStateListener, and BLE replies come back
     * through this object's InternalMsgListener methods.
     */
    public FotaUpdateManager(BleUtil bleUtil, Context context, Handler mainHandler, SharedPreferences prefs, BleConnectManager fotaConnector) {
        fotaApi = ZYFotaAPI.getInstance(context);
        this.bleUtil = bleUtil;
        this.context = context;
        this.mainHandler = mainHandler;
        this.fotaConnector = fotaConnector;
        bleUtil.setOtaStatusCallback(otaStatusListener);
        fotaConnector.addConnectedStateListener(bleStateListener);
        bleUtil.addBleMsgListener(this);
        this.prefs = prefs;
        if (cacheDir == null) {
            File cacheDirFile = context.getExternalCacheDir();
            if (cacheDirFile != null) {
                cacheDir = cacheDirFile.getAbsolutePath();
            }
        }

    }

    /**
     * Allows real updates again and queues a task that is allowed to update. The task starts at
     * once if no other task is current.
     */
    public void startUpdate(String keyhash, ZYUpdateProgressListener progressListener) {
        updating = true;
        enqueueTask(keyhash, true, progressListener);
    }

    /**
     * Clearing updating stops any later step from changing the device. stopTask ends the current
     * task with code 0 through endUpdate.
     */
    public void stopUpdate() {
        updating = false;
        if (null != currentTask) {
            currentTask.stopTask();
        }
    }

    /**
     * These static accessors take the manager as an argument and expose its internal state and its
     * queue entry point to code outside this class.
     */
    public static boolean isUpgradeInProgress(FotaUpdateManager m) {
        return m.upgradeInProgress;
    }

    public static FotaTask getCurrentTask(FotaUpdateManager m) {
        return m.currentTask;
    }

    public static String getTag(FotaUpdateManager m) {
        return m.tag;
    }

    public static Handler getMainHandler(FotaUpdateManager m) {
        return m.mainHandler;
    }

    public static Map<String, DeviceFotaState> getDeviceStates(FotaUpdateManager m) {
        return m.deviceStates;
    }

    public static DeviceFotaState loadDeviceState(FotaUpdateManager m, String keyhash) {
        return m.loadDeviceState(keyhash);
    }

    public static BleConnectManager getFotaConnector(FotaUpdateManager m) {
        return m.fotaConnector;
    }

    public static Map<String, FotaTask> getPendingTasks(FotaUpdateManager m) {
        return m.pendingTasks;
    }

    public static void enqueueTask(FotaUpdateManager m, String keyhash, boolean shouldUpdate, ZYUpdateProgressListener progressListener) {
        m.enqueueTask(keyhash, shouldUpdate, progressListener);
    }

    /**
     * needUpdate is true only when the record says the bin is not newest ("0") and the update is
     * forced ("1"). A missing record yields timestamp 0 and needUpdate false.
     */
    private DeviceFotaState loadDeviceState(String keyhash) {
        String[] versionRecord = loadVersionRecord(keyhash);
        long timestamp = parseLong(versionRecord[0]);
        boolean needUpdate = "0".equals(versionRecord[2]) && "1".equals(versionRecord[3]);
        DeviceFotaState state = new DeviceFotaState();
        state.timestamp = timestamp;
        state.needUpdate = needUpdate;
        return state;
    }

    /**
     * Returns true when there is no keyhash, or when the connected device is online through the
     * cloud or cannot take BLE OTA. Otherwise it refuses while a forced update is pending for the
     * keyhash or while another upgrade is running. The early check looks at whichever device is
     * connected, not at the one named by keyhash.
     */
    public boolean canStartUpdate(String keyhash) {
        if (null == keyhash) {
            return true;
        }
        ExtendedBluetoothDevice currentDev = bleUtil.getCurrentConnectedDevice();
        if (currentDev != null) {
            if (currentDev.isIotOnline() || !currentDev.isSupportedBleOTA()) {
                return true;
            }
        }
        DeviceFotaState state = null;
        // The first lookup loads the state from prefs and caches it; later lookups read only the
        // cache.
        if (deviceStates.containsKey(keyhash)) {
            state = deviceStates.get(keyhash);
        } else {
            state = loadDeviceState(keyhash);
            if (state != null) {
                deviceStates.put(keyhash, state);
            }
        }
        if (state == null) {
            return true;
        }
        if (state.needUpdate) {
            return false;
        }
        if (upgradeInProgress) {
            BleLog.warn(tag, "有设备正在升级（请先停止）");
            return false;
        }
        return true;
    }

    /**
     * Acts both as the queue pump and as the watchdog, and is called again after every task ends,
     * after each background wait and on each progress poll.
     */
    private void dispatchNextTask() {
        FotaTask newTask;
        String dbgInfo = upgradeInProgress + "=isBleOTA queue.size=" + taskQueue.size() + "::" + taskQueue + "";
        try {
            long now = System.currentTimeMillis();
            // The current task has run longer than its delayMs. For example, with delayMs 6000 and
            // a start 7000 ms ago, the task is ended with code 2. The resulting stopTask calls
            // this method again, which then starts the next task.
            if (null != this.currentTask && now - this.currentTask.startTime > this.currentTask.delayMs) {
                BleLog.warn(tag, "fota task timeout:" + upgradeInProgress + ",timeout=" + this.currentTask.delayMs);
                currentTask.endUpdate(2, "超时，中止升级");
                return;
            }
            // A current task that is still within its time budget blocks the queue.
            if (null != this.currentTask) {
                BleLog.warn(tag, upgradeInProgress + " is otaing:" + this.currentTask);
                return;
            }
            newTask = taskQueue.poll();
            if (null == newTask) {
                pendingTasks.clear();
                return;
            }
            // A task without a keyhash is ended before it is made current. stopTask then
            // dispatches the task after it.
            if (newTask.getKeyhash() == null) {
                newTask.stopTask();
                return;
            }
            // setStartTime must come before execute. execute runs onPreExecute on this thread
            // before returning, and that code checks that the task is currentTask.
            newTask.setStartTime(now);
            newTask.execute("");
            newTask.reportProgress(0, "开始");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void enqueueTask(String keyhash, boolean shouldUpdate, ZYUpdateProgressListener progressListener) {
        FotaTask task = new FotaTask(keyhash, shouldUpdate, progressListener);
        taskQueue.add(task);
        dispatchNextTask();
    }

    /**
     * Returns 0 when no CRC is stored for the path. flashFirmware then rejects only a file whose
     * CRC is itself zero.
     */
    private long loadCrc(String binFileAbsolutePath) {
        return prefs.getLong(binFileAbsolutePath, 0);
    }

    /**
     * The record is one prefs string of five newline-separated fields: timestamp, keyhash,
     * isBinNewest, isBinForceUpdate, isProfileNewest. A stored value with fewer fields is replaced
     * by defaults. The trailing newline that saveVersionRecord writes is dropped by split, so a
     * saved record still has five fields.
     */
    private String[] loadVersionRecord(String keyhash) {
        String fotaVersionInfo = prefs.getString(keyhash, "0\n \n1\n0\n1");
        String[] versionInfoArr = fotaVersionInfo.split("\n");
        if (versionInfoArr.length >= 5) {
            return versionInfoArr;
        }
        String[] resultInfo = new String[5];
        resultInfo[0] = "0";
        resultInfo[1] = keyhash;
        resultInfo[2] = "1";
        resultInfo[3] = "0";
        resultInfo[4] = "1";
        return resultInfo;

    }

    /**
     * Null or non-numeric text parses as 0. Callers therefore treat a damaged field as "no
     * timestamp" or as version 0.
     */
    private long parseLong(String str) {
        try {
            return Long.parseLong(str);
        } catch (Exception e) {
            return 0;
        }
    }

    private int parseInt(String str) {
        try {
            return Integer.parseInt(str);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A null argument keeps the stored field. callGetDevUpdateProgress, for example, passes a null
     * time, so the previous timestamp survives. After saving, the in-memory state is refreshed
     * with the same needUpdate rule that loadDeviceState uses.
     */
    private void saveVersionRecord(String keyhash, String lastUpdateTime, String isBinNewest, String isBinForceUpdate, String isProfileNewest) {
        String[] verInfo = loadVersionRecord(keyhash);
        StringBuffer verInfoToSave = new StringBuffer();
        if (verInfo.length < 5) {
            verInfo = new String[5];
            verInfo[0] = "0";
            verInfo[1] = keyhash;
            verInfo[2] = "1";
            verInfo[3] = "0";
            verInfo[4] = "1";
        }
        //各行依次为: timestamp, keyhash, isBinNewest, isBinForceUpdate, isProfileNewest
        verInfo[0] = (lastUpdateTime == null ? verInfo[0] : lastUpdateTime);
        verInfo[1] = keyhash;
        verInfo[2] = (isBinNewest == null ? verInfo[2] : isBinNewest);
        verInfo[3] = (isBinForceUpdate == null ? verInfo[3] : isBinForceUpdate);
        verInfo[4] = (isProfileNewest == null ? verInfo[4] : isProfileNewest);
        for (int i = 0; i < 5; i++) {
            verInfoToSave.append(verInfo[i]);
            verInfoToSave.append("\n");
        }
        prefs.edit().putString(keyhash, verInfoToSave.toString()).apply();
        if (verInfo[0] != null && (verInfo[3] != null || verInfo[4] != null)) {
            boolean needUpdate = true;
            if (!"0".equals(verInfo[2]) || !"1".equals(verInfo[3])) {
                needUpdate = false;
            }
            updateDeviceState(keyhash, parseLong(verInfo[0]), needUpdate);
        }
    }

    private void saveCrc(String binFileAbsolutePath, long crc) {
        prefs.edit().putLong(binFileAbsolutePath, crc).apply();
    }

    /**
     * Creates the entry if needed. A timestamp of zero or below leaves the cached timestamp
     * unchanged.
     */
    private void updateDeviceState(String keyhash, long timestamp, boolean needUpdate) {
        if (keyhash == null) {
            return;
        }
        DeviceFotaState state = null;
        if (deviceStates.containsKey(keyhash)) {
            state = deviceStates.get(keyhash);
        }
        if (state == null) {
            state = new DeviceFotaState();
        }
        state.needUpdate = needUpdate;
        if (timestamp > 0) {
            state.timestamp = timestamp;
        }
        deviceStates.put(keyhash, state);
    }

    /**
     * Splits both versions on "." or "_" and compares up to their first three parts as integers,
     * in order. It returns true as soon as any target part is larger than the same current part,
     * so "1.2.3" against "1.3.0" gives true. A null version gives false. The do-while(false) only
     * provides a block that break can leave.
     */
    private boolean isNewerVersion(String currentVersion, String targetVersion) {
        if (cacheDir == null) {
            cacheDir = context.getExternalCacheDir().getAbsolutePath();
        }
        do {
            if (targetVersion == null || currentVersion == null) {
                break;
            }
            targetVersion = targetVersion.replace(".", "_");
            currentVersion = currentVersion.replace(".", "_");
            String[] currentArr = currentVersion.split("_");
            String[] targetArr = targetVersion.split("_");
            int currentArrMax = currentArr.length;
            int targetArrMax = targetArr.length;
            if (currentArrMax <= 0 || targetArrMax <= 0) {
                break;
            }
            if (parseInt(targetArr[0]) > parseInt(currentArr[0])) {
                return true;
            }
            if (currentArrMax > 1 && targetArrMax > 1) {
                if (parseInt(targetArr[1]) > parseInt(currentArr[1])) {
                    return true;
                }
                if (currentArrMax > 2 && targetArrMax > 2) {
                    if (parseInt(targetArr[2]) > parseInt(currentArr[2])) {
                        return true;
                    }
                }
            }
        } while (false);

        return false;
    }


    /**
     * Cached bin path. For example, tenant 7, type 12, MCU 1 and version 1.0.2 give
     * <cacheDir>/0_t7_12_1_1.0.2_zy.bin. Without device info the fixed name _zy.bin is used.
     * prepareBinFile looks for this path, and flashFirmware keys the stored CRC by it.
     */
    private String buildBinPath(DeviceConfig info, int mcuType, String serverBinVer) {
        StringBuffer sb = new StringBuffer();
        if (null == info) {
            sb.append(cacheDir);
            sb.append(File.separator);
            sb.append("_zy.bin");
            return sb.toString();
        }
        //0_t{tenantId}_{dtid}_{mcuType}_{binVersion}_zy.bin
        sb.append(cacheDir);
        sb.append(File.separator);
        sb.append("0");
        sb.append("_t");
        sb.append(info.getTenantId());
        sb.append("_");
        sb.append(info.getDeviceTypeId());
        sb.append("_");
        sb.append(mcuType);
        sb.append("_");
        sb.append(serverBinVer);
        sb.append("_zy.bin");
        return sb.toString();
    }

    /**
     * BLE callbacks that play no part in the update flow are left empty.
     */
    @Override
    public void onBleReceivedTransmitData(int requestId, byte[] response) {

    }

    @Override
    public void onBleSendTransmitDataResp(int requestId, boolean success) {

    }

    @Override
    public void onBleSendIntAttrResp(int requestId, boolean success) {

    }

    @Override
    public void onBleSendStringAttrResp(int requestId, boolean success) {

    }

    /**
     * Replies are passed on only for the bin version request and only while a task is current;
     * late replies after a task ends are dropped.
     */
    @Override
    public void onBleGetDeviceBinVersionResp(int requestId, String binVer, int mcuType) {
        if (null != currentTask && requestId == REQ_BIN_VERSION) {
            currentTask.onBinVersionResp(binVer, mcuType);
        }
    }

    @Override
    public void onBleGetDeviceProfileInfoResp(int requestId, String keyhash, int deviceTypeId, int tenantId, int fotaPort, String fotaServerDomain1, String fotaServerDomain2, String fotaServerDomain3, String profileVer) {
        String dbgInfo = "test::fota:onGetPF::" + requestId + " " + currentTask;

        // The raw fields of the reply are packed into a DeviceConfig, which the task keeps for
        // later cloud requests and for the bin path.
        if (null != currentTask && requestId == REQ_PROFILE_INFO) {
            DeviceConfig info = new DeviceConfig(keyhash, deviceTypeId, tenantId, fotaPort, fotaServerDomain1, fotaServerDomain2, fotaServerDomain3, profileVer);
            currentTask.onProfileInfo(info);
        }
    }

    /**
     * A failed profile write ends the task through failProfileUpload. A successful one moves on to
     * the bin step or finishes.
     */
    @Override
    public void onBleSetProfileResp(int requestId, boolean success) {
        if (null != currentTask && requestId == REQ_SET_PROFILE) {
            if (success) {
                currentTask.onProfileSetResp(requestId);
            } else {
                currentTask.failProfileUpload(requestId, "升级配置信息失败");
            }
        }
    }

    /**
     * A BLE error is sent to the failure handler of the step that used the same request id. Errors
     * for other ids are ignored.
     */
    @Override
    public void onErrorBleMsg(int requestId, String reason) {
        if (null != currentTask) {
            if (requestId == REQ_PROFILE_INFO) {
                currentTask.failDetect(requestId, "蓝牙通信异常");
            } else if (requestId == REQ_BIN_VERSION) {
                currentTask.failVersionQuery(requestId, "蓝牙通信异常");
            } else if (requestId == REQ_SET_PROFILE) {
                currentTask.failProfileUpload(requestId, "蓝牙通信异常");
            }
        }
    }

    /**
     * A device that still needs a BLE pairing password ends the current step with a prompt asking
     * the user to set one.
     */
    @Override
    public void onNeedSetBlePassword(int requestId, boolean forFota) {
        if (null != currentTask) {
            if (requestId == REQ_PROFILE_INFO) {
                currentTask.failDetect(requestId, "请先为设备设置配对密码");
            } else if (requestId == REQ_BIN_VERSION) {
                currentTask.failVersionQuery(requestId, "请先为设备设置配对密码");
            } else if (requestId == REQ_SET_PROFILE) {
                currentTask.failProfileUpload(requestId, "请先为设备设置配对密码");
            }
        }
    }

    @Override
    public void onBleNotifyPasswordValidResp(int requestId, boolean valid) {

    }

    @Override
    public void onBleRefreshPasswordResp(int requestId, String passWord) {

    }

    @Override
    public void onBleConfigWifiResp(int requestId, boolean ok) {

    }

    @Override
    public void onBleReceivedZYIntAttr(int requestId, String attrName, int attrValue, long timestamp) {

    }

    @Override
    public void onBleReceivedZYStringAttr(int requestId, String attrName, String attrValue, long timestamp) {

    }

    @Override
    public void onBleGetDeviceBaseInfoResp(int requestId, String keyhash, int deviceTypeId, int tenantId) {

    }

    /**
     * Per-keyhash result of the last version check. needUpdate marks a pending forced bin update,
     * and timestamp is when the record was saved.
     */
    public class DeviceFotaState {
        private boolean needUpdate;
        private long timestamp;

        private DeviceFotaState() {
        }

        public static long getTimestamp(DeviceFotaState state) {
            return state.timestamp;
        }

        public static boolean isNeedUpdate(DeviceFotaState state) {
            return state.needUpdate;
        }

        @Override
        public String toString() {
            return needUpdate + "-" + timestamp;
        }
    }


    /**
     * A single device update. The AsyncTask background part only sleeps for the watchdog budget;
     * the real work moves forward through the ZYBleDevUpdateListener callbacks and the BLE replies
     * that the manager passes on. Each callback checks lastCode and currentTask so it can drop
     * stale retries, and endUpdate followed by stopTask is the only way a task ends.
     */
    public class FotaTask extends AsyncTask<String, Integer, Boolean> implements ZYBleDevUpdateListener {
        public static int getLastCode(FotaTask task) {
            return task.lastCode;
        }

        /**
         * iotOnline is true when the device can update itself through the cloud, and
         * bleOtaSupported records whether BLE flashing is possible.
         */
        private boolean iotOnline;
        private boolean bleOtaSupported;
        private ZYUpdateProgressListener progressListener;
        private String keyhash;
        private DeviceConfig profileInfo;
        private String keyhash5;
        private long startTime;
        private boolean shouldUpdate;
        private String newestVersion;
        private String binPath;
        /**
         * Watchdog budget in milliseconds, compared by dispatchNextTask against the time since
         * startTime. Each step resets it to suit its own length.
         */
        private int delayMs;
        /**
         * Set by the first endUpdate. After that, later endUpdate calls only notify the listener,
         * and stopTask tears the task down instead of ending it again.
         */
        private boolean stopped;
        private String binVersion;
        /**
         * The last progress value reported. It doubles as the stage marker for the retry checks
         * and as the result code when a BLE transfer fails.
         */
        private int lastCode;
        private int mcuType;
        /**
         * Set when the Fota service replies to the bin version upload. For retCode 1 it becomes
         * isCurNewest, so false means the bin still has to be flashed.
         */
        private boolean binUploaded;
        private boolean downloading;
        /**
         * Set by the profile version reply and, for retCode 1, replaced by isNewest. False means a
         * newer profile must be written over BLE.
         */
        private boolean profileUploaded;


        /**
         * keyhash5 is derived here so checkDeviceConnected can compare the task with the connected
         * device. The watchdog budget starts at retryDelayMs.
         */
        public FotaTask(String keyhash, boolean shouldUpdate, ZYUpdateProgressListener progressListener) {
            this.keyhash = keyhash;
            this.keyhash5 = bleUtil.getKeyhash5FromKeyhash(this.keyhash);
            this.shouldUpdate = shouldUpdate;
            this.delayMs = retryDelayMs;
            this.progressListener = progressListener;

        }

        /**
         * Runs on the thread that called execute. It opens the Fota connection and asks the cloud
         * about the device. The reply decides between the cloud update path and the BLE path, and
         * both paths continue with checkVersion.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            String dbgInfo = this.keyhash + " nowThread=" + Thread.currentThread();
            if (keyhash == null) {
                endUpdate(0, "请指定要进行版本检测升级的设备");
                return;
            }
            fotaApi.openConnection();
            //查询设备信息后开始版本校验
            bleUtil.getZYSDK().getDevAttrListForNoGlobal(keyhash, new ZYListener.getDevInfo() {
                @Override
                public void callBackDevInfo(DeviceInfoEntity deviceInfo, int retCode, String err) {
                    iotOnline = false;
                    if (deviceInfo == null) {
                        endUpdate(retCode, "查询设备状态失败 " + err);
                        return;
                    }
                    iotOnline = deviceInfo.getOnline();
                    // A device that is online through the cloud skips the BLE connection check,
                    // and its firmware progress starts at the lower base of 30.
                    if (iotOnline) {
                        enterDownloadPhase();
                        checkVersion();
                        return;
                    } else {
                        // An offline device is checked against the BLE connection without ending
                        // the task. The device itself may report that it is online, which switches
                        // the task to the cloud path.
                        checkDeviceConnected(false);
                    }
                    checkVersion();
                }
            });
        }

        private void enterDownloadPhase() {
            downloadProgressBase = stepFetchProfile;
        }

        private void checkVersion() {
            fotaApi.checkDevUpdateVersion(keyhash, this);
        }

        /**
         * Ending and tearing down happen in two passes. A task that is not yet stopped goes
         * through endUpdate, which notifies the listener, sets stopped and calls this method again
         * for the teardown. Because finally also runs after the early return, the outer call also
         * cancels and dispatches again.
         */
        private void stopTask() {
            try {
                if (!stopped) {
                    endUpdate(0, "中止升级");
                    return;
                }
                currentTask = null;
                if (pendingTasks.containsKey(keyhash)) {
                    pendingTasks.remove(keyhash);
                }
                shouldUpdate = false;
                upgradeInProgress = false;
                bleUtil.stopBleOTA();
                // Drops any progress poll still queued under the token that pollProgress uses.
                mainHandler.removeCallbacksAndMessages("getProgressFromIOTUpdate");
            } catch (Exception ee) {
                ee.printStackTrace();
            } finally {
                // cancel(true) interrupts the background sleep. AsyncTask then calls onCancelled
                // instead of onPostExecute, so the queue is moved on here.
                cancel(true);
                dispatchNextTask();
            }
        }

        /**
         * A bin already cached for this device type and version is flashed directly, checked
         * against its stored CRC. Otherwise it is downloaded first. The do-while(false) is only a
         * block.
         */
        private void prepareBinFile() {
            //已缓存的Bin文件直接升级，否则先下载
            binPath = buildBinPath(profileInfo, mcuType, newestVersion);
            File binFile = new File(binPath);
            boolean binReady = false;
            do {
                if (binFile.exists()) {
                    flashFirmware(null, binPath, loadCrc(binPath));
                    binReady = true;
                }
            } while (false);
            if (!binReady) {
                downloadProfile();
            }
        }

        /**
         * Requests the newest bin for the device's type, tenant and MCU. The download reports to
         * callDownloadDevNewBinSoftware, and the downloading flag lets that callback accept the
         * final chunk.
         */
        private void downloadProfile() {
            reportProgress(stepDownloadBin, "开始下载设备软件新版本");
            downloading = true;
            fotaApi.downloadNewestVersion0(context, getKeyhash(), profileInfo.getDeviceTypeId(), profileInfo.getTenantId(), this.mcuType, this);

        }

        public String getKeyhash() {
            return keyhash;
        }

        /**
         * Runs when the watchdog sleep ends normally. dispatchNextTask then ends this task if it
         * has gone over delayMs and otherwise leaves it running.
         */
        @Override
        public void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            dispatchNextTask();
        }

        @Override
        public void onCancelled(Boolean success) {
            super.onCancelled(success);
        }


        /**
         * Makes this task current and registers it in pendingTasks. Progress and end events reach
         * the listener only while the task is current.
         */
        private void setStartTime(long startTime) {
            this.startTime = startTime;
            currentTask = this;
            pendingTasks.put(keyhash, this);
        }

        /**
         * The listener is told about the end only while this task is current, and on the main
         * thread, posting when called from elsewhere. Only the first call goes on to mark the task
         * stopped and tear it down through stopTask; later calls just notify.
         */
        public void endUpdate(final int code, final String err) {
            String dbgInfo = stopped + "=isStop,end-over,code=" + code + " ,err=" + err + currentTask;
            try {
                if (progressListener != null && this.equals(currentTask)) {
                    if (bleUtil.isMainThread()) {
                        progressListener.onUpdateEnd(keyhash, code, err);
                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressListener.onUpdateEnd(keyhash, code, err);
                            }
                        });

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (stopped) return;
            stopped = true;
            stopTask();
        }


        /**
         * lastCode is updated even when nothing is told. This keeps the stage marker correct for
         * the retry checks when the task is not current or has no listener.
         */
        public void reportProgress(final int progress, final String err) {
            lastCode = progress;
            if (progressListener != null && this.equals(currentTask)) {
                if (bleUtil.isMainThread()) {
                    progressListener.onUpdateProgress(keyhash, progress, err);
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressListener.onUpdateProgress(keyhash, progress, err);
                        }
                    });
                }
            }
        }


        /**
         * The watchdog wait. It sleeps the budget that was set at the start, then sleeps again if
         * a later step raised delayMs in the meantime. For example, 6000 raised to 12000 and
         * waking about 6000 ms after the start gives 6000 - 6000 + 12000 = 12000 ms more. An
         * interrupt from cancel only cuts a sleep short.
         */
        @Override
        public Boolean doInBackground(String... args) {
            upgradeInProgress = true;
            int sleepCookie = delayMs;
            try {

                Thread.sleep(sleepCookie);
            } catch (InterruptedException e) {

            }
            if (null != currentTask && currentTask == this && (delayMs - sleepCookie) > 0) {
                long t1 = System.currentTimeMillis() - startTime - sleepCookie + delayMs;
                if (t1 > 0) {
                    try {
                        Thread.sleep(t1);
                    } catch (InterruptedException e) {
                    }
                }
            }
            return null;
        }

        /**
         * Flashes the bin on a new thread, using the bytes given or reading the file at binPath. A
         * file is checked with CRC32. A zero CRC, or a mismatch with a non-zero expected CRC,
         * triggers a fresh download instead of flashing. Any exception stops the task on the main
         * thread.
         */
        private void flashFirmware(final byte[] fileData, final String binPath, final long crc) {
            reportProgress(downloadProgressBase, "正在通过蓝牙升级设备软件……");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        byte[] data = fileData;
                        int fileLen = 0;
                        if (data == null) {
                            File file = new File(binPath);
                            FileInputStream in = new FileInputStream(file);
                            try {
                                data = new byte[in.available()];
                                in.read(data);
                            } finally {
                                in.close();
                            }
                            CRC32 validator = new CRC32();
                            validator.update(data);
                            long crc32 = validator.getValue();
                            String dbgInfo = " 文件路径=" + file.getAbsolutePath() + validator + "==" + crc;
                            //缓存文件校验失败时重新下载
                            if (crc32 == 0 || (crc != 0 && crc != crc32)) {
                                downloadProfile();
                                return;
                            }
                        } else {
                            fileLen = data.length;
                        }
                        upgradeInProgress = true;
                        // The expected CRC is stored under the file path so that a later
                        // prepareBinFile can check the cached file.
                        if (binPath != null && crc != 0) {
                            saveCrc(binPath, crc);
                        }
                        // Registers the OTA callback again before the transfer starts. The
                        // transfer's progress and end then come back through otaStatusListener.
                        bleUtil.setOtaStatusCallback(otaStatusListener);
                        bleUtil.startBleOTAWithFile(getKeyhash(), data);
                    } catch (Exception e) {
                        e.printStackTrace();
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                stopTask();
                            }
                        });
                    }
                }
            }).start();

        }

        /**
         * The profile is now on the device. If binUploaded is still false, the bin must be flashed
         * next, unless updating was cancelled. If it is true, no bin update is needed and the task
         * ends with 200.
         */
        public void onProfileSetResp(int requestId) {
            reportProgress(uploadProgressEnd, "升级蓝牙设备当前配置信息成功");
            if (!binUploaded) {
                if (stopped || !shouldUpdate) {
                    endUpdate(0, "已结束");
                    return;
                }
                prepareBinFile();
            } else {
                endUpdate(200, "已成功结束升级");
            }
        }

        /**
         * Uses the profile the device reported. Its keyhash replaces the task's, and its port and
         * first non-null domain configure the Fota service. When the connected device has no
         * keyhash, the bin is downloaded directly under a 10-minute budget. Otherwise both
         * versions are uploaded, and their two replies arrive separately. callUploadDevBinVersion
         * reads profileUploaded, which only the profile reply sets, so its decision depends on
         * which reply comes first.
         */
        public void onProfileInfo(DeviceConfig info) {
            reportProgress(stepReadProfile, "获取蓝牙设备当前配置信息");
            if (info.getKeyhash() == null) {
                endUpdate(3, "获取蓝牙设备当前配置信息时失败");
                return;
            }
            fotaApi.setFotaPort(info.getFotaPort());
            fotaApi.setFotaDomain(info.getFotaAddress0() != null ? info.getFotaAddress0() : info.getFotaAddress1() != null ? info.getFotaAddress1() : info.getFotaAddress2());

            keyhash = info.getKeyhash();
            keyhash5 = bleUtil.getKeyhash5FromKeyhash(keyhash);
            profileInfo = info;
            int dtid = info.getDeviceTypeId();
            ExtendedBluetoothDevice dev = bleUtil.getCurrentConnectedDevice();
            if (dev != null && !dev.hadKeyhash()) {
                //设备没有keyhash时直接下载新版本
                delayMs = fotaDurationMs;
                downloadProfile();
            } else {
                //上传设备Profile版本与Bin版本信息
                fotaApi.uploadDevProfileVersion(keyhash, dtid, info.getTenantId(), info.getProfileVersion(), this.mcuType, this);
                fotaApi.uploadDevBinVersion(keyhash, dtid, info.getTenantId(), this.binVersion, this.mcuType, this);
            }
        }


        /**
         * Returns false, and ends the task when end is true, if the connected device's keyhash5
         * differs from the task's. A device that turns out to be online through the cloud switches
         * the task to the lower download base and also returns false. When the device does not
         * claim BLE OTA support, the BLE manager's own support flag decides.
         */
        private boolean checkDeviceConnected(boolean end) {
            ExtendedBluetoothDevice connectedDev = bleUtil.getCurrentConnectedDevice();
            boolean runsInKeyhash5 = connectedDev != null && keyhash5.equals(connectedDev.getKeyhash5());
            if (!runsInKeyhash5) {
                if (end) {
                    endUpdate(0, "您要升级的设备未连接到蓝牙：" + keyhash);
                }
                return false;
            }
            bleOtaSupported = connectedDev.isSupportedBleOTA();
            if (!iotOnline) {
                iotOnline = connectedDev.isIotOnline();
                if (iotOnline) {
                    enterDownloadPhase();
                    return false;
                }
            }
            if (!bleOtaSupported) {
                bleOtaSupported = bleUtil.getBleManager().isUpgradeSupported();
                if (!bleOtaSupported) {
                    BleLog.warn(tag, "不支持蓝牙方式升级:" + bleOtaSupported);
                }
                return bleOtaSupported;
            }
            return true;
        }

        /**
         * Starts the BLE path by asking for the bin version under a 12000 ms budget. The reply
         * arrives in onBinVersionResp. A null return from the send means the request went out; a
         * string is the error text that ends the task.
         */
        private boolean startBinCheck() {
            if (!checkDeviceConnected(true)) {
                //要么不支持设备升级,要么需要连接设备
                endUpdate(0, (bleOtaSupported ? "" : "不支持的功能，") + "设备无法通过蓝牙升级");
                return false;
            }
            if (!bleOtaSupported && !iotOnline) {
                endUpdate(0, "设备不在线且不支持通过蓝牙升级");
                return false;
            }
            delayMs = retryDelayMs * 2;
            String errHead = bleUtil.sendBleToGetBinVersionAboutFota(REQ_BIN_VERSION, keyhash);
            if (errHead != null) {
                endUpdate(0, "获取蓝牙设备当前软件版本时失败，" + errHead);
                return false;
            }
            return true;
        }

        /**
         * Keeps the bin version and MCU type for the cloud upload and the bin path, then asks for
         * the profile. That reply arrives in onProfileInfo.
         */
        public void onBinVersionResp(String binVersion, int mcuType) {
            reportProgress(stepReadBinVersion, "已获取蓝牙设备当前软件版本信息");
            if (binVersion == null) {
                endUpdate(3, "获取蓝牙设备当前软件版本时失败");
                return;
            }
            this.binVersion = binVersion;
            this.mcuType = mcuType;
            String errHead = bleUtil.sendBleToGetProfileAboutFota(REQ_PROFILE_INFO, keyhash);
            if (errHead != null) {
                endUpdate(0, "获取蓝牙设备当前配置信息时失败，" + errHead);
                return;
            }
        }

        public void failVersionQuery(int requestId, String error) {
            BleLog.warn(tag, "检测升级失败：" + error);
            endUpdate(0, error + "，获取蓝牙设备当前版本信息失败:10");
        }

        public void failDetect(int requestId, String error) {
            BleLog.warn(tag, "检测升级失败：" + error);
            endUpdate(0, error + "，获取蓝牙设备当前配置信息失败:10");
        }

        /**
         * Reports the failure at the end of the profile window so the listener sees the message,
         * then ends with code 0.
         */
        public void failProfileUpload(int requestId, String error) {
            BleLog.warn(tag, "蓝牙升级Profile失败：" + error);
            reportProgress(uploadProgressEnd, error + "，升级蓝牙设备当前配置信息失败:" + uploadProgressEnd);
            endUpdate(0, "异常，已结束");
        }

        /**
         * A retCode of -1 is treated as a retry. It is ignored once lastCode has passed 5, and
         * otherwise the check is repeated while this task is current. Code 1 is a valid answer.
         * The other codes, such as 0 (unknown keyhash) or 2 (no bin for the device type), still go
         * on to the BLE check.
         */
        @Override
        public void callCheckDevUpdate(int retCode, String keyhash, boolean isNewest, boolean isForceUpdate, String currentV, String newestV) {
            String errHead = "";
            switch (retCode) {
                case 0:
                    errHead = "keyhash不存在";
                    break;
                case 2:
                    errHead = "设备类型不正确，找不到对应Bin程序";
                    break;
            }
            if (retCode == -1 && lastCode >= stepCheckVersionStart) {
                BleLog.warn(tag, "just fota close ");
                return;
            }
            if (retCode == -1 && currentTask != null && this.equals(currentTask)) {
                checkVersion();
                return;
            }
            if (currentTask == null) {
                endUpdate(2, "当前无任务");
                return;
            } else {
                reportProgress(stepCheckVersionStart, retCode == 1 ? "查询设备软件最新版本信息" : "Fota校验版本时异常 " + errHead);
            }
            String errInfo = "校验版本结束";
            int errCode = 200;
            // When an update was requested and the device is online through the cloud, the start
            // request is sent before isNewest is checked. A start result that parses to a positive
            // number begins progress polling under a 2-minute budget.
            if (retCode == 1) {
                newestVersion = newestV;
                if (stopped) {
                    //任务已中止，直接结束
                } else if (shouldUpdate && updating && iotOnline) {
                    delayMs = taskTimeoutMs;
                    //通知设备开始升级
                    String res = fotaApi.setDevUpdateStart(keyhash);
                    if (isNewest) {
                        endUpdate(200, "设备已经是最新版本");
                        return;
                    } else {
                        if (parseInt(res) > 0) {
                            reportProgress(downloadProgressBase, "设备开始下载升级……");
                            pollProgress();
                        } else {
                            endUpdate(0, "无法通知设备升级 " + res);
                        }
                    }
                    return;
                } else {
                    // A connected device with no keyhash, when no update was requested, ends here.
                    // Inside this branch retCode is 1, so the code is 200, and the result is saved
                    // as the version record. Every other case goes on to read versions over BLE.
                    ExtendedBluetoothDevice dev = bleUtil.getCurrentConnectedDevice();
                    if (dev != null && !dev.hadKeyhash() && (!shouldUpdate || !updating)) {
                        endUpdate(1 != retCode ? retCode : errCode, 1 == retCode ? ("校验版本结束" + (isNewest ? "，已经是最新版本" : "，设备需升级")) : (".Fota校验版本时异常 " + errHead));
                        if (retCode == 1) {
                            saveVersionRecord(getKeyhash(), System.currentTimeMillis() + "", isNewest ? "1" : "0", isForceUpdate ? "1" : "0", "1");
                        }
                        return;
                    }
                    startBinCheck();
                    return;
                }
            } else if (retCode != -1) {
                startBinCheck();
                return;
            }

            // Reached when retCode is 1 and the task is already stopped (code 200), or with -1 for
            // a task that is not current.
            endUpdate(1 != retCode ? retCode : errCode, 1 != retCode ? ".Fota校验版本时异常 " + errHead : errInfo);
        }

        @Override
        public void callUploadDevBinVersion(int retCode, String keyhash, boolean isCurNewest, boolean isLastForceUpdate,
                                            String errDesc) {
            // A retCode of -1 is dropped once the task is past checkpoint 18. Otherwise it
            // restarts the whole BLE read through startBinCheck.
            if (retCode == -1 && lastCode >= stepUploadBinVersion) {
                return;
            }
            if (retCode == -1 && currentTask != null && this.equals(currentTask)) {
                startBinCheck();
                return;
            }
            if (currentTask == null) {
                endUpdate(2, "当前无任务");
                return;
            }
            reportProgress(stepUploadBinVersion, "上传设备软件版本信息");
            binUploaded = true;
            if (retCode == 19) {
                endUpdate(19, errDesc);
                BleLog.warn(tag, "Fota上传版本信息失败");
                return;
            }
            // Codes 1 to 3 are saved as the version record. Code 1 with the bin and profile both
            // current ends with 200. Code 2 with the profile current ends with 201. For codes 2
            // and 3 binUploaded stays true, so a later profile write finishes without flashing.
            if (retCode == 1 || retCode == 2 || retCode == 3) {
                if (retCode == 1) {
                    binUploaded = isCurNewest;
                }
                saveVersionRecord(getKeyhash(), System.currentTimeMillis() + "", isCurNewest ? "1" : "0", isLastForceUpdate ? "1" : "0", profileUploaded ? "1" : "0");
                if (retCode == 1 && isCurNewest && profileUploaded) {
                    endUpdate(200, "已是最新版本");
                    return;
                } else if (retCode == 2 && profileUploaded) {
                    BleLog.warn(tag, "Bin未找到，Profile无需升级");
                    endUpdate(201, "（云端无对应设备类型的Bin程序）设备无需升级");
                    return;
                } else {
                    if (retCode == 2) {
                        reportProgress(18, "云端无对应设备类型的Bin程序");
                    } else {
                        if (retCode == 3) {
                            reportProgress(18, "云端无对应设备类型的Profile配置信息");
                        }
                    }
                }
                if (shouldUpdate && updating) {
                    // When only the profile is out of date, its BLE write is the last step and
                    // spans downloadProgressBase+1..100, for example 32..100. Otherwise it keeps
                    // the 21..23 window, before the bin steps.
                    if (!profileUploaded && isCurNewest) {
                        uploadProgressStart = downloadProgressBase + 1;
                        uploadProgressEnd = 100;
                    } else {
                        uploadProgressStart = 21;
                        uploadProgressEnd = 23;
                    }
                    // A short BLE-only update gets 18000 ms, and one that needs a bin download and
                    // flash gets ten minutes.
                    delayMs = isCurNewest ? retryDelayMs * 3 : fotaDurationMs;
                    // A profile that must change is written first, and onProfileSetResp then
                    // decides about the bin. A bin-only update goes straight to prepareBinFile.
                    if (!profileUploaded) {
                        downloadNewestProfileInfo();
                    } else if (!isCurNewest) {
                        prepareBinFile(); //仅Bin作升级
                    }
                    return;
                }
                endUpdate(200, "检查设备版本结束");
                return;
            }
            endUpdate(retCode, "检查设备Bin版本信息时失败:" + errDesc);
        }

        @Override
        public void callUploadDevProfileVersion(int retCode, String keyhash, boolean isNewest, String errDesc) {
            // This reply only records whether the profile is current. Codes 1 to 3 stop here, and
            // the bin version reply, which reads profileUploaded, picks the next step.
            if (retCode == -1 && lastCode >= stepUploadProfileVersion) {
                return;
            }
            if (retCode == -1 && currentTask != null && this.equals(currentTask)) {
                startBinCheck();
                return;
            }
            if (currentTask == null) {
                endUpdate(2, "当前无任务");
                return;
            }
            reportProgress(stepUploadProfileVersion, "上传设备Profile版本信息");
            profileUploaded = true;
            if (retCode == 19) {
                endUpdate(19, errDesc);
                BleLog.warn(tag, "上传设备Profile版本信息失败");
                return;
            }
            if (retCode == 1 || retCode == 2 || retCode == 3) {
                if (retCode == 1) {
                    profileUploaded = isNewest;
                }
                if (retCode == 2) {
                    reportProgress(stepUploadProfileVersion, "云端无对应设备类型的Bin程序");
                } else {
                    if (retCode == 3) {
                        reportProgress(stepUploadProfileVersion, "云端无对应设备类型的Profile配置信息");
                    }
                }
                return;
            }
            endUpdate(retCode, "上传设备Profile版本信息时失败:" + errDesc);
        }

        @Override
        public void callGetDevUpdateProgress(int retCode, String keyhash, int progress) {
            // A -1 after progress 100 is ignored, and otherwise the poll is repeated.
            if (retCode == -1 && lastCode >= progressMax) {
                return;
            }
            if (retCode == -1 && currentTask != null && this.equals(currentTask)) {
                this.pollProgress();
                return;
            }
            if (currentTask == null) {
                endUpdate(2, "当前无任务");
                return;
            }
            // Same scaling as the BLE transfer, but a step must add at least 2 points. With base
            // 30 and 10% the offset is 7 and progress is 37; with lastCode 36 the gain is 7 - 6 =
            // 1, so 36 is repeated.
            float offset = (100 - downloadProgressBase) * (progress / 100f);
            int progress0 = downloadProgressBase + (int) offset;
            if ((offset - (currentTask.lastCode - downloadProgressBase)) < 2) {
                progress0 = currentTask.lastCode;
            }
            currentTask.reportProgress(progress0, "设备正在下载更新……");
            // At 100% the record is saved as newest, not forced and profile current, keeping the
            // old timestamp, and the task ends with 200. Early progress between 1 and 29 extends
            // the budget to ten minutes before the next poll.
            if (progress == 100) {
                saveVersionRecord(getKeyhash(), null, "1", "0", "1");
                endUpdate(200, "更新成功");
            } else {
                if (progress > 0 && progress < 30) {
                    delayMs = fotaDurationMs;
                }
                pollProgress();
            }
        }

        /**
         * Queues the next progress query 3 seconds ahead under a token that stopTask can remove;
         * it is sent only if this task is still current. The dispatchNextTask call only runs the
         * watchdog check, since this task is still current.
         */
        private void pollProgress() {
            mainHandler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    if (FotaTask.this.equals(currentTask)) {
                        fotaApi.getDevUpdateProgress(getKeyhash(), FotaTask.this);
                    }
                }
            }, "getProgressFromIOTUpdate", SystemClock.uptimeMillis() + 3000);
            dispatchNextTask();
        }

        @Override
        public void callDownloadDevNewBinSoftware(int retCode, String keyhash, String fileVersion, long crc32, int fileSize, byte[] newVersionFileData, int binLen, int progress, String errInfo) {
            String logInfo = keyhash + " " + retCode + " downloadDevBinVer=" + fileVersion + " len=" + fileSize + " fileData=" + newVersionFileData + " ,encryBeforeLen="
                    + binLen + " ,progress=" + progress + " err=" + errInfo + ",currentTask=" + currentTask;
            // A -1 is ignored past checkpoint 25 and otherwise restarts the download.
            if (retCode == -1 && lastCode >= stepDownloadBin) {
                return;
            }
            if (retCode == -1 && currentTask != null && this.equals(currentTask)) {
                downloadProfile();
                return;
            }
            if (currentTask == null) {
                endUpdate(2, "当前无任务");
                return;
            }
            //下载进度占5%
            reportProgress((int) (stepDownloadBin + (progress / 100f) * 5), "正在从服务器下载设备软件新版本");
            // Only a retCode 1 callback at 100% while downloading goes on to flashing, and
            // downloading is cleared so it happens once. Any other callback that is not -1 ends
            // the task.
            if (retCode == 1 && currentTask != null) {
                if (currentTask != null && downloading && progress == 100) {
                    int fileLen = 0;
                    downloading = false;
                    if (newVersionFileData != null) {
                        fileLen = newVersionFileData.length;
                    }
                    // The bytes in memory are used when their length matches binLen or fileSize.
                    // For example, 4096 bytes with a fileSize of 4096 are flashed directly.
                    // Otherwise the file at binPath is read, with the server CRC as the expected
                    // value.
                    if (fileLen != 0 && (fileLen == binLen || fileLen == fileSize)) {
                        flashFirmware(newVersionFileData, binPath, crc32);
                    } else {
                        flashFirmware(null, binPath, crc32);
                    }
                    return;
                }
                endUpdate(retCode, "下载设备新版本文件时失败");
                return;
            }
            endUpdate(retCode, "下载设备软件新版本失败,升级中断,progress=" + lastCode);
            BleLog.warn(tag, "下载设备软件新版本失败,升级中断");
        }

        @Override
        public void onCloseConnectToFota() {

        }

        /**
         * Asks the Fota service for the newest profile. The reply arrives in
         * callDownloadDevNewProfileInfo.
         */
        private void downloadNewestProfileInfo() {
            fotaApi.downloadNewestProfileInfo(keyhash, profileInfo.getDeviceTypeId(), profileInfo.getTenantId(), this.mcuType, this);
        }

        @Override
        public void callDownloadDevNewProfileInfo(int retCode, String keyhash, String newProfileInfo, String err) {
            // A -1 is ignored past checkpoint 20 and otherwise repeats the profile request.
            if (retCode == -1 && lastCode >= stepDownloadProfile) {
                return;
            }
            if (retCode == -1 && currentTask != null && this.equals(currentTask)) {
                downloadNewestProfileInfo();
                return;
            }
            if (currentTask == null) {
                endUpdate(2, "当前无任务");
            }
            reportProgress(stepDownloadProfile, "已获取设备的最新版本配置信息");
            if (retCode != 1) {
                endUpdate(retCode, "下载设备软件新版本信息失败,升级中断");
                BleLog.warn(tag, "下载设备软件新版本信息失败,升级中断");
                return;
            } else if (currentTask != null) {
                reportProgress(uploadProgressStart, "正在通过蓝牙更新设备配置信息……");
                String errHead = bleUtil.sendBleToSetProfileAboutFota(REQ_SET_PROFILE, keyhash, newProfileInfo);
                if (errHead != null) {
                    endUpdate(0, "无法升级，" + errHead);
                }
                return;
            }
            // Reached only for retCode 1 when no task is current.
            endUpdate(retCode, "已结束");
        }
    }

}
