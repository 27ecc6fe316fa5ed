package com.garvira;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.alnolor.sdk.ZYFotaAPI;
import com.alnolor.sdk.dao.ZYAppHotUpdateListener;
import com.garvira.zyit.view.MyAlertProgressDialog;

import java.io.File;

/**
 * APP新版本：向FOTA查询，有新版本时自动下载，并用进度框提示，下载完成后点“安装”
 */
public class UpdateAPKUtil implements ZYAppHotUpdateListener {
    private static final String TAG = "UpdateAPKUtil";
    private static UpdateAPKUtil instance;
    private final String appId = "YOUR_FOTA_APP_ID";
    private Activity activity;
    private String versionNewest;
    private File apkFile;
    private boolean hadShowDialogTip;
    private boolean checking;
    private MyAlertProgressDialog progressDialog;

    public static synchronized UpdateAPKUtil getInstance() {
        if (instance == null) {
            instance = new UpdateAPKUtil();
        }
        return instance;
    }

    public boolean hadNewestVersionApp() {
        return versionNewest != null;
    }

    public boolean isHadShowDialogTip() {
        return hadShowDialogTip;
    }

    /**
     * The first call asks FOTA (which downloads a newer APK by itself); later calls show the
     * download progress or the install prompt.
     */
    public void checkInstallAndDownloadApking(Context context) {
        if (!(context instanceof Activity)) {
            return;
        }
        activity = (Activity) context;
        if (versionNewest != null) {
            showDialog();
        } else if (!checking) {
            checking = true;
            MainApplication app = MainApplication.getInstance();
            ZYFotaAPI.getInstance(activity).checkAndDownloadAppNewestUpdate(activity, activity.getPackageName(), app.getVersionCode(), appId, app.getVersionName(), "apk", this);
        }
    }

    private void showDialog() {
        hadShowDialogTip = true;
        if (progressDialog == null) {
            progressDialog = new MyAlertProgressDialog(activity);
            progressDialog.setBtnText("后台下载", "取消");
        }
        progressDialog.setAllText("正在下载新版本" + versionNewest, null, () -> {
            if (apkFile != null) install(apkFile);
            return null;
        });
        if (apkFile != null) {
            progressDialog.updateProgressBytesLen(100, (int) apkFile.length());
        }
    }

    private void install(File file) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? FileProvider.getUriForFile(activity, "com.garvira.fileprovider", file) : Uri.fromFile(file);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "install " + file + ": " + e);
        }
    }

    @Override
    public void callCheckAppUpdateWithType(int retCode, String retDesc, boolean isNewest, boolean isForceUpdate, String currentVersion, String newestVersion, String newestMd5, String updateTips, String updateUrl, String packName, String updateType, String data) {
        checking = false;
        Log.d(TAG, retCode + ":" + retDesc + ", isNewest=" + isNewest + ", " + currentVersion + "->" + newestVersion);
        if ((retCode == 1 || retCode == 200) && !isNewest) {
            versionNewest = newestVersion;
            activity.runOnUiThread(this::showDialog);
        }
    }

    @Override
    public void callDownloadAPPUpdateProgress(int retCode, String retDesc, String updateUrl, File appFile, int percent) {
        activity.runOnUiThread(() -> {
            if (percent == 100 && appFile != null) {
                apkFile = appFile;
            }
            if (progressDialog != null) {
                progressDialog.updateProgressBytesLen(percent, appFile == null ? 0 : (int) appFile.length());
            }
        });
    }

    @Override
    public void callDownloadAPKUpdateProgress(int retCode, String retDesc, String updateUrl, int percent) {
        Log.w(TAG, "download " + retCode + ":" + retDesc + " " + percent + "%");
    }

    @Override
    public void callCheckAppUpdate(int retCode, String retDesc, boolean isNewest, boolean isForceUpdate, String currentVersion, String newestVersion, String newestMd5, String updateTips, String updateUrl) {
    }

    @Override
    public void onCloseConnectToFota() {
        checking = false;
    }
}
