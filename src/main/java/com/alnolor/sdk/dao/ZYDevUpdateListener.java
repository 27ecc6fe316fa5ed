/*
 * Callbacks for a device update check by keyhash, for its progress, and for onCloseConnectToFota.
 */
package com.alnolor.sdk.dao;

public interface ZYDevUpdateListener {
    void callCheckDevUpdate(int retCode, String keyhash, boolean isNewest, boolean isForceUpdate, String currentVersion, String newestVersion);
    void callGetDevUpdateProgress(int retCode, String keyhash, int progress);
    void onCloseConnectToFota();
}
