/*
 * Connection listener that drives automatic FOTA checks for the connected device. On DeviceReady
 * it filters the device and decides, from a cached or loaded per-keyhash state, whether a check is
 * due. If so, it posts a FotaCheckTask one second later, and that task calls back through the
 * static helpers to enqueue a FOTA info task. A disconnect cancels pending posts and ends any
 * upgrade in progress.
 */
package app.ble.connect;

import app.ble.util.BleLog;

import android.os.SystemClock;

import com.norterix.ble.ZYBleDevConnectState;
import com.norterix.ble.base.ExtendedBluetoothDevice;
import com.norterix.ble.dao.BleConnectedStateListener;

public class FotaStateListener implements BleConnectedStateListener {
    public final FotaUpdateManager manager;
    public FotaStateListener(FotaUpdateManager manager) {
        this.manager = manager;
    }

    @Override
    public void bleConnectedStateChange(boolean isConnect, int state, String desc) {
        // The current task is ended with code 0 only when a disconnect arrives while an upgrade is
        // running and a task exists; the message carries the last progress code.
        if (FotaUpdateManager.isUpgradeInProgress(manager) && !isConnect && FotaUpdateManager.getCurrentTask(manager) != null) {
            // 升级过程异常中断
            BleLog.warn(FotaUpdateManager.getTag(manager), " 升级失败");
            FotaUpdateManager.getCurrentTask(manager).endUpdate(0, "失败，当前进度 " + FotaUpdateManager.FotaTask.getLastCode(FotaUpdateManager.getCurrentTask(manager)));
        }
        if (!isConnect) {
            // Removes every pending FotaCheckTask post, matched by the same string literal token
            // used when posting.
            FotaUpdateManager.getMainHandler(manager).removeCallbacksAndMessages("FotaCheckTask");
        }
        // Only DeviceReady schedules a check from here; a plain Connected state does not.
        if (state==ZYBleDevConnectState.DeviceReady.getState()){
            scheduleFotaCheck(true);
        }
    }


    // ---------------- 检查是否需要重新检查 ----------------
    private boolean needsRecheck(String keyhash) {
        // A null keyhash always counts as due.
        if (keyhash == null) return true;

        FotaUpdateManager.DeviceFotaState state;
        // The cached state is used first; otherwise the state is loaded and cached only when
        // non-null, so a missing state is loaded again on every call.
        if (FotaUpdateManager.getDeviceStates(manager).containsKey(keyhash)) {
            state = FotaUpdateManager.getDeviceStates(manager).get(keyhash);
        } else {
            state = FotaUpdateManager.loadDeviceState(manager,keyhash);
            if (state != null) FotaUpdateManager.getDeviceStates(manager).put(keyhash, state);
        }
        FotaUpdateManager.getTag(manager); {  String s1 ="shouldToReCheck:" + FotaUpdateManager.getDeviceStates(manager); }
        if (state == null) return true;
        long now = System.currentTimeMillis();
        // 距上次检查超过一天需重新检查
        boolean recheckDue = now - FotaUpdateManager.DeviceFotaState.getTimestamp(state) > 86400000L;
        boolean action = FotaUpdateManager.DeviceFotaState.isNeedUpdate(state);
        FotaUpdateManager.getTag(manager);
        if (action  ||  recheckDue) return true;
        FotaUpdateManager.getTag(manager);
        return false;
    }

    // ---------------- 延迟任务控制 ----------------
    public void scheduleFotaCheck(boolean isConnected) {
        // Passing false makes this a no-op; the connector must also report Connected or
        // DeviceReady.
        if (isConnected&& (FotaUpdateManager.getFotaConnector(manager).getConnectState()==ZYBleDevConnectState.Connected || FotaUpdateManager.getFotaConnector(manager).getConnectState()==ZYBleDevConnectState.DeviceReady)
        ) {
            ExtendedBluetoothDevice dev = FotaUpdateManager.getFotaConnector(manager).getConnectedDevice();
            if (dev == null || dev.isIotOnline() || !dev.isSupportedBleOTA()) return;
            String keyhash = dev.getKeyhash5();
            // The device's keyhash5 is resolved through the connector to the hash that keys the
            // stored state and the pending tasks.
            String currentHash = FotaUpdateManager.getFotaConnector(manager).getKeyhash(keyhash);
            if (needsRecheck(currentHash)) {
                // The string token lets a later disconnect cancel this post before it runs.
                FotaUpdateManager.getMainHandler(manager).postAtTime(new FotaCheckTask(this,currentHash), "FotaCheckTask", SystemClock.uptimeMillis() + 1000);
            }
        }
    }



    // ---------------- 请求 FOTA 信息 ----------------
    private void requestFotaInfo(String keyhash) {
        // Returns early when a task for this keyhash is already pending, so repeated checks
        // enqueue no duplicates.
        if (FotaUpdateManager.getPendingTasks(manager).containsKey(keyhash)) return;
        FotaUpdateManager.getTag(manager);
        FotaUpdateManager.enqueueTask(manager, keyhash, false,null);
    }

    /**
     * These static helpers give FotaCheckTask access to the private check methods.
     */
    public static void checkKeyHash(FotaStateListener listener, String keyhash) {
        listener.requestFotaInfo(keyhash);
    }

    public static  boolean isRecheckDue(FotaStateListener listener, String keyhash) {
        return listener.needsRecheck(keyhash);
    }
}
