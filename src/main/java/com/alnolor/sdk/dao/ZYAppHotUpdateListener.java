/*
 * Extends the app update callbacks with a richer check result that adds a package name, an update
 * type and extra data. It also adds a download progress report that hands over the file.
 */
package com.alnolor.sdk.dao;

import java.io.File;

public interface ZYAppHotUpdateListener extends ZYAppUpdateListener {
    void callCheckAppUpdateWithType(int retCode, String retDesc, boolean isNewest, boolean isForceUpdate, String currentVersion, String newestVersion, String newestMd5, String updateTips, String updateUrl, String packName, String updateType, String data);
    void callDownloadAPPUpdateProgress(int retCode, String retDesc, String updateUrl, File appFile, int percent);
}
