/*
 * Delayed task that, while a device is still connected, asks its FotaStateListener to request FOTA
 * info if a recheck is due.
 */
package app.ble.connect;

import com.norterix.ble.ZYBleDevConnectState;

public class FotaCheckTask implements Runnable {
    public final FotaStateListener listener;
    public final String keyhash;

    public FotaCheckTask(FotaStateListener listener, String keyhash) {
        this.listener = listener;
        this.keyhash = keyhash;
    }

    @Override
    public void run() {
        // The state is read again when the task runs, because the link may have dropped during the
        // one-second delay since it was posted.
        if (FotaUpdateManager.getFotaConnector(listener.manager).getConnectState()==ZYBleDevConnectState.Connected || FotaUpdateManager.getFotaConnector(listener.manager).getConnectState()==ZYBleDevConnectState.DeviceReady) {
            if (FotaUpdateManager.getFotaConnector(listener.manager).getConnectedDevice() != null && FotaStateListener.isRecheckDue(listener,keyhash)) FotaStateListener.checkKeyHash(listener,keyhash);
        }
    }
}
