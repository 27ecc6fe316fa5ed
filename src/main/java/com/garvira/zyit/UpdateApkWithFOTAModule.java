/*
 * Runs over-the-air updates for a React Native app: full APK installs and JS bundle zips, fetched
 * through the ZYFotaAPI SDK or by a plain HTTP download. JS calls the check and download methods,
 * which start a request and resolve their promise at once; results arrive later through the
 * listener callbacks, which keep the newest version, package type, title and content in fields and
 * send event maps to JS through emitEvent. timestampProgressDownload is both a busy flag and a
 * two-second throttle for progress events. A finished APK goes to the system installer, while a
 * bundle zip is extracted into the cache, recorded in SharedPreferences and older bundle folders
 * are pruned.
 */
package com.garvira.zyit;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.garvira.MainActivity;
import com.garvira.MainApplication;
import com.garvira.ZYIT;
import com.alnolor.sdk.ZYFotaAPI;
import com.alnolor.sdk.dao.ZYAppHotUpdateListener;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UpdateApkWithFOTAModule extends ReactContextBaseJavaModule implements ZYAppHotUpdateListener {
    /**
     * getName returns this value, so JS reaches the module under the same string that tags the log
     * lines.
     */
    String TAG="AppFotaModule";
    /**
     * These two values are passed to the SDK as the package type and are compared with
     * packUpdateType when a download finishes, to choose between install and installRN.
     */
    final String packType_APK="apk";
    final String packType_RNZip="rn";

    /**
     * Default id used by the *Self variants of the check and download methods.
     */
    final String appId= "YOUR_FOTA_APP_ID";

    /**
     * Only read here, in installRN; the "unzip" success event is sent only while it is true.
     */
    boolean shouldTipNewestVersionRN=true;
    /**
     * Reset to 0 whenever a download is claimed; download() stores each new integer percentage
     * here.
     */
    private int progressDownload=0;
    /**
     * 0 means idle. Starting a download sets it to 1, so a second start sees a value above 0 and
     * resolves false. Because 1 is far behind currentTimeMillis, the first progress report passes
     * the 2000 ms throttle at once. It is cleared at 100%, on failure, and in download()'s finally
     * block.
     */
    private long timestampProgressDownload=0;
    private String currentRNMainJSCodeDesc;
    /**
     * Name of the SharedPreferences file that records installed JS bundles.
     */
    private final String cacheWithRN="NewtonRN-bundle";
    /**
     * Key that stores the version of the latest extracted bundle.
     */
    private final String keyWithBundleCode="codeV-bundle-file-index";
    /**
     * Prefix joined to a version to form the key for its bundle path; for example, version "1.2.3"
     * gives "path-bundle-file-index-1.2.3".
     */
    private final String keyWithBundleFilesPrefPath="path-bundle-file-index-";
    private boolean shouldReloadReactNativeJS=false;
    /**
     * The fields from here through isForceUpdate are filled by a successful check callback, or by
     * downloadPackVersion, and read later by the download, install and event code.
     */
    String versionNewest;
    String packUpdateType;
    String newestTitle;
    String newestContentDesc;
    boolean isForceUpdate;
    public UpdateApkWithFOTAModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return TAG;
    }

    /**
     * Posts the emit onto the UI thread, so SDK callbacks and the HTTP download thread can both
     * call this. It needs MainActivity.getInstance() to be non-null.
     */
    private void emitEvent(WritableMap onlineUpdateResultMap) {
        MainActivity mainActivity=MainActivity.getInstance();
        mainActivity.runOnUiThread(()->  ZYIT.emitEvent(Contants.ZYFotaEventChange_APP, onlineUpdateResultMap));
    }

    /**
     * Opens the system package installer for the APK at apkPath and first sends an "install" event
     * to JS. Any exception, such as a missing file or a FileProvider setup problem, is printed and
     * swallowed, so the caller never sees a failure.
     */
    private void install(String apkPath){

        try {
            MainActivity mainActivity = MainActivity.getInstance();
            File file = new File(apkPath);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//判读版本是否在7.0以上
                mainActivity.getContentResolver();
                Uri contentUri = FileProvider.getUriForFile(mainActivity, "com.garvira.fileprovider", file);//在AndroidManifest中的android:authorities值
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }else{
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            }

            WritableMap onlineUpdateResultMap = Arguments.createMap();
            onlineUpdateResultMap.putString("func", "install");
            onlineUpdateResultMap.putInt("retcode", 1);
            onlineUpdateResultMap.putBoolean("isSuccess", true);
            onlineUpdateResultMap.putString("desc", "ready to install");
            emitEvent(onlineUpdateResultMap);
            Log.d(TAG, "前往安装 "+apkPath);
            mainActivity.startActivity(intent);

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * The listener interface requires this method. It is left empty because progress is handled by
     * callDownloadAPPUpdateProgress.
     */
    @Override
    @Deprecated
    public void callDownloadAPKUpdateProgress(int retcode, String retcodeDesc, String versionNewest, int progress) {
    }

    /**
     * Receives SDK download progress for both APK and bundle packages. A retcode of 1 means
     * success. It sends throttled "download" events, and at 100% it hands the file to install or
     * installRN, depending on packUpdateType.
     */
    @Override
    public void callDownloadAPPUpdateProgress(int retcode, String retcodeDesc, String versionNewest, File apkFilePath, int progress) {
        MainActivity mainActivity= MainActivity.getInstance();
        Log.d("FotaUpdate", "  callDownloadAppVer:"+(retcode!=1?retcode+" ,desc="+retcodeDesc:(progress+"%,  newV="+versionNewest+":"+apkFilePath)  ));

        boolean isSuccess=retcode==1;
        long t2=System.currentTimeMillis();
        // Throttles events to one per 2000 ms. For example, after a download is claimed (timestamp
        // 1), a report at time T is sent, one at T+500 is skipped, and one at T+2100 is sent.
        if(t2-timestampProgressDownload>2000 ){
            WritableMap onlineUpdateResultMap = Arguments.createMap();
            onlineUpdateResultMap.putString("func", "download");
            onlineUpdateResultMap.putInt("retcode", retcode);
            onlineUpdateResultMap.putBoolean("isSuccess", isSuccess);
            onlineUpdateResultMap.putString("packType",packUpdateType);

            onlineUpdateResultMap.putString("downloadFrom", "fota");
            // Only successful reports carry the file, desc, version and progress; a failure map
            // carries only its retcode and flags.
            if(isSuccess) {
                if (apkFilePath != null)
                    onlineUpdateResultMap.putString("file", apkFilePath.getAbsolutePath());
                onlineUpdateResultMap.putString("desc", retcodeDesc);
                onlineUpdateResultMap.putString("versionNewest", versionNewest);
                onlineUpdateResultMap.putInt("progress", progress);
            }
            emitEvent(onlineUpdateResultMap);
            timestampProgressDownload=t2;
        }
        if (progressDownload>0) {
            progressDownload=progress;
        }
        // Clearing the timestamp on completion or error releases the busy flag, so a new download
        // can be started.
        if(progress==100 || !isSuccess) timestampProgressDownload=0;
        // Acts only on a finished download that has a file and a live activity. A packUpdateType
        // other than "apk" or "rn" leads to no install.
        if(progress==100 && apkFilePath!=null && mainActivity!=null){

            if(packType_APK.equals(packUpdateType)){
                //下载成功后，前往提示安装
                install(apkFilePath.getAbsolutePath());
            }else if(packType_RNZip.equals(packUpdateType)){
                //下载成功后，解压安装RN热更新包
                installRN(apkFilePath);
            }

        }
    }

    /**
     * The listener interface requires this method. It is left empty because results are handled in
     * callCheckAppUpdateWithType.
     */
    @Override
    @Deprecated
    public void callCheckAppUpdate(int retcode, String retcodeDesc, boolean isNewest, boolean isForce, String versionCurrent, String versionNewest, String title, String contentDesc, String fileUrl) {
    }

    /**
     * Handles the SDK's version-check result. It checks that the published package name matches
     * this app, stores the newest release info, tests the minimum supported APK version, and sends
     * a "check" event that JS uses to decide on a download.
     */
    @Override
    public void callCheckAppUpdateWithType(int retcode, String retcodeDesc, boolean isNewest, boolean isForceUpdate, String versionCurrent, String versionNewest, String updateTitle, String updateContent, String urlDownloadApk, String pkgName, String packType, String minSupportedApkVersion) {
        MainActivity mainActivity=MainActivity.getInstance();
        boolean isSuccess=retcode==1;

        String packageName=MainApplication.getInstance().getPackageName();
        boolean isSamePkg=packageName.equals(pkgName);

        boolean isSupportMin;
        String packageNameTips="";
        // A release published for a different package name turns a success into a failure. The tip
        // is only added to the log line.
        if(retcode==1&&!isSamePkg){
            isSuccess=false;
            packageNameTips=("（❌错误：发布的APP["+pkgName+"]与本APP包名["+packageName+"]不匹配，不是同一个APP）");
        }

        // Replaces each two-character sequence backslash-n in the server text with a real newline;
        // a null text becomes "".
        String content=updateContent==null?"":updateContent.replace("\\n","\n");

        // The fields are overwritten only on success, so a failed check leaves the earlier release
        // info for later download calls.
        if(retcode==1){
            this.versionNewest=versionNewest;
            this.packUpdateType=packType;

            this.newestTitle=updateTitle;
            this.newestContentDesc=content;
            this.isForceUpdate=isForceUpdate;
        }
        Log.d("FotaUpdate", Thread.currentThread()+packageNameTips+",(pack:"+packType+"). callCheckAppUpdate.retcode="+retcode+(retcode!=1?(" ,desc="+retcodeDesc):(", isNewest="+(isNewest?"无需更新":"待更新") +" ,force="+(isForceUpdate)+" ,curVer="+versionCurrent+", newV="+(versionNewest) +"(minSupportApkV:"+minSupportedApkVersion+"),"+updateTitle+"\n"+updateContent ) ) );

        // The app is supported when no minimum is given or when the installed versionName is at
        // least the minimum. For example, installed "2.1" with minimum "2.0.5": 2 equals 2, then 1
        // > 0, so true. Installed "1.9" with minimum "2.0": 1 < 2, so false.
        if(TextUtils.isEmpty(minSupportedApkVersion)||checkSelfIsNewestVersion(minSupportedApkVersion)){
            isSupportMin=true;
        }else{
            isSupportMin=false;
        }

        WritableMap onlineUpdateResultMap = Arguments.createMap();
        onlineUpdateResultMap.putString("func", "check");
        onlineUpdateResultMap.putInt("retcode", retcode);
        // JS sees success only when the retcode, the package name and the minimum-version test all
        // pass.
        onlineUpdateResultMap.putBoolean("isSuccess", isSuccess&&isSupportMin);
        onlineUpdateResultMap.putString("desc", retcodeDesc);
        onlineUpdateResultMap.putString("packType", packType);
        onlineUpdateResultMap.putBoolean("isSamePkg", isSamePkg);
        if(retcode==1) {
            onlineUpdateResultMap.putString("packageName", pkgName);
            onlineUpdateResultMap.putString("versionNewest", versionNewest);
            onlineUpdateResultMap.putString("updateTitle", updateTitle);
            onlineUpdateResultMap.putString("updateContent", content);
            onlineUpdateResultMap.putBoolean("isForceUpdate", isForceUpdate);
            onlineUpdateResultMap.putBoolean("isNewest", isNewest);

            // minApkVer and isSupportMin are omitted only when the server sent null; an empty
            // string is still included, with isSupportMin true.
            if (minSupportedApkVersion != null) {
                onlineUpdateResultMap.putString("minApkVer", minSupportedApkVersion);
                onlineUpdateResultMap.putBoolean("isSupportMin", isSupportMin);
            }
            onlineUpdateResultMap.putString("url", urlDownloadApk);
        }
        emitEvent(onlineUpdateResultMap);

    }

    /**
     * Sends a "closeConnect" failure event (retcode -1) when the SDK reports that its connection
     * closed.
     */
    @Override
    public void onCloseConnectToFota() {
        WritableMap onlineUpdateResultMap = Arguments.createMap();
        onlineUpdateResultMap.putString("func", "closeConnect");
        onlineUpdateResultMap.putInt("retcode", -1);
        onlineUpdateResultMap.putBoolean("isSuccess", false);
        onlineUpdateResultMap.putString("packType", packUpdateType);
        emitEvent(onlineUpdateResultMap);
    }

    /**
     * Asks the SDK whether a newer APK exists than the installed versionName. The promise resolves
     * true as soon as the request is issued; the real answer arrives through
     * callCheckAppUpdateWithType.
     */
    @ReactMethod
    public void checkAppVersion(String appId,Promise promise){
        MainActivity mainActivity=MainActivity.getInstance();
        String version = MainApplication.getInstance().getVersionName();

        int versionCode=MainApplication.getInstance().getVersionCode();

        ZYFotaAPI.getInstance(mainActivity).checkAppOrHotVersionIsNewestWithUpdate(mainActivity,mainActivity.getPackageName(), 1,appId, version,packType_APK,this);
        promise.resolve(true);
    }
    @ReactMethod
    public void checkAppVersionSelf(Promise promise){
        checkAppVersion(this.appId,promise);
    }
    /**
     * Same as checkAppVersion, but for the JS bundle: the caller passes the current bundle
     * version, and the package type is "rn".
     */
    @ReactMethod  //检查react-native APP的版本
    public void checkRNAppVersion(String version,String appId,Promise promise){//REACT_NAVTIVE包版本
        MainActivity mainActivity=MainActivity.getInstance();
        ZYFotaAPI.getInstance(mainActivity).checkAppOrHotVersionIsNewestWithUpdate(mainActivity,mainActivity.getPackageName(), 1,appId, version, packType_RNZip,this);
        promise.resolve(true);

    }

    @ReactMethod
    public void checkRNAppVersionSelf(String version,Promise promise){//REACT_NAVTIVE包版本
        checkRNAppVersion(version,appId,promise);
    }
    /**
     * Starts an SDK APK download of the version found by the last successful check. It resolves
     * false if a download is already running. It also resolves false, and releases the busy flag,
     * when no check has set versionNewest.
     */
    @ReactMethod
    public void downloadApkVersion(String appId,Promise promise){
        MainActivity mainActivity=MainActivity.getInstance();
        if(timestampProgressDownload>0){
            promise.resolve(false);
            return;
        }else{
            progressDownload=0;
            timestampProgressDownload=1;
        }
        if(versionNewest!=null)
        ZYFotaAPI.getInstance(mainActivity).downloadApkOrHotToUpdate(100,mainActivity,mainActivity.getPackageName(),1,appId, versionNewest,packType_APK,this);
        else timestampProgressDownload=0;
        promise.resolve(versionNewest!=null);

    }
    @ReactMethod
    public void downloadApkVersionSelf(Promise promise){
        downloadApkVersion(appId,promise);
    }
    /**
     * Unlike the other download methods, the caller supplies the version and package type here, so
     * no earlier check is needed. Both values are stored, so completion in
     * callDownloadAPPUpdateProgress routes the file by this packType.
     */
    @ReactMethod
    public void downloadPackVersion(String versionCode,String appId,String packType,Promise promise){
        if(timestampProgressDownload>0){
            promise.resolve(false);
            return;
        }else{
            progressDownload=0;
            timestampProgressDownload=1;
        }

        packUpdateType=packType;
        versionNewest=versionCode;
        MainActivity mainActivity=MainActivity.getInstance();
        ZYFotaAPI.getInstance(mainActivity).downloadApkOrHotToUpdate(mainActivity,mainActivity.getPackageName(), 1,appId, versionCode,packType,this);
        promise.resolve(true);

    }
    /**
     * Bundle counterpart of downloadApkVersion: it needs versionNewest from an earlier "rn" check
     * and rejects the call while another download holds the busy flag.
     */
    @ReactMethod
    public void downloadRNAppVersion(String appId,Promise promise){
        if(timestampProgressDownload>0){
            promise.resolve(false);
            return;
        }else{
            progressDownload=0;
            timestampProgressDownload=1;
        }
        MainActivity mainActivity=MainActivity.getInstance();
        if(versionNewest!=null)
            ZYFotaAPI.getInstance(mainActivity).downloadApkOrHotToUpdate(30,mainActivity,mainActivity.getPackageName(), 1,appId, versionNewest,packType_RNZip,this);
        else timestampProgressDownload=0;
        promise.resolve(versionNewest!=null);

    }
    @ReactMethod
    public void downloadRNAppVersionSelf(Promise promise){
        downloadRNAppVersion(appId,promise);
    }

    /**
     * Downloads an APK from a given URL on a new thread and resolves true at once; download()
     * reports progress and the result through "http" download events. The file is named after
     * versionNewest in the external cache directory; for example, "2.0.1" gives ".../2.0.1.apk".
     */
    @ReactMethod
    public void downloadHttpApkVersion(String downloadApkUrl, Promise promise){   //具体下载http状态通知事件，由download函数发送返回结果

        if(timestampProgressDownload>0){
            promise.resolve(false);
            return;
        }else{
            progressDownload=0;
            timestampProgressDownload=1;
        }
        String version = MainApplication.getInstance().getVersionName();

        MainActivity mainActivity=MainActivity.getInstance();
        File file = mainActivity.getExternalCacheDir();
        String apkFile=file.getAbsolutePath()+"/"+versionNewest+".apk";

        new Thread(() -> {
            download(downloadApkUrl,apkFile);
        }).start();
        promise.resolve(true);
    }

    /**
     * Restarts the UI so React Native starts over. If the host already holds a React instance, it
     * is cleared. The activity is then finished and relaunched through MainActivity.getInstance().
     * A null host returns without restarting.
     */
    @ReactMethod
    public void restartAppWithReloadJS(){
        Log.d("NewtonRN", "after fotaUpdate. restart app");

        shouldReloadReactNativeJS=true;

            ReactNativeHost reactNativeHost=MainApplication.getInstance().getReactNativeHost();
            if(reactNativeHost==null){
                return;
            }

            if(reactNativeHost.hasInstance()){
                Log.d("NewtonRN", "...clear app.getJSModuleName:"+ MainActivity.getInstance().getRootView().getJSModuleName());
                reactNativeHost.clear();

                Log.d("NewtonRN", "--->>>>>to run app after clear app.getJSModuleName:"+ MainActivity.getInstance().getRootView().getJSModuleName());
            }

            MainActivity.getInstance().finish();
            MainActivity.getInstance().startActivity(new Intent(MainActivity.getInstance(), MainActivity.class));

    }

    /**
     * 安装RN 热更新包
     * @param apkFile
     */
    private void installRN(File apkFile) {
        // Installs a downloaded bundle zip. The file is moved to
        // cache/bundles/<version>-bundle.android.zip and extracted into bundles/<version>/, where
        // index.android.bundle is located. Its path and version are then saved in
        // SharedPreferences, older bundles are pruned, and "unzip" success is sent. Any exception
        // becomes an unzip failure with retcode 0.
        try{
            String toPublishRNVersion=versionNewest;

            File rnPath = MainActivity.getInstance().getCacheDir();
            String bundleFileDirPath=rnPath.getAbsolutePath()+"/bundles/";
            File bundleFileDir=new File(bundleFileDirPath);
            if(!bundleFileDir.exists()){
                bundleFileDir.mkdirs();
            }
            String bundleFilePath=bundleFileDirPath;

            MainActivity mainActivity=MainActivity.getInstance();

            SharedPreferences sp_bundle_path = mainActivity.getSharedPreferences(cacheWithRN, Context.MODE_PRIVATE);
            String bundlePathStored=sp_bundle_path.getString(keyWithBundleFilesPrefPath+toPublishRNVersion,"");

                if (rnPath!=null && rnPath.exists()) {
                    File zipDownloadFile = new File(bundleFileDirPath+toPublishRNVersion+"-bundle.android.zip");
                    // If the rename fails, the next lines fall back to extracting the original
                    // download file where it is.
                    boolean booReName=apkFile.renameTo(zipDownloadFile);

                    Log.d(TAG, "..booReName:"+booReName+", exists:"+apkFile.exists()+"=>"+zipDownloadFile.exists()+"... file:"+apkFile+"=>"+zipDownloadFile);
                    if(zipDownloadFile.exists()) apkFile=zipDownloadFile;

                        // A single 1 MiB buffer is reused for every entry in the archive.
                        int BUFFER_SIZE = 1 * 1024 * 1024;
                        byte[] buffer = new byte[BUFFER_SIZE];
                        OutputStream os = null;
                        InputStream is = null;

                        boolean hadFindBundleFile=false;

                        // bundleFileDirPath already ends in "/", so this path holds a double
                        // slash; java.io.File normalizes it, for example to ".../bundles/1.2.3".
                        String unzipFolder = bundleFileDirPath + "/" + toPublishRNVersion ;
                        File dir = new File(unzipFolder);

                        // 解压
                        ZipFile zipFile = new ZipFile(zipDownloadFile.exists() ? zipDownloadFile : apkFile);
                        try {
                        Enumeration<?> e = zipFile.entries();
                        ZipEntry zipEntry = null;
                        while (e.hasMoreElements()) {
                            zipEntry = (ZipEntry) e.nextElement();
                            is = zipFile.getInputStream(zipEntry);
                            String unzipFullName = dir.getPath() + "/";
                            String destFileName = unzipFullName + zipEntry.getName();
                            // Rejects any entry whose canonical path would fall outside the target
                            // folder, such as "../../x". The IOException reaches the outer catch
                            // and is reported as an unzip failure.
                            if (!new File(destFileName).getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                                throw new IOException("invalid zip entry: " + zipEntry.getName());
                            }

                            // The bundle is matched by its last path segment anywhere in the
                            // archive, and a later match replaces an earlier one. For example,
                            // "dist/index.android.bundle" gives bundleFilePath = dir +
                            // "/dist/index.android.bundle".
                            String[] itemNames = zipEntry.getName().split("/");
                            String itemName = itemNames[itemNames.length-1].trim();
                            if (itemName.equals("index.android.bundle")) {
                                bundleFilePath=destFileName;
                                hadFindBundleFile=true;
                            }
                            // For a nested entry such as "a/b/c.js", each parent level (dir/a,
                            // then dir/a/b) is created in turn. A non-directory already using a
                            // parent's name is deleted first, so that mkdirs can succeed.
                            if (zipEntry.getName().contains("/")) {
                                String itemDestName="";
                                for(int i=0;i<itemNames.length-1;i++) {
                                    File itemNameItem2 = new File(unzipFullName + itemDestName, itemNames[i]);
                                    if (!itemNameItem2.isDirectory()) {
                                        itemNameItem2.delete();
                                        Log.d("NewtonRN","itemNames.len="+itemNames.length+"解压时， delete Item的父文件 ，canWrite="+itemNameItem2.canWrite()+",isDir="+itemNameItem2.isDirectory()+","+itemDestName+"::"+itemNameItem2.getPath());
                                    }
                                    if(!itemNameItem2.exists()) {
                                        itemNameItem2.mkdirs();
                                        Log.d("NewtonRN",itemNames.length+" 解压， ,add Item的父文件 ，canWrite="+itemNameItem2.canWrite()+",isDir="+itemNameItem2.isDirectory()+","+itemDestName+"::"+itemNameItem2.getPath());
                                    }
                                    itemDestName+=itemNames[i]+"/";
                                }
                                // An entry ending in "/", or with a blank last segment, only
                                // describes a directory. Its stream is closed and no file is
                                // written for it.
                                if(zipEntry.getName().lastIndexOf("/")==zipEntry.getName().length()-1 || itemName.trim().length()<1){
                                    Log.w("NewtonRN","解压， , Item只是目录哦 "+zipEntry.getName());
                                    is.close();
                                    continue;
                                }
                            }
                            // FileOutputStream truncates any existing file, so a re-extracted
                            // version overwrites its old contents.
                            File file = new File(unzipFullName + "/" + zipEntry.getName());
                            Log.d("NewtonRN","----->解压 ："+zipEntry.getName()+",isDir="+zipEntry.isDirectory()+"=="+file.isDirectory()+" ,exists="+file.exists()    +",canWrite="+file.canWrite()+",parent="+file.getParent()+",,path="+file.getPath());
                            os = new FileOutputStream(file);
                            // 读取文件
                            int len = -1;
                            while ((len = is.read(buffer)) != -1) {
                                os.write(buffer, 0, len);
                                os.flush();
                            }
                            os.close();
                            is.close();
                        }
                        } finally {
                            // Runs even when an entry throws, closing the archive and the last
                            // output stream that was opened.
                            zipFile.close();
                            if (os != null) os.close();
                        }

                        // The bundle is recorded only when one was found. commit() writes
                        // synchronously, so the stored version and path are saved before old
                        // folders are pruned and JS is told.
                        if(hadFindBundleFile) {
                            SharedPreferences.Editor editZipFile = sp_bundle_path.edit();
                            editZipFile.putString(keyWithBundleCode, toPublishRNVersion);
                            editZipFile.putString(keyWithBundleFilesPrefPath + toPublishRNVersion, bundleFilePath);
                            editZipFile.commit();
                            Boolean isForeground=MainApplication.getInstance().isForeground();
                                Log.i("NewtonRN", hadFindBundleFile + ":hadFindBundleFile, NewestVersionRN:"+toPublishRNVersion + ",isForeground="+MainApplication.getInstance().isForeground()+", 下载结束Bundle zip. ::" + bundleFilePath + " ，File.exists()=" + (new File(bundleFilePath).exists()) + " :" + bundleFilePath);

                                // The returned value is not used; deleteOtherDownloadFile returns
                                // false on every path.
                                boolean removeLastFileVersionBundles = deleteOtherDownloadFile(toPublishRNVersion,bundleFileDir);

                            // The success event is sent only while the app is in the foreground
                            // with a live activity; otherwise the bundle is still recorded, with
                            // no event.
                            if(shouldTipNewestVersionRN){
                                if( isForeground &&   mainActivity!=null){
                                    Log.d("NewtonRN", "...isForeground="+isForeground+",,,"+mainActivity);
                                    String desc=this.newestContentDesc;
                                    WritableMap onlineUpdateResultMap = Arguments.createMap();
                                    onlineUpdateResultMap.putString("func", "unzip");
                                    onlineUpdateResultMap.putInt("retcode", 1);
                                    onlineUpdateResultMap.putBoolean("isSuccess", true);
                                    onlineUpdateResultMap.putString("desc", desc);
                                    onlineUpdateResultMap.putString("versionNewest", versionNewest);
                                    onlineUpdateResultMap.putString("packType", packUpdateType);
                                    onlineUpdateResultMap.putInt("progress", 100);

                                    onlineUpdateResultMap.putString("updateTitle", newestTitle);
                                    onlineUpdateResultMap.putString("updateContent", this.newestContentDesc);
                                    onlineUpdateResultMap.putBoolean("isForceUpdate", isForceUpdate);
                                    emitEvent(onlineUpdateResultMap);//安卓 --> JS
                                }
                            }

                        }else {
                            // retcode 10 means the archive held no index.android.bundle. The files
                            // already extracted stay in place and nothing is recorded.
                            emitUnzipFailure(10, "not found index.android.bundle");

                        }

                }

        }catch(Exception e){
            Log.w("NewtonRN", "下载zip 结束Exp="+e);
            emitUnzipFailure(0, "unzip failure.exp:"+e);
            e.printStackTrace();
        }

    }

    /**
     * Sends an "unzip" failure event to JS with the given retcode and description, reporting
     * progress 0.
     */
    private void emitUnzipFailure(int retcode, String desc){
        WritableMap onlineUpdateResultMap = Arguments.createMap();
        onlineUpdateResultMap.putString("func", "unzip");
        onlineUpdateResultMap.putInt("retcode", retcode);
        onlineUpdateResultMap.putBoolean("isSuccess", false);
        onlineUpdateResultMap.putString("packType", packUpdateType);
        onlineUpdateResultMap.putString("desc", desc);
        onlineUpdateResultMap.putString("versionNewest", versionNewest);
        onlineUpdateResultMap.putInt("progress", 0);
        emitEvent(onlineUpdateResultMap);
    }

    /**
     * Prunes cache/bundles in two passes. The first deletes any non-directory whose name contains
     * "-bundle.android.zip", including the zip just extracted, and collects every version folder
     * except the current one, tracking the highest version name among them. The second deletes the
     * collected folders except that highest one, which is kept as the previous bundle. For
     * example, with folders 1.0.0, 1.1.0 and 1.2.0 and current 1.2.0, 1.1.0 is kept and 1.0.0 is
     * deleted.
     */
    private boolean deleteOtherDownloadFile(String toPublishRNVersion,File bundleFileDir){

        //删除旧版本的文件
        File[] fileVersion = bundleFileDir.listFiles();
        ArrayList<File> delDirs=new ArrayList<>();


        String lastJSRNVersion="";
        if(fileVersion!=null && fileVersion.length>0){
            for (File deleteFile : fileVersion) {
                String fileName=deleteFile.getName();
                String parentName=deleteFile.getParent();
                boolean hadDelete=false;
                boolean shouldDelFile=fileName.contains("-bundle.android.zip");
                if(deleteFile.isDirectory()){
                    if(fileName.equals(toPublishRNVersion)){
                        Log.d("NewtonRN", "find newest Version file");
                    }else{
                        // checkIsNewestVersion returns true on equal or greater, so the maximum is
                        // found whatever order listFiles returns the folders in.
                        if(checkIsNewestVersion(0,fileName, 0,lastJSRNVersion)){
                            lastJSRNVersion=fileName;
                        }
                        delDirs.add(deleteFile);//对目录删除需要放到后面，都则这个循环会边删除边读取，不在正常流程循环中
                        shouldDelFile=true;
                    }
                }
                // Plain files are deleted right away; folders wait for the second loop.
                if(shouldDelFile&&!deleteFile.isDirectory()){
                    hadDelete = deleteFile.delete();
                }

                Log.d("NewtonRN", hadDelete+"...should delete file: " + (shouldDelFile?"\uD83C\uDE51\uFE0F":"\u274C")+", fileName="+fileName+", parentName="+parentName+", "+deleteFile.getAbsolutePath());


            }
            for (File deleteFile : delDirs) {
                boolean hadDelete=false;
                String fileName=deleteFile.getName();
                String parentName=deleteFile.getParent();
                if(fileName.equals(toPublishRNVersion) || fileName.equals(lastJSRNVersion)){
                    Log.d("NewtonRN", "find newest or last Version file");
                }else{
                    hadDelete=deleteFileOrDir(deleteFile);
                    Log.d("NewtonRN", "删除目录："+deleteFile);
                }

                Log.d("NewtonRN", hadDelete+"...had delete file: " + (hadDelete?"\uD83D\uDC4C\uFE0F":"\u274C")+", fileName="+fileName+", parentName="+parentName+", "+deleteFile.getAbsolutePath());


            }
        }
        return false;
    }

    //递归删除文件及文件夹
    private boolean deleteFileOrDir(File fDelete){

        // Deletes depth-first and returns true only when every child and the directory itself were
        // removed. After the first failure no further children are tried, and the directory is
        // left in place.
        boolean isOK=false;
        if (fDelete.isDirectory()){
            File[] fFilesDir = fDelete.listFiles();
            isOK=true;
            for (File fileSub : fFilesDir) {
                if (isOK) {
                    isOK = deleteFileOrDir(fileSub);
                } else {
                    isOK = false;
                    break;
                }
            }
            if(isOK){
                isOK=fDelete.delete();
            }
            Log.d("NewtonRN", "delete Dir:"+fDelete.getName()+", "+fDelete);
        }else{
            isOK= fDelete.delete();
        }
        return isOK;
    }

    /**
     * Fetches the APK over HTTP, accepting only status 200. Data is written to "<path>.temp", and
     * only after a complete read is it renamed to the final path and installed, so an interrupted
     * download never sits at the final path. Returns true only after install is called.
     */
    private boolean download(String downloadApkUrl, String apkSavedPath) {
        HttpURLConnection conn = null;
        InputStream is = null;
        OutputStream fos = null;
        try {
            long t_t0=System.currentTimeMillis();
            MainActivity mainActivity=MainActivity.getInstance();
            Log.d(TAG,"NewtonRN download.url="+downloadApkUrl);
            URL url = new URL(downloadApkUrl);
            conn = (HttpURLConnection) url.openConnection();
            int code = conn.getResponseCode();
            if (code == 200) {
                is = conn.getInputStream();

                int BUFFER_SIZE = 1 * 1024 * 1024;
                byte[] buffer = new byte[BUFFER_SIZE];


                File apkSavedFileTemp=new File(apkSavedPath+".temp");
                if(apkSavedFileTemp.exists()){
                    apkSavedFileTemp.delete();
                }

                fos = new FileOutputStream(apkSavedFileTemp);
                int totalSize = conn.getContentLength();

                int available=is.available();
                // When the reported content length is 0, the bytes immediately available are used
                // as the total instead.
                int lengthContent=totalSize==0?available:totalSize;
                int lenContent2=lengthContent;
                mainActivity.runOnUiThread(()->   Log.d(TAG,"start NewtonRN download.totalSize="+lenContent2) );
                Log.d(TAG,"available="+available+",lengthContent="+totalSize+" NewtonRN t="+(System.currentTimeMillis()-t_t0)+", url="+downloadApkUrl+": return len="+conn.getContentLength()+"  "+is.available()+" result="+code);
                int totalCnt = 0;
                int progress=0;
                int len;
                while ((len = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);

                    totalCnt += len;
                    // Progress is 100 * bytesRead / total. For example, 5,000,000 of 20,000,000
                    // bytes gives 25.
                    float dProgress=100f*totalCnt/lengthContent;
                    int iProgress=(int) (100f*totalCnt/lengthContent);
                    Log.i(TAG,"NewtonRN 下载新版本APP:"+totalCnt+"/"+lengthContent+", progress="+iProgress+","+dProgress    );
                    // If the activity is destroyed, the download stops and returns false. The
                    // finally block still closes the streams and clears the busy flag.
                    if(mainActivity!=null && !mainActivity.isDestroyed()){
                        // Progress is sent only when the integer percentage rises and at least
                        // 2000 ms have passed since the last event. Claiming a download sets the
                        // timestamp to 1, so the first rise is sent at once.
                        if(iProgress>progress){
                            long tNow=System.currentTimeMillis();
                            Log.d(TAG,totalCnt+" NewtonRN download.progress="+ iProgress);
                            if(tNow-timestampProgressDownload>2000 ){
                                emitEventDownloadHttpProgress(true,iProgress,"download...");
                                timestampProgressDownload=tNow;
                            }

                            progressDownload=iProgress;
                            progress=iProgress;
                        }
                    }else {
                        Log.w(TAG,"NewtonRN APP已退出，停止下载新版本APP");
                        is.close();
                        return false;
                    }

                }

                {
                    Log.w(TAG,available+"=="+totalSize+" NewtonRN t="+(System.currentTimeMillis()-t_t0)+", url="+downloadApkUrl+": return len="+conn.getContentLength()+"  "+is.available()+" result="+code);
                }
                fos.flush();fos.close();

                File apkSavedFile=new File(apkSavedPath);
                // Clears any previous file at the final path so the temp file can be renamed onto
                // it.
                if(apkSavedFile.exists()){
                    apkSavedFile.delete();
                }
                apkSavedFileTemp.renameTo(apkSavedFile);
                install(apkSavedPath);
                return true;


            }else{
                emitEventDownloadHttpProgress(false,0,"download failure.http.response:"+code);
                System.out.println(downloadApkUrl+"   code result="+code );

            }
        } catch (Exception e) {
            emitEventDownloadHttpProgress(false,0,"download failure.http.exp:"+e);
            Log.w(TAG, "NewtonRN.downloadApk.exp:"+e);

            e.printStackTrace();
        } finally {
            closeQuietly(fos);
            closeQuietly(is);
            if (conn != null) conn.disconnect();
            // Runs on success, HTTP error, exception or abort, so another download can always be
            // started afterwards.
            timestampProgressDownload=0;
        }

        return false;
    }

    /**
     * Closes the stream, ignoring both null and any close failure, so cleanup in finally cannot
     * throw.
     */
    private void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds a "download" event for the HTTP path. downloadFrom "http" tells it apart from SDK
     * events, and retcode is 1 or 0 to match isSuccess.
     */
    private void emitEventDownloadHttpProgress(boolean isSuccess, int progressInt, String desc) {
        WritableMap onlineUpdateResultMap = Arguments.createMap();
        onlineUpdateResultMap.putString("func", "download");
        onlineUpdateResultMap.putInt("retcode", (isSuccess?1:0));
        onlineUpdateResultMap.putBoolean("isSuccess", isSuccess);
        onlineUpdateResultMap.putString("downloadFrom", "http");

        onlineUpdateResultMap.putString("packType", packUpdateType);

        if(isSuccess) {
            onlineUpdateResultMap.putString("desc", desc);
            onlineUpdateResultMap.putString("versionNewest", versionNewest);
            onlineUpdateResultMap.putInt("progress", progressInt);
        }
        emitEvent( onlineUpdateResultMap);
    }
    /**
     * Dots and commas both split segments, and each segment is parsed by StrParseToNum with 0 as
     * the default. For example, "1.10.2" gives [1, 10, 2].
     */
    public static int[] getSplitVersionIntVs(String v1NowVer) {
        String[] pEx = v1NowVer.replace(".", ",").split(",");

        int[] nowVers=new int[pEx.length ];
        for (int i=0;i<pEx.length;i++){
            int vInt = StrParseToNum.parseToInt( pEx[i], 0);
            nowVers[i]=vInt;
        }
        return nowVers;
    }
    /**
     * True when the installed versionName is at least v2, comparing segment by segment.
     */
    public static boolean checkSelfIsNewestVersion(String v2NewVer){
        String version=MainApplication.getInstance().getVersionName();
        return checkIsNewestVersion(0,version, 0,v2NewVer);
    }
    /**
     * 判断是否是最新版本
     * @param code1Now
     * @param v1NowVer
     * @param code2
     * @param v2
     * @return true 无更新版本
     */
    public static boolean checkIsNewestVersion(int code1Now, String v1NowVer, int code2, String v2) {

        // Returns true when v1NowVer is not older than v2, meaning no update. A positive code2 is
        // checked first: if code1Now is below it, the result is false without comparing strings.
        // Segments are compared numerically, missing ones count as 0, and the first difference
        // decides. For example, "1.2" against "1.2.0" is equal, so true; "1.2" against "1.10"
        // gives 2 < 10, so false.
        boolean isOk=true;

        if(code2>0){
            isOk=code1Now>=code2;
            if(!isOk){
                return false;
            }
        }

        int[] nowVers=getSplitVersionIntVs(v1NowVer);
        int[] newVers=getSplitVersionIntVs(v2);
        int nowVNum = nowVers.length;
        int newVNum = newVers.length;

        Log.d("UpdateApk", "version compare:"+v1NowVer+",  "+v2);

        // When every segment is equal, no branch breaks the loop, and isOk keeps its starting
        // value of true.
        for (int i = 0; i < Math.max(nowVNum , newVNum); i++) {
            int vCodeNow=i>= nowVNum ?0: nowVers[i];
            int vCodeNew=i>= newVNum ?0: newVers[i];
            if (vCodeNow < vCodeNew) {
                isOk=false;
                Log.d("UpdateApk", ""+i+":(" + vCodeNow + "<" + vCodeNew + "),"+"return 新版本："+v2);
                break;
            }else if(vCodeNow > vCodeNew){
                Log.d("UpdateApk", ""+i+":(" + vCodeNow + "<" + vCodeNew + "),"+"return 没有新版本, now:"+v1NowVer);
                isOk=true;
                break;
            }
        }

        return isOk;
    }

}
