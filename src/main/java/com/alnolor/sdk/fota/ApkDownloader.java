/*
 * run makes one HTTP request, streams the body to packageName_version.apk, checks it with
 * checkFile and only then opens the installer. Every failure is logged and ends run without being
 * thrown, so the caller learns of problems only from the log. Because it does network I/O, it must
 * be started off the Android main thread.
 */
package com.alnolor.sdk.fota;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches an APK over HTTP into the external cache dir and opens the installer for it.
 */
public class ApkDownloader implements Runnable {
    public static Logger logger = LoggerFactory.getLogger(ApkDownloader.class);
    public Activity activity;
    public String url;
    private String packageName;
    private String version;
    private DownloadInfoProvider provider;

    public ApkDownloader(Activity activity, String packageName, String version, String url, DownloadInfoProvider provider) {
        this.activity = activity;
        this.packageName = packageName;
        this.version = version;
        this.url = url;
        this.provider = provider;
    }

    /**
     * True when the file is there and the package manager reads it as an APK.
     */
    public boolean checkFile(File file) {
        return file != null && file.exists() && file.length() > 0
                && activity.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0) != null;
    }

    @Override
    public void run() {
        // For packageName "com.example.app" and version "2.1", the file is
        // com.example.app_2.1.apk. An existing file with that name is overwritten.
        File file = new File(activity.getExternalCacheDir(), packageName + "_" + version + ".apk");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Any status other than 200 ends the run with a warning, before the output file is
            // opened.
            if (conn.getResponseCode() != 200) {
                logger.warn("apk download failed, http " + conn.getResponseCode() + ": " + url);
                return;
            }
            // Both streams close at the end of this block, so the file is complete and flushed
            // before checkFile reads it.
            try (InputStream is = conn.getInputStream(); OutputStream os = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                int len;
                while ((len = is.read(buf)) != -1) {
                    os.write(buf, 0, len);
                }
            }
            // Catches a truncated body or an error page saved in place of the APK, which
            // getPackageArchiveInfo cannot parse.
            if (!checkFile(file)) {
                logger.warn("downloaded apk is not installable: " + file);
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setDataAndType(FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file), "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            }
            activity.startActivity(intent);
        } catch (Exception e) {
            logger.warn("apk download exp: " + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public interface DownloadInfoProvider {
        Object getUserData();

        Object getExtraData();

        float getMinProgress();

        float getMaxProgress();
    }
}
