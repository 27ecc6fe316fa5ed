/*
 * Callbacks for an app update check result, for download progress in percent, and for
 * onCloseConnectToFota.
 */
package com.alnolor.sdk.dao;

public interface ZYAppUpdateListener {
    void callCheckAppUpdate(int retCode, String retDesc, boolean isNewest, boolean isForceUpdate, String currentVersion, String newestVersion, String newestMd5, String updateTips, String updateUrl);
    void callDownloadAPKUpdateProgress(int retCode, String retDesc, String updateUrl, int percent);
    void onCloseConnectToFota();
}
