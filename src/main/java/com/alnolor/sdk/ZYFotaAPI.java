/*
 * Client-side entry point for over-the-air updates. It is a process-wide singleton that queues app
 * version checks, APK or hot-update downloads, device firmware and profile checks, downloads and
 * version uploads onto one worker thread, and sends each request over the shared FotaConnector.
 * Each queued request takes the fair lock, raises pendingRequests and installs a protocol handler
 * on the connector. It then waits on responseCondition until the handler's completion runnable
 * zeroes the counter and signals, or until a per-request timeout ends, so requests run one after
 * another. Failures caught here are posted through the main-looper Handler, which is also passed
 * to each handler. Server domain and port are loaded from SharedPreferences on the first
 * getInstance call, written back by the setters, and applied by restarting the connector on the
 * worker thread.
 */
package com.alnolor.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alnolor.sdk.dao.ZYAppHotUpdateListener;
import com.alnolor.sdk.dao.ZYAppUpdateListener;
import com.alnolor.sdk.dao.ZYBleDevUpdateListener;
import com.alnolor.sdk.dao.ZYDevUpdateListener;
import com.alnolor.sdk.dao.ZYListener;
import com.alnolor.sdk.fota.ApkDownloader;
import com.alnolor.sdk.fota.ClientCheckAPPVersionHandler;
import com.alnolor.sdk.fota.ClientCheckDevVersionHandler;
import com.alnolor.sdk.fota.ClientDownload0Handler;
import com.alnolor.sdk.fota.ClientDownloadAPKHandler;
import com.alnolor.sdk.fota.ClientDownloadDevProfileHandler;
import com.alnolor.sdk.fota.ClientDownloadHandler;
import com.alnolor.sdk.fota.ClientGetDevProgressHandler;
import com.alnolor.sdk.fota.ClientUploadBinVersionHandler;
import com.alnolor.sdk.fota.ClientUploadProfileVersionHandler;
import com.alnolor.sdk.fota.FotaConnector;
import com.alnolor.sdk.fota.tcpdecoder.ReceiveListener;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZYFotaAPI {
	/**
	 * Preference keys under which setFotaDomain and setFotaPort persist the server address;
	 * getInstance reads them back from the "alnolor.sdk" preferences file.
	 */
	private static final String DOMAIN_KEY="zyit.app.fota.domain";
	private static final String PORT_KEY="zyit.app.fota.port";
	/**
	 * Created on the first getInstance call and shared for the process; the request runnables
	 * reach the connector through this field rather than through this.
	 */
	private static ZYFotaAPI instance=null;
	/**
	 * Starts at 0, is set to -1 once a disconnect (negative code) has been reported, and otherwise
	 * holds the latest non-negative code; this lets the two callbacks below report a dropped
	 * connection only once.
	 */
	private int connectionState=0;
	private static final Logger logger = LoggerFactory.getLogger(ZYFotaAPI.class);
	private FotaConnector fotaClient;
	/**
	 * Fair lock guarding pendingRequests and lastRequestTime. Each worker request holds it from
	 * its start until await releases it, so a completion runnable on another thread cannot signal
	 * before the wait has begun.
	 */
	private ReentrantLock lock=new ReentrantLock(true);
	private Condition responseCondition=lock.newCondition();
	/**
	 * Number of requests waiting for a reply: raised before a handler is installed, and zeroed by
	 * the handler's completion runnable, by the timeout path or by shutdown.
	 */
	private int pendingRequests;
	/**
	 * Start time of the latest request in epoch milliseconds; only the debug timing logs read it.
	 */
	private long lastRequestTime=0l;

	/**
	 * Posts listener calls to the main looper, so UI code can handle them directly.
	 */
	private Handler mainHandler=new Handler(Looper.getMainLooper());

	/**
	 * Current server host and port, filled from preferences or the FotaConnector defaults on the
	 * first getInstance call and changed by the setters.
	 */
	private String fotaDomain;
	private int fotaPort;
	private SharedPreferences prefs;
	private ZYDevUpdateListener devListener;
	private String deviceKey;

	/**
	 * 设备版本检查结果回调
	 */
	private ZYListener.getStringInfo devVersionInfoCallback = new ZYListener.getStringInfo() {
		@Override
		public void callBackString(String result, final int code, String msg) {
			// These defaults are reported when the code is not 1, the result is null or the JSON
			// fails to parse: newest, not forced, no versions.
			boolean forceUpdate=false;
			boolean isNewest=true;
			String currentVer=null;
			String newestVer=null;
			if (code==1 && result!=null) {
				try {
					JSONObject object=new JSONObject(result);
					// A missing "newest" key yields false here, unlike the true default above;
					// force_update counts only when it equals exactly 1.
					isNewest=object.optBoolean("newest");
					if (object.optInt("force_update")==1)
						forceUpdate=true;
					currentVer=object.optString("currentVer");
					newestVer=object.optString("newestVer");
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
			}
			if (devListener!=null) {
				// A negative code means the connection failed. Once connectionState is already
				// negative the event is dropped before posting, and the check on the main thread
				// stops a second queued post from repeating it.
				if (code<0 && connectionState<0)
					return;
				final boolean newest=isNewest;
				final boolean force=forceUpdate;
				final String current=currentVer;
				final String latest=newestVer;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (code<0) {
							//连接断开只通知一次
							if (connectionState>=0) {
								connectionState=-1;
								// Code -1 is reported only as a closed connection; other negative
								// codes go to the update callback with the default values.
								if (code==-1) {
									devListener.onCloseConnectToFota();
									return;
								}
								devListener.callCheckDevUpdate(code, deviceKey, newest, force, current, latest);
							}
						} else {
							// A non-negative code resets the state, so a later failure is reported
							// again.
							connectionState=code;
							devListener.callCheckDevUpdate(code, deviceKey, newest, force, current, latest);
						}
					}
				});
			}
		}
	};

	/**
	 * 设备升级进度回调
	 */
	private ZYListener.getStringInfo devProgressInfoCallback = new ZYListener.getStringInfo() {
		@Override
		public void callBackString(String result, final int code, String msg) {
			int percentage;
			// The percentage is read from the "percentage" key only for code 1 with a result;
			// every other case, including bad JSON, reports 0.
			if (code==1 && result!=null) {
				try {
					percentage=new JSONObject(result).optInt("percentage");
				} catch (JSONException ex) {
					ex.printStackTrace();
					percentage=0;
				}
			} else {
				percentage=0;
			}
			if (devListener!=null) {
				// Same once-only disconnect reporting as in devVersionInfoCallback.
				if (code<0 && connectionState<0)
					return;
				final int progress=percentage;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (code<0) {
							//连接断开只通知一次
							if (connectionState>=0) {
								connectionState=-1;
								if (code==-1) {
									devListener.onCloseConnectToFota();
									return;
								}
								devListener.callGetDevUpdateProgress(code, deviceKey, progress);
							}
						} else {
							connectionState=code;
							devListener.callGetDevUpdateProgress(code, deviceKey, progress);
						}
					}
				});
			}
		}
	};

	/**
	 * Creates the singleton on the first call and refreshes its connector on every call. The
	 * context is used only to open preferences, so a null context leaves prefs null: the defaults
	 * apply, and the setters cannot persist. Once fotaDomain is non-null, this whole block is
	 * skipped on later calls.
	 */
	public static ZYFotaAPI getInstance(Context context) {
		if (instance==null){
			instance = new ZYFotaAPI();
		}
		instance.fotaClient=FotaConnector.getInstance();
		//读取配置的域名和端口号
		if (instance.fotaDomain==null){
			boolean useDefaultDomain=true;
			boolean useDefaultPort=true;
			// Preferences are read at most once, and only while prefs is still null.
			if (context!=null && instance.prefs==null) {
				try {
					instance.prefs = context.getSharedPreferences("alnolor.sdk", Context.MODE_PRIVATE);
					if (instance.prefs != null) {
						String domain = instance.prefs.getString(ZYFotaAPI.DOMAIN_KEY, null);
						// A stored port of 0 or a missing domain counts as unset. Each value found
						// is pushed to FotaConnector on its own, with 0 or null passed for the
						// other half.
						int port = instance.prefs.getInt(ZYFotaAPI.PORT_KEY, 0);
						if (domain != null) {
							instance.fotaDomain = domain;
							FotaConnector.configure(domain, 0);
							useDefaultDomain = false;
						}
						if (port != 0) {
							useDefaultPort = false;
							FotaConnector.configure(null, port);
							instance.fotaPort = port;
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// Anything not stored is taken from the connector's current host and port, so
			// fotaDomain and fotaPort mirror what it will use.
			if (useDefaultPort)
				instance.fotaPort = FotaConnector.port;
			if (useDefaultDomain)
				instance.fotaDomain = FotaConnector.host;
		}
		return instance;
	}
	/**
	 * A single worker thread runs queued requests in submission order, and each one waits for its
	 * reply or timeout before the next starts; shutdown swaps in a new executor.
	 */
	private ExecutorService workerExecutor = Executors.newFixedThreadPool(1);

	/**
	 * 获取版本说明 0x060606->6.6.6
	 * @param verNum 十六进制存储的版本号
	 */
	public static String getOtaVersionStrInfo(int verNum) {
		// The version is stored as one byte per field: 0x060606 gives "6.6.6".
		return ((verNum>>16)&255)+"."+((verNum>>8)&255)+"."+(verNum&255);

	}
	/**
	 * A string without a dot is taken as the decimal form of a packed version: "394758" is
	 * 0x060606 and gives "6.6.6". Dotted strings and null are returned unchanged; other dotless
	 * text throws NumberFormatException.
	 */
	public static String getOtaVersionStrInfo(String verNum) {
		if(verNum!=null && !verNum.contains("."))
			return getOtaVersionStrInfo(Integer.parseInt(verNum));
		else
			return verNum;
	}

	/**
	 * Inverse of getOtaVersionStrInfo: "6.6.6" gives 6*65536 + 6*256 + 6 = 394758.0. Null or
	 * dotless input gives 0. A dotted string needs at least three numeric fields, fields after the
	 * third are ignored, and a field with non-digits throws NumberFormatException.
	 */
	public static double reqOtaVersionNumberValue(String verStrNum){
		if(verStrNum!=null && verStrNum.contains(".")) {
			String[] arr = verStrNum.split("\\.");
			return Integer.parseInt(arr[0]) * Math.pow(16, 4) + Integer.parseInt(arr[1]) * Math.pow(16, 2) + Integer.parseInt(arr[2]) * Math.pow(16, 0);
		}else
			return 0;
	}

	private static String parseVersion(String verStr){
		if (verStr==null || verStr.length()<=0)
			return "0.0.0";

		if (verStr.toLowerCase().indexOf("v")==0)
			verStr=verStr.substring(1);

		verStr=verStr.toLowerCase();

		String[] fields= verStr.split("\\.");
		int len= fields.length;
		int capableDir=4;
		int[] values=new int[capableDir];
		Pattern digitPat = Pattern.compile("^([\\d]+)");
		Matcher match=null;
		int count=0;


		while (count<capableDir && count<len){
			match =digitPat.matcher(fields[count]);
			// A field with no leading digits, or with digits too long for an int, stays 0, because
			// find fails or the parse error is caught.
			if (match.groupCount()>0 && match.find()){
				try{
					values[count]=Integer.parseInt(match.group());
				}catch (Exception ex){
					ex.printStackTrace();
				}
			}
			++count;
		}
		return values[0]+"."+values[1]+"."+values[2]+(values[3]==0?"":("."+values[3]));
	}
	private static void noOp(){}

	/**
	 * 检查APP最新版本，有新版本时自动下载更新
	 * @param context
	 * @param packageName apk的包名
	 * @param verCode apk当前版本码
	 * @param appIdStr app的系统ID（后台配置）
	 * @param hotMd5 热更包当前版本MD5
	 * @param type 更新类型
	 * @param listener apk安装监听
	 */
	public void checkAndDownloadAppNewestUpdate(final Activity context, final String packageName, final int verCode, final String appIdStr, final String hotMd5, final String type, final ZYAppUpdateListener listener){
		// Provider for the direct HTTP download: no user or extra data, and both progress bounds
		// are 0.
		final ApkDownloader.DownloadInfoProvider infoProvider=new ApkDownloader.DownloadInfoProvider() {
			@Override
			public Object getUserData() {
				return null;
			}

			@Override
			public Object getExtraData() {
				return null;
			}

			@Override
			public float getMinProgress() {
				return 0;
			}

			@Override
			public float getMaxProgress() {
				return 0;
			}
		};
		// Adapter for downloads that go through the FOTA connection; APK-style progress is routed
		// into the file-aware method with no file.
		final ZYAppHotUpdateListener downloadListener = new ZYAppHotUpdateListener() {
			@Override
			public void callCheckAppUpdate(int code, String msg, boolean pre_force_update, boolean isNewest, String currentVer, String newestVer, String newestMd5, String updateTips, String updateUrl) {
			}

			@Override
			public void callDownloadAPKUpdateProgress(int code, String msg, String updateUrl, int percent) {
				callDownloadAPPUpdateProgress(code, msg, updateUrl, null, percent);
			}

			@Override
			public void callCheckAppUpdateWithType(int code, String msg, boolean pre_force_update, boolean isNewest, String currentVer, String newestVer, String newestMd5, String updateTips, String updateUrl, String packName, String upType, String data) {

			}

			@Override
			public void callDownloadAPPUpdateProgress(int code, String msg, String updateUrl, File appFile, int percent) {
				// Codes 1 and 200 count as success. At 100 percent for type "apk", the file at
				// ClientDownloadAPKHandler's path is checked first; if the check fails, the caller
				// gets code 201 instead of the completion.
				if (code == 1 || code == 200) {
					//apk文件完整
					if ( percent == 100 && "apk".equals(type) && !new ApkDownloader(context,packageName, updateUrl, null, infoProvider).checkFile(new File(ClientDownloadAPKHandler.getFilePath(context, packageName, verCode, appIdStr, updateUrl, type)))) {
							if(listener!=null)
							listener.callDownloadAPKUpdateProgress(201, "找不到"+type+"文件，无法安装更新", updateUrl, 100);
							return;
					}
					if(listener!=null)
					{
						// Hot-update listeners also receive the file, while plain listeners get
						// the APK-style callback without it.
						if(listener instanceof ZYAppHotUpdateListener)
							((ZYAppHotUpdateListener)listener).callDownloadAPPUpdateProgress(code, msg, updateUrl, appFile, percent);
							else
						listener.callDownloadAPKUpdateProgress(code, msg, updateUrl, percent);
					}
				} else {
					if(listener!=null)
					listener.callDownloadAPKUpdateProgress(code, msg, updateUrl, percent);
				}
			}

			@Override
			public void onCloseConnectToFota() {
				if (listener!=null)
					listener.onCloseConnectToFota();
			}
		};

			// Runs the version check first; the adapter below then decides how the newest version
			// is downloaded.
			checkAppOrHotVersionIsNewestWithUpdate(context, packageName, verCode, appIdStr, hotMd5, type, new ZYAppHotUpdateListener() {
				@Override
				public void callCheckAppUpdate(int i, String s, boolean b, boolean b1, String s1, String s2, String s3, String s4, String s5) {
					// The short callback carries no package name or data, so it is widened with
					// null for both plus the requested type.
					callCheckAppUpdateWithType(i, s, b, b1, s1, s2, s3, s4, s5, null, type, null);
				}

				@Override
				public void callDownloadAPKUpdateProgress(int i, String s, String s1, int i1) {
					callDownloadAPPUpdateProgress(i, s, s1, null, i1);
				}

				@Override
				public void callCheckAppUpdateWithType(int i, String s, boolean b, boolean b1, String s1, String s2, String s3, String s4, String s5, String s6, String upType, String data) {
					// The caller sees the check result before any download starts.
					if (listener!=null) {
						if(listener instanceof ZYAppHotUpdateListener)
						((ZYAppHotUpdateListener)listener).callCheckAppUpdateWithType(i, s, b, b1, s1, s2, s3, s4, s5,s6,upType,data);
						else
							listener.callCheckAppUpdate(i, s, b, b1, s1, s2, s3, s4, s5);

					}
					// A download starts only for code 1 or 200 when the third argument,
					// pre_force_update in the listener's signature, is false.
					if((i == 1 || i == 200)&& !b){
						// An http URL for an apk-type or untyped update is fetched directly by
						// ApkDownloader, using the package name, newest version and URL from the
						// check result.
						if(s5!=null && s5.contains("http") && (upType==null || "apk".equals(upType))){
							ApkDownloader apkDownloader=new ApkDownloader(context, s6, s2, s5, infoProvider);
							//检查存储权限，没有则申请
							boolean checkPermission=true;
							// checkPermission returns 0 when granted. Without the permission, it
							// is requested on API 23 and later, and the code falls through to the
							// FOTA download below instead of returning.
							if(apkDownloader.activity.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", android.os.Process.myPid(), android.os.Process.myUid())!=0){
								if(Build.VERSION.SDK_INT>=23 && apkDownloader.activity.shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE"))
									ApkDownloader.logger.warn("请至权限中心打开本应用的存储访问权限");
								if(Build.VERSION.SDK_INT>=23)
									apkDownloader.activity.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 0);
								checkPermission=false;
							}
							if(checkPermission){
								// With permission, the direct download runs on its own thread, and
								// the method returns even when the URL has no "//" and nothing is
								// started.
								if(!TextUtils.isEmpty(apkDownloader.url) && apkDownloader.url.contains("//"))
									new Thread(apkDownloader).start();
								return;
							}else{
								logger.warn("无存储权限，无法自动下载升级。请前往应用市场进行更新。");
							}
						}
						// Fallback download over the FOTA connection. The newest-version string is
						// passed in the hotMd5 position, with the package name from the check
						// result, which is null when the short callback was used.
						downloadApkOrHotToUpdate(context, s6, verCode, appIdStr, s2, upType, downloadListener);}
				}

				@Override
				public void callDownloadAPPUpdateProgress(int i, String s, String s1, File file, int i1) {
					// Download progress from this path reaches only hot-update listeners.
					if(listener!=null  && listener instanceof ZYAppHotUpdateListener)
					((ZYAppHotUpdateListener)listener).callDownloadAPPUpdateProgress(i, s, s1, file, i1);

				}

				@Override
				public void onCloseConnectToFota() {

					if (listener!=null)
						listener.onCloseConnectToFota();
				}
			});

	}

	/**
	 * 下载apk最新版本
	 */
	public void downloadApkToUpdate(final Context context, final String packageName, final int verCode, final String appIdStr, final String hotMd5, final ZYAppUpdateListener listener){
		// A null type makes the download default to "apk".
		downloadApkOrHotToUpdate(context,packageName,verCode,appIdStr,hotMd5,null,listener);
	}
	/**
	 * @param context
	 * @param packageName apk的包名
	 * @param verCode apk当前版本码
	 * @param appIdStr app的系统ID（后台配置）
	 * @param hotMd5 热更包当前版本MD5
	 * @param appType type apk的类型，non:通用任何格式；apk：安装包类型；update：热更新类型；
	 * @param listener apk下载监听
	 */
	public void downloadApkOrHotToUpdate(final Context context, final String packageName, final int verCode, final String appIdStr, final String hotMd5, final String appType, final ZYAppUpdateListener listener){
		// A timeout of 0 selects the 120-second default.
		this.downloadApkOrHotToUpdate(0, context, packageName, verCode, appIdStr, hotMd5, appType, listener);
	}
	/**
	 * 下载apk最新版本接口
	 * @param timeout 超时时间（秒），不大于5时使用120秒
	 * @param context
	 * @param packageName apk的包名
	 * @param verCode apk当前版本码
	 * @param appIdStr app的系统ID（后台配置）
	 * @param hotMd5 热更包当前版本MD5
	 * @param appType type apk的类型，non:通用任何格式；apk：安装包类型；update：热更新类型；
	 * @param listener apk下载监听
	 */
	public void downloadApkOrHotToUpdate(int timeout, final Context context, final String packageName, final int verCode, final String appIdStr, final String hotMd5, final String appType, final ZYAppUpdateListener listener){
		// A null context ends the call with only a log line; the listener gets no callback.
		if (context == null) {
			logger.error("can't download new's apk, param invalid. context is null");
			return;
		}
		final String ownPhoneKeyHash= ZYBaseSDK.instance!=null?ZYBaseSDK.instance.getPhoneKeyhash():null;
		final String type =appType!=null?appType:"apk";
		// Only logs; a null listener also fails the instanceof test, and the request still runs.
		if (!(listener instanceof ZYAppUpdateListener)){
			logger.error("listener no ZYAppUpdateListener");
		}

		// A rejected submission is swallowed by the outer catch, with no callback.
		try {
			workerExecutor.execute(new Runnable() {
				@Override
				public void run() {
					try{
						lock.lock();
						lastRequestTime=System.currentTimeMillis();
						// Counted before the handler is installed, so the completion runnable
						// always has something to clear.
						++pendingRequests;
						ClientDownloadAPKHandler handler=new ClientDownloadAPKHandler(context, packageName, verCode, appIdStr, hotMd5, type, ownPhoneKeyHash, listener, new Runnable() {
							@Override
							public void run() {
								// Runs when the handler finishes: it zeroes the count, wakes the
								// waiting worker and removes the byte listener, so later transfers
								// stop reporting progress to this caller.
								lock.lock();
								pendingRequests=0;
								responseCondition.signalAll();
								lock.unlock();
								instance.fotaClient.listener=null;
							}
						}, mainHandler);

						instance.fotaClient.listener= new ReceiveListener() {
							@Override
							public void onReceivedBytes(int remainLen, int totalLen) {
								// Progress is the share of bytes already received: totalLen 2000
								// with remainLen 500 gives 1500*100/2000 = 75. Calls with
								// remainLen 0 are skipped, so 100 never comes from here; hotMd5 is
								// passed in the URL position.
								if (listener != null && remainLen > 0 && totalLen > 0) {
									final int percent = (int) ((totalLen - remainLen) * 100.0 / totalLen);
									logger.debug("onReceivedBytes.remainLen:" + remainLen + ", totalLen:" + totalLen + ", progress:" + percent);

											if(listener instanceof ZYAppHotUpdateListener)
												mainHandler.post(new Runnable() {
													@Override
													public void run() {
														((ZYAppHotUpdateListener)listener).callDownloadAPPUpdateProgress(1, "download....", hotMd5, null, percent);
													}
												});
											else
											mainHandler.post(new Runnable() {
												@Override
												public void run() {
													listener.callDownloadAPKUpdateProgress(1, "download....", hotMd5, percent);
												}
											});

								}
							}
						};
						// Installing hands the request to the shared connector; the worker then
						// sleeps on the condition, which releases the lock so the completion
						// runnable can take it.
						instance.fotaClient.installHandler(handler);
						// Waits timeout seconds when that is above 5, else 120: 30 waits 30, while
						// 0 or 5 waits 120.
						responseCondition.await(timeout>5?timeout:120, TimeUnit.SECONDS);

						// A count still above zero after the wait means it timed out or woke
						// early; clearing it lets the next queued request start from zero.
						if (pendingRequests>0) {
							pendingRequests=0;
							responseCondition.signalAll();
						}
					}catch (final Exception ex) {
						// Failures, including an interrupted wait, reach the listener on the main
						// thread as code 0 with the exception text and 0 percent.
						ex.printStackTrace();
						if(listener!=null)
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								if(listener instanceof ZYAppHotUpdateListener)
									((ZYAppHotUpdateListener)listener).callDownloadAPPUpdateProgress(0, "exp:"+String.valueOf(ex), hotMd5, null, 0);
								else
								listener.callDownloadAPKUpdateProgress(0, "exp:"+String.valueOf(ex), hotMd5, 0);
							}
						});
					}finally {
						lock.unlock();
					}
				}
			});
		}catch (Exception ex){
		}
	}

	/**
	 * 检查apk最新版本接口
	 */
	public void checkApkVersionIsNewestWithUpdate(final Context context, final ZYAppUpdateListener listener){
		// Fills the request from the running app and ZYBaseSDK: the tenant id goes in as the
		// version code, and the app's version name as the current hot MD5. Context and
		// ZYBaseSDK.instance must both be non-null, since they are dereferenced here before any
		// check.
		checkApkVersionIsNewestWithUpdate(context,context.getPackageName(), ZYBaseSDK.instance.getZotTenantId(),ZYBaseSDK.instance.getAppId(),getAppVersionName(context),listener);
	}

	/**
	 * 检查apk最新版本接口
	 */
	public void checkApkVersionIsNewestWithUpdate(final Context context, final String packageName, final int verCode, final String appId, final String currentHotMd5, final ZYAppUpdateListener listener){
		// Fixes the update type to "apk".
		checkAppOrHotVersionIsNewestWithUpdate(context,packageName, verCode,appId,currentHotMd5,"apk",listener);
	}
	/**
	 * 检测最新版本，是否可以下载
	 * @param context 上下文
	 * @param packageName apk包名
	 * @param verCode apk当前版本号
	 * @param appId 服务器公开的APP应用ID
	 * @param currentHotMd5 当前版本Md5
	 * @param updateType 更新类型， non:通用任何格式；apk：安装包类型；update：热更新类型；
	 */
	public void checkAppOrHotVersionIsNewestWithUpdate(final Context context, final String packageName, final int verCode, final String appId, final String currentHotMd5, final String updateType, final ZYAppUpdateListener listener){
		// The phone key hash is read on the calling thread and is null until ZYBaseSDK is
		// initialised.
		final String ownPhoneKeyHash= ZYBaseSDK.instance!=null?ZYBaseSDK.instance.getPhoneKeyhash():null;
		final String type =updateType!=null?updateType:"apk";
		if (context == null) {
			logger.error("can't check new's apk, param invalid. context is null");
			return;
		}
		if (!(listener instanceof ZYAppUpdateListener)){
			logger.error("listener no ZYAppUpdateListener");
		}
		try {
			workerExecutor.execute(new Runnable() {
				@Override
				public void run() {
					try{
						lock.lock();
						lastRequestTime=System.currentTimeMillis();
						++pendingRequests;
						ClientCheckAPPVersionHandler handler=new ClientCheckAPPVersionHandler(packageName, verCode, appId, currentHotMd5, type, ownPhoneKeyHash, listener, new Runnable() {
							@Override
							public void run() {
								lock.lock();
								pendingRequests=0;
								responseCondition.signalAll();
								lock.unlock();
							}
						}, mainHandler);
						instance.fotaClient.installHandler(handler);
						// Version checks wait at most 3 seconds for a reply.
						responseCondition.await(3, TimeUnit.SECONDS);

						if (pendingRequests>0) {
							pendingRequests=0;
							responseCondition.signalAll();
						}
					}catch (final Exception ex) {
						ex.printStackTrace();
						if(listener!=null)
						mainHandler.post(new Runnable() {
							@Override
							public void run() {

								// Failure result: code 0, pre_force_update true, not newest, with
								// the passed MD5 as the current version and every other field
								// null.
								if(listener instanceof ZYAppHotUpdateListener)
									((ZYAppHotUpdateListener)listener).callCheckAppUpdateWithType(0 ,"exp:"+String.valueOf(ex), true, false, currentHotMd5, null, null, null, null,null,null,null);
								else
								listener.callCheckAppUpdate(0 ,"exp:"+String.valueOf(ex), true, false, currentHotMd5, null, null, null, null);
							}
						});
					}finally {
						lock.unlock();
					}
				}
			});
		}catch (Exception ex){

		}
	}
	/**
	 * 断开FOTA连接
	 */
	public void disconnect(){
		try {
			// Errors from shutting the connector down are only printed.
			this.fotaClient.shutdown();
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}
	/**
	 * 预先打开连接
	 */
	public void openConnection(){
		// Queued behind any pending requests, so the pipeline opens only after they are done.
		workerExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					fotaClient.getPipeline("my");
				}catch (Exception ex){
					ex.printStackTrace();
				}
			}
		});
	}
	/**
	 * shutdown() stops new submissions but still lets already-queued tasks run. A fresh
	 * single-thread executor then takes over, and the disconnect is queued on it after the old
	 * tasks have finished, so later requests can still be submitted.
	 */
	public void shutdown(){
		final ExecutorService previous=workerExecutor;
		try {
			previous.shutdown();
		}catch (Exception ex){

		}
		workerExecutor=null;
		workerExecutor = Executors.newFixedThreadPool(1);
		workerExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					previous.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
				}catch (InterruptedException ex){
					ex.printStackTrace();
				}
				// Clears any count left by a request whose wait ended early, under the same lock
				// the request code uses.
				lock.lock();
				try {
					pendingRequests=0;
				}finally {
					lock.unlock();
				}
				disconnect();
			}
		});
	}
	/**
	 * 设置连接地址
	 * @param domainStr 连接地址，长度需大于3
	 */
	public void setFotaDomain(String domainStr){
		// The domain is accepted only when it is non-null, differs from the current one and is
		// longer than 3 characters, so "a.b" is ignored.
		System.err.println("test::setFotaDomain:"+domainStr + ",current="+fotaDomain);
		if (domainStr!=null && (domainStr==null || !domainStr.equals(fotaDomain)) && domainStr.length()>3) {
			if (prefs!=null) {
				try {
					// commit writes synchronously, so the new domain is stored before the
					// connector is restarted.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString(DOMAIN_KEY, domainStr);
					editor.commit();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// this and instance are the same object when obtained through getInstance; both are
			// set.
			fotaDomain = domainStr;
			instance.fotaDomain = domainStr;
			// The restart is queued on the worker, so requests already queued run against the old
			// address first; passing 0 matches how getInstance sets only the domain.
			workerExecutor.execute(new Runnable() {
				@Override
				public void run() {
					fotaClient.shutdown();
					System.err.println("test::"+instance.fotaDomain+fotaDomain);
					fotaClient.configure(fotaDomain, 0);
				}
			});
		}
	}

	/**
	 * 设置连接端口号
	 * @param portInt 端口号
	 */
	public void setFotaPort(int portInt){
		// Setting the same port again does nothing.
		if (portInt==fotaPort)
			return;

		if (prefs!=null) {
			try {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt(PORT_KEY, portInt);
				editor.commit();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		fotaPort=portInt;

		// Unlike setFotaDomain, this restart also reopens the pipeline at once, still queued
		// behind pending requests.
		workerExecutor.execute(new Runnable() {
			@Override
			public void run() {
				fotaClient.shutdown();
				fotaClient.configure(null, fotaPort);
				try {
					fotaClient.getPipeline("my");
				}catch (Exception ex){
					ex.printStackTrace();
				}
			}
		});
	}

	/**
	 * 检查设备固件更新请求
	 * @param deviceKey 设备ZMT
	 * @param listener  设备版本更新回调
	 */
	public void checkDevUpdateVersion(final String deviceKey, final ZYDevUpdateListener listener){
		try {
			this.workerExecutor.execute(new Runnable() {
				@Override
				public void run() {
					// Same request pattern as the app calls: count, install the handler, wait up
					// to 3 seconds, and clear the count on timeout.
					try{
						lock.lock();
						long now=System.currentTimeMillis();
						long before=lastRequestTime;
						lastRequestTime=System.currentTimeMillis();
						++pendingRequests;
						ClientCheckDevVersionHandler handler=new ClientCheckDevVersionHandler(deviceKey, listener, new Runnable() {
							@Override
							public void run() {
								lock.lock();
								pendingRequests=0;
								responseCondition.signalAll();
								lock.unlock();
							}
						}, mainHandler);
						instance.fotaClient.installHandler(handler);
						responseCondition.await(3, TimeUnit.SECONDS);
						// Logs the pending count and how long the wait lasted since this request
						// started.
						logger.debug(pendingRequests+" 耗时 before="+(System.currentTimeMillis()-lastRequestTime));
						if (pendingRequests>0) {
							pendingRequests=0;
							responseCondition.signalAll();
						}
					}catch (Exception ex){
						ex.printStackTrace();

						if (listener!=null) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {

									// A failure is reported as code 0, newest and not forced, with
									// no versions.
									listener.callCheckDevUpdate(0, deviceKey, true, false, null, null);
								}
							});
						}
					}finally {
						lock.unlock();
					}
				}
			});
		}catch (Exception ex){

		}
	}

	/**
	 * 下载APP应用标识新的二进制版本
	 * @param context
	 * @param deviceKey
	 * @param verCode
	 * @param listener
	 */
	public void downloadNewestVersion(final Context context, final String deviceKey, final int productCode, final int binSoftwareId, final int verCode, final ZYBleDevUpdateListener listener){
		if (!(listener instanceof ZYBleDevUpdateListener)){
			logger.error("listener no ZYBleDevUpdateListener");
		}
		// Logs the calling thread and the time since the last request started, before the task is
		// queued.
		logger.debug(" 0-- download dev version "+Thread.currentThread()+" "+(System.currentTimeMillis()-this.lastRequestTime));
		try {

			this.workerExecutor.execute(new Runnable() {
				@Override
				public void run() {
					try{
						lock.lock();
						long now=System.currentTimeMillis();
						long before=lastRequestTime;
						lastRequestTime=System.currentTimeMillis();
						++pendingRequests;
						// Firmware downloads pass false for the handler's boolean flag and wait up
						// to 60 seconds, longer than the checks.
						ClientDownloadHandler handler=new ClientDownloadHandler(context, deviceKey, false, binSoftwareId, productCode,verCode, listener, new Runnable() {
							@Override
							public void run() {
								lock.lock();
								pendingRequests=0;
								responseCondition.signalAll();
								lock.unlock();
							}
						}, mainHandler);
						instance.fotaClient.installHandler(handler);
						logger.debug("耗时 before="+(System.currentTimeMillis()-lastRequestTime));
						responseCondition.await(60, TimeUnit.SECONDS);

						if (pendingRequests>0) {
							pendingRequests=0;
							responseCondition.signalAll();
						}
					}catch (Exception ex){
						ex.printStackTrace();
						if (listener!=null) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									// A failure reports code 0 with empty file fields and the
									// exception text.
									if(listener instanceof ZYBleDevUpdateListener)
										listener.callDownloadDevNewBinSoftware(0, deviceKey,null,0L,0,null,0,0,"exp:"+ex.toString());
								}
							});
						}
					}finally {
						lock.unlock();
					}
				}
			});
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}
	/**
	 * 下载APP应用标识新的二进制版本
	 * @param context
	 * @param deviceKey
	 * @param verCode
	 * @param listener
	 */
	public void downloadNewestVersion0(final Context context, final String deviceKey, final int productCode, final int binSoftwareId, final int verCode, final ZYBleDevUpdateListener listener){
		if (!(listener instanceof ZYBleDevUpdateListener)){
			logger.error("listener no ZYBleDevUpdateListener");
		}
		logger.debug(" 00-- download dev version "+Thread.currentThread()+" "+(System.currentTimeMillis()-this.lastRequestTime));
		try {

			this.workerExecutor.execute(new Runnable() {
				@Override
				public void run() {
					try{
						lock.lock();
						long now=System.currentTimeMillis();
						long before=lastRequestTime;
						lastRequestTime=System.currentTimeMillis();
						++pendingRequests;
						// Same flow as downloadNewestVersion but with ClientDownload0Handler,
						// including the 60-second wait.
						ClientDownload0Handler handler=new ClientDownload0Handler(context, deviceKey, false, binSoftwareId, productCode,verCode, listener, new Runnable() {
							@Override
							public void run() {
								lock.lock();
								pendingRequests=0;
								responseCondition.signalAll();
								lock.unlock();
							}
						}, mainHandler);
						instance.fotaClient.installHandler(handler);
						logger.debug("耗时 before="+(System.currentTimeMillis()-lastRequestTime));
						responseCondition.await(60, TimeUnit.SECONDS);

						if (pendingRequests>0) {
							pendingRequests=0;
							responseCondition.signalAll();
						}
					}catch (Exception ex){
						ex.printStackTrace();
						if (listener!=null) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									if(listener instanceof ZYBleDevUpdateListener)
										listener.callDownloadDevNewBinSoftware(0, deviceKey,null,0L,0,null,0,0,"exp:"+ex.toString());
								}
							});
						}
					}finally {
						lock.unlock();
					}
				}
			});
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Fetches the device profile through ClientDownloadDevProfileHandler with a 4-second wait; a
	 * failure reports code 0 with no profile.
	 */
	public void downloadNewestProfileInfo(final String deviceKey, final int verCode, final int binSoftwareId, final int productCode, final ZYBleDevUpdateListener listener){
		if (!(listener instanceof ZYBleDevUpdateListener)){
			logger.error("listener no ZYBleDevUpdateListener");
		}
		logger.debug(" 0-- download dev profile "+Thread.currentThread()+" "+(System.currentTimeMillis()-this.lastRequestTime));
		try {

			this.workerExecutor.execute(new Runnable() {
				@Override
				public void run() {
					try{
						lock.lock();
						lastRequestTime=System.currentTimeMillis();
						++pendingRequests;
						ClientDownloadDevProfileHandler handler=new ClientDownloadDevProfileHandler(productCode, listener, deviceKey, binSoftwareId, verCode, new Runnable() {
							@Override
							public void run() {
								lock.lock();
								pendingRequests=0;
								responseCondition.signalAll();
								lock.unlock();
							}
						}, mainHandler);
						instance.fotaClient.installHandler(handler);
						logger.debug("耗时 before="+(System.currentTimeMillis()-lastRequestTime));
						responseCondition.await(4, TimeUnit.SECONDS);

						if (pendingRequests>0) {
							pendingRequests=0;
							responseCondition.signalAll();
						}
					}catch (Exception ex){
						ex.printStackTrace();
						if (listener!=null) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									if(listener!=null)
										listener.callDownloadDevNewProfileInfo(0, deviceKey,null,"exp:"+String.valueOf(ex));
								}
							});
						}
					}finally {
						lock.unlock();
					}
				}
			});
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * 上传设备新版本通知
	 * @param deviceKey
	 * @param status
	 * @param profile
	 * @param listener
	 */
	public void uploadDevProfileVersion(final String deviceKey, final int softVersion, final int status, final String profile, final int productCode, final ZYBleDevUpdateListener listener){
		if (!(listener instanceof ZYBleDevUpdateListener)){
			logger.error("listener no ZYBleDevUpdateListener");
		}
		try {
			this.workerExecutor.execute(new Runnable() {
				@Override
				public void run() {
					try{
						lock.lock();
						lastRequestTime=System.currentTimeMillis();
						++pendingRequests;
						// Sends the device's profile version and status; waits up to 3 seconds.
						ClientUploadProfileVersionHandler handler=new ClientUploadProfileVersionHandler(productCode,listener, deviceKey, status, softVersion, profile, new Runnable() {
							@Override
							public void run() {
								lock.lock();
								pendingRequests=0;
								responseCondition.signalAll();
								lock.unlock();
							}
						}, mainHandler);
						instance.fotaClient.installHandler(handler);
						responseCondition.await(3, TimeUnit.SECONDS);

						if (pendingRequests>0) {
							pendingRequests=0;
							responseCondition.signalAll();
						}
					}catch (Exception ex){
						ex.printStackTrace();
						if (listener!=null) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									// A failure reports code 0 with the boolean flag true and the
									// exception text.
									listener.callUploadDevProfileVersion(0, deviceKey,true,"exp:"+ex.toString());
								}
							});
						}
					}finally {
						lock.unlock();
					}
				}
			});
		}catch (Exception ex){

		}
	}


	/**
	 * 上传设备新版本通知
	 * @param deviceKey
	 * @param status
	 * @param binSoftName
	 * @param listener
	 */
	public void uploadDevBinVersion(final String deviceKey, final int binSoftCode, final int status, final String binSoftName, final int productCode, final ZYBleDevUpdateListener listener){
		if (!(listener instanceof ZYBleDevUpdateListener)){
			logger.error("listener no ZYBleDevUpdateListener");
		}
		try {
			this.workerExecutor.execute(new Runnable() {
				@Override
				public void run() {
					try{
						lock.lock();
						lastRequestTime=System.currentTimeMillis();
						++pendingRequests;
						// Same upload pattern, for the binary version code and name.
						ClientUploadBinVersionHandler handler=new ClientUploadBinVersionHandler(productCode, listener, deviceKey, status, binSoftCode, binSoftName, new Runnable() {
							@Override
							public void run() {
								lock.lock();
								pendingRequests=0;
								responseCondition.signalAll();
								lock.unlock();
							}
						}, mainHandler);
						instance.fotaClient.installHandler(handler);
						responseCondition.await(3, TimeUnit.SECONDS);

						if (pendingRequests>0) {
							pendingRequests=0;
							responseCondition.signalAll();
						}
					}catch (Exception ex){
						ex.printStackTrace();
						if (listener!=null) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									// A failure passes true and then false for the two boolean
									// flags.
									listener.callUploadDevBinVersion(0, deviceKey,true, false,"exp:"+ex.toString());
								}
							});
						}
					}finally {
						lock.unlock();
					}
				}
			});
		}catch (Exception ex){

		}
	}

	/**
	 * 获取APK版本名称
	 * @param context
	 */
	public String getAppVersionName(Context context) {
		// Returns the installed version name of the context's own package: "" when it has none,
		// and "Not found version" when the package lookup fails.
		String versionName = "";
		try {
			// ---get the package info---
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName == null ? "" : pi.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			versionName = "Not found version";
		}
		return versionName;
	}

	/**
	 * 获取设备升级进度
	 * @param deviceKey 设备ZMT
	 */
	public void getDevUpdateProgress(final String deviceKey, final ZYDevUpdateListener listener){
		try {
			this.workerExecutor.execute(new Runnable() {
				@Override
				public void run() {
					try{
						lock.lock();
						long now=System.currentTimeMillis();
						long before=lastRequestTime;
						lastRequestTime=System.currentTimeMillis();
						++pendingRequests;
						// Progress query with a 3-second wait.
						ClientGetDevProgressHandler handler=new ClientGetDevProgressHandler(deviceKey, listener, new Runnable() {
							@Override
							public void run() {
								lock.lock();
								pendingRequests=0;
								responseCondition.signalAll();
								lock.unlock();
							}
						}, mainHandler);
						instance.fotaClient.installHandler(handler);
						responseCondition.await(3, TimeUnit.SECONDS);

						if (pendingRequests>0) {
							pendingRequests=0;
							responseCondition.signalAll();
						}
					}catch (Exception ex){
						ex.printStackTrace();
						if (listener!=null) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									// A failure reports code 0 and 0 percent.
									listener.callGetDevUpdateProgress(0, deviceKey, 0);
								}
							});
						}
					}finally {
						lock.unlock();
					}
				}
			});
		}catch (Exception ex){

		}
	}

	/**
	 * Returns an error text when ZYBaseSDK has not been initialised; otherwise it sends event 111
	 * with the connector account, "bin" and the device key through ZYBaseSDK and returns that
	 * call's string.
	 */
	public String setDevUpdateStart(final String zmt){
		if (ZYBaseSDK.instance==null){
			return "SDK need init( login )";
		}
		return ZYBaseSDK.instance.sendEventStrFromApp(111,FotaConnector.account,"bin",zmt,0);
	}
}
