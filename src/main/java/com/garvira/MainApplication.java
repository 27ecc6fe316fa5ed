/*
 * Hosts the app-wide React Native runtime, the push-channel registration flow and assorted device
 * helpers in one Application subclass. The React Native host picks its JS bundle from a path
 * stored in the "NewtonRN-bundle" preferences, or from the packaged asset if there is none. Push
 * startup runs only after the user has agreed. startPush registers pushMessageListener, whose
 * onBind stores the channel id on MainActivity and calls modifyOSPush; that method throttles and
 * reports the push OS type and channel id through ZYAccountSDK. The fields lastOs,
 * lastTimeSetOSPushInfo, hadSetOSPushInfo and shouldRetry carry state between these callbacks.
 * Activity lifecycle callbacks count started activities to track foreground state.
 */
package com.garvira;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.facebook.infer.annotation.Assertions;
import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactInstanceManagerBuilder;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.common.LifecycleState;
import com.facebook.soloader.SoLoader;
import com.garvira.zyit.StrParseToNum;
import com.garvira.zyit.UpdateApkWithFOTAModule;
import com.garvira.zyit.ZYAccountModule;
import com.garvira.zyit.receiver.EzvizBroadcastReceiver;
import com.garvira.zyit.receiver.ZYITPushBroadcastReceiver;
import com.garvira.zyit.services.ControlDevService;
import com.garvira.zyit.utils.finger.SharePreferenceUtil;
import com.tencent.bugly.crashreport.CrashReport;
import com.alnolor.sdk.ZYAccountSDK;
import com.alnolor.protocol.status.Online;
import com.norterix.pushsdk.AllPushSDKValues;
import com.norterix.pushsdk.OSUtils;
import com.norterix.pushsdk.ZYITPushMessageListener;
import com.norterix.pushsdk.ZYITPushUtils;
import com.norterix.pushsdk.ZYReceivedPushMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;

public class MainApplication extends MultiDexApplication implements ReactApplication {


	private EzvizBroadcastReceiver ezReceiver;
	/**
	 * Set by registPushBroadcastReceiver and cleared by unregistPushBroadcastReceiver; whether it
	 * is null decides if a new receiver gets registered.
	 */
	private ZYITPushBroadcastReceiver zyitPushBroadcastReceiver;
	/**
	 * Assigned in onCreate, so getInstance returns null before the Application has been created;
	 * getIsChina, getLanguage and the push code read it.
	 */
	private static MainApplication instance;
	public static MainApplication getInstance(){
		return instance;
	}

	/**
	 * 当前已启动的Activity数量
	 */
	private int activityAount;
	/**
	 * Only read for the log line in createReactInstanceManager.
	 */
	private boolean shouldReloadReactNativeJS = false;
	/**
	 * Starting id for notifications: (int)(Math.random()*111.0) gives a value from 0 to 110.
	 * sendNotification pre-increments it before each notify.
	 */
	private int notifyId = (int) (Math.random() * 111.0);

	/**
	 * Builds the ReactInstanceManager itself so it can choose between a downloaded bundle file and
	 * the packaged asset at creation time.
	 */
	private final ReactNativeHost mReactNativeHost =
			new ReactNativeHost(this) {
				@Override
				public boolean getUseDeveloperSupport() {
					// With developer support off, the JS comes from the chosen file or asset
					// rather than a development server.
					return false;
				}

				@Override
				protected List<ReactPackage> getPackages() {
					// Starts from the autolinked package list and adds NewtonPackage by hand. A
					// new list is built on every call, and createReactInstanceManager calls this
					// again.
					List<ReactPackage> packages = new PackageList(this).getPackages();
					// Packages that cannot be autolinked yet can be added manually here, for example:
					packages.add(new NewtonPackage());
					Log.e("NewtonRN","初始化RN时ReactPackages="+packages.size()+packages);
					return packages;
				}

				@Override
				protected String getBundleAssetName() {

					Log.e("NewtonRN","super.getBundleAssetName="+super.getBundleAssetName());
					// The packaged asset name is fixed and does not depend on the value the
					// superclass returns, which is only logged.
					return "index.android.bundle";
				}

				@Override
				protected String getJSBundleFile() {
					// Reads the current bundle version (default "0") and looks up its file path
					// under the version-suffixed key. For example, version "12" looks up
					// "path-bundle-file-index-12".
					SharedPreferences sp  = getSharedPreferences(cacheWithRN, Context.MODE_PRIVATE);// 获取SharedPreferences对象
					String cacheV = sp.getString(keyWithBundleCode, "0");
					String selfV = getRNJSVersionCode();
					String querySpacePath = sp.getString(keyWithBundleFilesPrefPath+cacheV,null);
					Log.d("NewtonRN","cacheV:"+cacheV+", selfV:"+selfV
							+", self.checkIsNewestVersion:"+UpdateApkWithFOTAModule.checkIsNewestVersion(0, cacheV, 0, selfV)
							+", path="+querySpacePath);
					//没有指定的bundle 就使用内置的bundle
					if(querySpacePath==null) {
						// The "a" prefix marks a packaged-asset bundle. Returning null makes
						// createReactInstanceManager fall back to the asset name.
						currentRNMainJSCodeDesc = "a"+selfV;
						return null;
					}

					//如果自己的bundle 已经更新到指定的bundle，就用自己的bundle
					if(UpdateApkWithFOTAModule.checkIsNewestVersion(0, cacheV, 0, selfV) ){
						Log.i("NewtonRN","app.js.code="+selfV+"...cache.code="+cacheV+" 使用指定的Bundle："+querySpacePath);
						// The stored path is used only when checkIsNewestVersion returns true and
						// the file still exists on disk; otherwise control falls through to the
						// asset.
						File f = new File(querySpacePath);
						if(f.exists()){
							Log.i("NewtonRN","getJSBundleFile...from path:"+querySpacePath);
							// The "f" prefix marks a file bundle; with cacheV "12" the description
							// is "f12".
							currentRNMainJSCodeDesc = "f"+cacheV;
							return querySpacePath;
						}
					}

					currentRNMainJSCodeDesc = "a"+selfV;
					// Delegates to the host's default bundle file, and the description still
					// records the asset version.
					return super.getJSBundleFile();
				}

				@Override
				protected String getJSMainModuleName() {
					return "index.android";
				}

				@Override
				protected ReactInstanceManager createReactInstanceManager() {
					// Mirrors the default ReactNativeHost builder setup; only the bundle source
					// differs, and it is decided below.
					ReactInstanceManagerBuilder builder =
							ReactInstanceManager.builder()
									.setApplication(getApplication())
									.setJSMainModulePath(getJSMainModuleName())
									.setUseDeveloperSupport(getUseDeveloperSupport())
									.setRedBoxHandler(getRedBoxHandler())
									.setJavaScriptExecutorFactory(getJavaScriptExecutorFactory())
									.setUIImplementationProvider(getUIImplementationProvider())
									.setJSIModulesPackage(getJSIModulePackage())
									.setInitialLifecycleState(LifecycleState.BEFORE_CREATE);

					for (ReactPackage reactPackage : getPackages()) {
						builder.addPackage(reactPackage);
					}

					// getJSBundleFile runs here, so currentRNMainJSCodeDesc is refreshed each time
					// a manager is created.
					String jsBundleFile = getJSBundleFile();
					if (jsBundleFile!=null) {
						builder.setJSBundleFile(jsBundleFile);
					}else {
						// Asset loading is reached only when no bundle file path is returned.
						builder.setBundleAssetName(Assertions.assertNotNull(getBundleAssetName()));
					}
					ReactInstanceManager instanceManager = builder.build();
					Log.d("NewtonRN","isReloadReactNativeJS="+shouldReloadReactNativeJS+", load js"
							+":::"+jsBundleFile);
					return instanceManager;
				}
			};

	/**
	 * RN端启动加载的JS Bundle CodeV
	 */
	private String currentRNMainJSCodeDesc;

	/**
	 * 记录用户已同意，并存储到sp
	 */
	public void updateAgreened(){
		// Writes the flag to the "SaveAgreen" preferences only on the first call. After that the
		// in-memory field alone answers hadAgreen().
		if(!hadAgreen) {
			new SharePreferenceUtil(this,"SaveAgreen")
					.writeBooleanValue("Agreen",true);
		}
		hadAgreen =true;
	}

	private boolean hadAgreen=false;
	/**
	 * Reads preferences only while the cached flag is false, so once it is true it stays true
	 * without further disk reads.
	 */
	public boolean hadAgreen(){
		if(!hadAgreen) {
			hadAgreen = new SharePreferenceUtil(this, "SaveAgreen").readBooleanValue("Agreen", hadAgreen);
		}
		return hadAgreen;
	}

	public boolean hasReadPhonePermissions() {
		// Checks the cached field rather than calling hadAgreen(), so a stored agreement not yet
		// loaded does not count here. Below Android M the permission is granted at install, so the
		// result is true.
		if(hadAgreen)return true;
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
				PermissionChecker.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this
						, android.Manifest.permission.READ_PHONE_STATE));
	}


	/**
	 * 推送SDK服务端注册的RomOsType
	 */
	private String lastOs = "";
	/**
	 * 是否已成功设置推送信息
	 */
	private boolean hadSetOSPushInfo = false;
	/**
	 * Time of the last modifyOSPush request that got past the throttle; intervals under 1000 ms
	 * are measured from it.
	 */
	private long lastTimeSetOSPushInfo = 0;
	/**
	 * Accumulating trace of push requests and binds, only ever appended to. It is written out in
	 * the modifyOSPush log.
	 */
	private String lastOsRequest="";
	/**
	 * Single retry allowance shared by the Other_Baidu branch of onBind and by onBindError.
	 * Whichever uses it first sets it to false for the rest of the process.
	 */
	private boolean shouldRetry = true;
	/**
	 * Support flag seen after the previous modifyOSPush reply; it is compared in the throttle
	 * check.
	 */
	private boolean lastSupportModifyOSPushInfo=true;

	/**
	 * Registers once because of the null check; a later call after unregistPushBroadcastReceiver
	 * creates a fresh receiver. Exceptions are only printed.
	 */
	public void registPushBroadcastReceiver(){
		try {
			if(zyitPushBroadcastReceiver==null ) {

				IntentFilter filter = new IntentFilter();
				filter.addAction("ZYITPushSDK.sendBroadcast");
				filter.addAction("ZYITPushSDK.sendBroadcast.TEST");
				zyitPushBroadcastReceiver = new ZYITPushBroadcastReceiver();
				ContextCompat.registerReceiver(this, zyitPushBroadcastReceiver, filter,
						ContextCompat.RECEIVER_NOT_EXPORTED);
			}
		}catch(Exception exp){
			exp.printStackTrace();
		}
	}

	/**
	 * Clears the field after unregistering, so registPushBroadcastReceiver can register again.
	 */
	public void unregistPushBroadcastReceiver(){
		if(zyitPushBroadcastReceiver!=null) {

			unregisterReceiver(zyitPushBroadcastReceiver);
			zyitPushBroadcastReceiver=null;
		}
	}


	/**
	 * Receives bind results and messages from the push SDK. Binds update MainActivity and may
	 * trigger modifyOSPush; messages are repackaged and rebroadcast inside the app.
	 */
	private ZYITPushMessageListener  pushMessageListener = new ZYITPushMessageListener(){

		@Override
		public void onBind(OSUtils.ROM_TYPE romOSType, String s) {
			Log.d("NewtonRNAPP" ,"NewtonRNPush  "+romOSType+" onBind.token="+s);
			//当前activity为null时暂不处理
			if(MainActivity.getInstance()==null ) {
				Log.e("NewtonRN" ,"NewtonRNPush  invalidAC. "+romOSType+" onBind.token="+s
						+" ,MainActiveity="+MainActivity.getInstance());
				return;
			}
			if(s ==null ){
				Log.w("Newton"," NewtonRNPush.PushReceiver.onBind:  "+romOSType+", " +
						"token is null. invalid.");
				return;
			}
			// Minutes and seconds are not zero-padded; a bind at 05:07 appends "~5:7".
			Date d = new Date();
			lastOsRequest+="(bind-"+romOSType+"~"+d.getMinutes()+":"+d.getSeconds()+")";
			//百度历史下发统一
			if(OSUtils.ROM_TYPE.Other_Baidu.type().equals(romOSType.type())){
				// One extra start of the push SDK, used only when default push is not forced and
				// the shared retry is still available.
				if(shouldRetry && !ZYITPushUtils.getInstance().isShouldForceDefaultPush()) {
					ZYITPushUtils.getInstance().startPush();
					shouldRetry = false;
				}
				MainActivity.getInstance().setBaiduPushBindStatus(true);
				MainActivity.getInstance().setPushChannelIdBaidu(s);
				{
					//对于百度 自己存相应的topic  系统通知不做区分
					ZYITPushUtils.getInstance().addTopicTag("MessageCenter", null);
				}
				// Forces the report when nothing has been reported yet or the previous reply
				// failed, since modifyOSPush sets lastOs to "failSetOs:<code>" on a failed reply.
				boolean shouldModify =false;
				if(TextUtils.isEmpty(lastOs) || lastOs.toLowerCase().contains("fail")){
					shouldModify =true;
				}
				//百度，尚未存储ChannelId时先存储再设置
				if(!MainActivity.getInstance().isPushChannelIdNotNull() ){
					// The first id is stored before modifyOSPush runs, because modifyOSPush
					// returns at once unless MainActivity already holds a channel id.
					MainActivity.getInstance().setPushChannelIdAndOS(s,romOSType.type());
					modifyOSPush("Listener.onBind(baidu1) ",shouldModify);
				}else{
					//如果已经存过、且不是强制FP，则return
					if(!ZYITPushUtils.getInstance().isShouldForceDefaultPush()){
						return;
					}
					//如果存过了，但是强制使用默认推送，则setOS
					modifyOSPush("Listener.onBind(baidu2) ",shouldModify);
				}
			}else{
				// Other ROM types force the report when the type differs from the last reported
				// one, including after a "failSetOs:" value.
				boolean shouldModify =false;
				if(TextUtils.isEmpty(lastOs) || !lastOs.equals(romOSType.type())){
					shouldModify =true;
				}
				MainActivity.getInstance().getPushOSType();
				MainActivity.getInstance().setPushChannelIdAndOS(s,romOSType.type());
				if(s!=null ){

					modifyOSPush("RomOS.Listener.onBind ",shouldModify);
				}

			}
		}

		@Override
		public void onBindError(OSUtils.ROM_TYPE romOSType, String s) {
			Log.w("NewtonRN" ,"NewtonRNPush  "+romOSType+" onBindError="+s+",shouldRetry:"+shouldRetry);
			try {
				// ROM types other than Other_Baidu get one recovery attempt: a full startPush
				// normally, or the SDK default push when default push is forced.
				if(!OSUtils.ROM_TYPE.Other_Baidu.type().equals(romOSType.type()) && ZYITPushUtils.getInstance()!=null){
					Date d = new Date();
					lastOsRequest+="(bindError-"+romOSType+":"+s
							+"~"+d.getMinutes()+":"+d.getSeconds()+")";
					if(shouldRetry && !ZYITPushUtils.getInstance().isShouldForceDefaultPush()) {
						//不是强制默认推送时，重新启动推送
						getInstance().startPush();
						shouldRetry = false;
						lastOsRequest+="restartPush" ;
					}else if(shouldRetry){
						//强制默认推送时，启动默认推送
						ZYITPushUtils.getInstance().startPushDefault();
						shouldRetry = false;
						lastOsRequest+="restartDef/Push" ;
					}
				}else if( OSUtils.ROM_TYPE.Other_Baidu.type().equals(romOSType.type())){
					// An Other_Baidu bind error only clears the bind status, so a later startPush
					// is no longer stopped by a successful bind.
					MainActivity.getInstance().setBaiduPushBindStatus(false);
				}
			}catch(Exception ee){
				ee.printStackTrace();
			}
		}

		@Override
		public void onReceivedMsg(Context context, OSUtils.ROM_TYPE romOSType,
									ZYReceivedPushMessage zyReceivedPushMessage) {
			Log.d("NewtonRN" ,"NewtonRNPush  "+romOSType+" onReceivedMsg.="+zyReceivedPushMessage.flag+" "+zyReceivedPushMessage);

			// The key "onReceivedMsg" holds the flag as a string and tells receivers that this was
			// a plain receipt, not a click. The other keys copy the message fields.
			Bundle bundle = new Bundle();
			bundle.putString("onReceivedMsg", ""+zyReceivedPushMessage.flag);
			bundle.putInt("flag",zyReceivedPushMessage.flag);
			bundle.putString("extraData",zyReceivedPushMessage.extraDataJson);
			bundle.putString("message",zyReceivedPushMessage.message);
			bundle.putString("otherInfo",""+zyReceivedPushMessage.otherInfo);
			bundle.putString("title",zyReceivedPushMessage.title);
			bundle.putString("os",zyReceivedPushMessage.pushOSType);
			sendBroadcastAboutPush(bundle);
		}

		@Override
		public void onReceivedMsgClick(Context context,
		   OSUtils.ROM_TYPE romUtils, ZYReceivedPushMessage zyReceivedPushMessage) {
			Log.d("NewtonRN" ,"NewtonRNPush  "+romUtils+" NotificationClick onReceivedMsgClick.="+zyReceivedPushMessage.flag+" "+zyReceivedPushMessage);


			// Same layout as onReceivedMsg, but with the key "onReceivedMsgClick" marking a
			// notification tap.
			Bundle bundle = new Bundle();
			bundle.putString("onReceivedMsgClick", ""+zyReceivedPushMessage.flag);
			bundle.putInt("flag",zyReceivedPushMessage.flag);
			bundle.putString("extraData",zyReceivedPushMessage.extraDataJson);
			bundle.putString("message",zyReceivedPushMessage.message);
			bundle.putString("otherInfo",""+zyReceivedPushMessage.otherInfo);
			bundle.putString("title",zyReceivedPushMessage.title);
			bundle.putString("os",zyReceivedPushMessage.pushOSType);
			sendBroadcastAboutPush(bundle);


		}


	};


	@Override
	public ReactNativeHost getReactNativeHost() {
		return mReactNativeHost;
	}

	public ReactInstanceManager getReactInstanceManager() {
		// The host creates the manager on the first call, which runs createReactInstanceManager
		// and the bundle choice.
		return mReactNativeHost.getReactInstanceManager();
	}

	private boolean isForeground;
	/**
	 * True while at least one activity is started; the lifecycle callbacks in onCreate keep it
	 * updated.
	 */
	public boolean isForeground(){
		return isForeground;
	}

	private Online.IOTOnlineListener appOnlineListener;
	/**
	 * The listener is told when the app moves between foreground and background. Only one listener
	 * is kept, and a new call replaces it.
	 */
	public void setAppOnlineListener(Online.IOTOnlineListener iotOnlineListener) {
		this.appOnlineListener = iotOnlineListener;
	}

	private Activity currentActivity;
	/**
	 * The most recently started activity. It is not cleared on stop, so it may be an activity that
	 * has already stopped.
	 */
	public Activity getCurrentActivity() {
		return currentActivity;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		long startTime = System.currentTimeMillis();
		System.err.println("202308  NewtonRN. MainApp.onCreate..."+this);
		// Set before anything else so helpers that read the static instance work during the rest
		// of startup.
		instance = this;
		// Loads React Native's native libraries before any React instance is built.
		SoLoader.init(this, false);
		//统计Activity数量，判断APP前后台切换
		registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityStarted(Activity activity) {
				// Only the change from 0 to 1 started activities counts as coming to the
				// foreground; later starts only raise the count.
				currentActivity = activity;
				boolean wasBackground = activityAount == 0;
				if(activityAount == 0){
					isForeground = true;
					if(appOnlineListener != null){
						appOnlineListener.onIOTConnect();
					}
				}
				activityAount++;
				Log.d("NewtonRN", isForeground+" 程序APP.ActivityStart=="+activityAount);
				if(wasBackground){
					boolean foreground = isForeground;
				}
			}

			@Override
			public void onActivityStopped(Activity activity) {
				boolean hadStarted = activityAount >= 1;
				// The change from 1 to 0 marks the app as backgrounded and notifies the online
				// listener.
				activityAount--;
				if(activityAount == 0){
					isForeground = false;
					if(appOnlineListener != null){
						appOnlineListener.onIOTDisConnect();
					}
				}
				Log.d("NewtoNRN", isForeground+" 程序APP.ActivityStop=="+activityAount);
				if(hadStarted){
					boolean foreground = isForeground;
				}
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

			@Override
			public void onActivityDestroyed(Activity activity) {}

			@Override
			public void onActivityPaused(Activity activity) {}

			@Override
			public void onActivityResumed(Activity activity) {}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
		});
		// Registered on the main thread during startup, before the background thread starts.
		registerEZReceiver();
		System.out.println("NewtonRN.. MainApp.onCreate...time1="+(System.currentTimeMillis()-startTime)+"ms");
		// Crash-report setup and push start run on a separate thread to keep them off the startup
		// path.
		new Thread(() -> {
			CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(getApplicationContext());
			strategy.setCrashHandleCallback(new CrashReport.CrashHandleCallback() {
				@Override
				public Map<String, String> onCrashHandleStart(int crashType, String errorType, String errorMessage,
						String errorStack) {
					LinkedHashMap<String, String> map = new LinkedHashMap<>();
					map.put("Key", "Value");
					Log.e("NewtonRN", "tentent.onCrashHandleStart="+map+" "+errorMessage);
					return map;
				}

				@Override
				public byte[] onCrashHandleStart2GetExtraDatas(int crashType, String errorType, String errorMessage,
						String errorStack) {
					try {
						Log.e("NewtonRN", "onCrashHandleStart2GetExtraDatas="+errorMessage);
						return "Extra data.".getBytes("UTF-8");
					} catch (Exception e) {
						return null;
					}
				}
			});
			// The strategy's callbacks attach a fixed map and byte payload to each crash report.
			CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false, strategy);
			Log.e("NewtonRN", "Bugly init after......BuildConfig.DEBUG =false");
			// Push starts only when the agreement field is already set or READ_PHONE_STATE is
			// granted. startPush then checks the stored agreement again.
			if(hasReadPhonePermissions()){
				startPush();
			}else{
				Log.w("NewtonRN", "无法启用推送功能，请允许授权读取手机信息");
			}
		}).start();
		System.out.println("MainApp.onCreate...time2="+(System.currentTimeMillis()-startTime)+"ms");
	}

	/**
	 * Preference file shared by getJSBundleFile and reloadJSFile2.
	 */
	private final String cacheWithRN = "NewtonRN-bundle";
	/**
	 * Key for the current bundle version string; its value is added to keyWithBundleFilesPrefPath
	 * to find that version's file path.
	 */
	private final String keyWithBundleCode = "codeV-bundle-file-index";
	//+versionCode,path
	private final String keyWithBundleFilesPrefPath = "path-bundle-file-index-";

	/**
	 * Switches the running React instance to the bundle file recorded in preferences, without
	 * rebuilding the host. Nothing happens when no path is stored or the file is missing.
	 */
	public void reloadJSFile2(){
		SharedPreferences sp  = getSharedPreferences(cacheWithRN, Context.MODE_PRIVATE);// 获取SharedPreferences对象
		String codeVer = sp.getString(keyWithBundleCode, "0");
		String querySpacePath = sp.getString(keyWithBundleFilesPrefPath+codeVer,null);
		Log.i("NewtonRN","codeVer="+codeVer+" query 使用指定的Bundle："+querySpacePath);
		if(querySpacePath!=null){
			final File f = new File(querySpacePath);
			if(f.exists()){
				try {

					ReactInstanceManager manager = getReactInstanceManager();

					Class m =	manager.getClass();
					// Replaces the manager's private loader field through reflection. A missing
					// field throws NoSuchFieldException, which the catch below logs.
					Field field = m.getDeclaredField("mBundleLoader");
					field.setAccessible(true);
					Log.d("NewtonRN", "test.reloadJSFile before.getField:"+field.get(manager));
					//覆写原有的JS 加载器
					field.set(manager,JSBundleLoader.createFileLoader(f.getPath()));

					//有了JS文件，就可以生成ReactContent到ReactInstance
					if(!manager.hasStartedCreatingInitialContext()) {
						// The loader has to be replaced before a context is created; an already
						// started manager is recreated so it picks up the new file.
						manager.createReactContextInBackground();
					}else{
						Log.i("NewtonRN"," reload 使用指定的Bundle to："+"recreateReactContextInBackground");
						manager. recreateReactContextInBackground();
					}

					Log.i("NewtonRN"," reload 使用指定的Bundle："+querySpacePath);
				} catch (Exception e) {
					Log.w("NewtonRN"," reload 使用指定的Bundle："+querySpacePath
							+" ,exp="+e);
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Error codes: -2 is passed to StrParseToNum.parseToInt with the resource text, -3 is returned
	 * on an exception and -4 when there is no context.
	 */
	private int getRNJSVersionCodeInt(){
		Context c =getApplicationContext();
		if(c!=null){
			try {
				String versionStr = c.getString(R.string.RN_MainJS_Version);
				return StrParseToNum.parseToInt(versionStr, -2);
			}catch(Exception exp){
				exp.printStackTrace();
				return -3;
			}
		}
		return -4;
	}

	/**
	 * Returns the raw resource string, which getJSBundleFile compares with the cached version;
	 * "0.0.0" is the fallback.
	 */
	private String  getRNJSVersionCode(){
		Context c =getApplicationContext();
		if(c!=null){
			try {
				return c.getString(R.string.RN_MainJS_Version);
			}catch(Exception exp){
				exp.printStackTrace();
				return "0.0.0";
			}
		}
		return "0.0.0";
	}

	/**
	 * 删除目录下的 *-bundle.android.zip 文件和旧版本目录，保留最新版本和待删除目录中的最高版本
	 * @param condNewestVersionCode 最新版本号
	 * @param saveDirF 存储目录
	 * @return 始终返回false
	 */
	private boolean deleteOtherDownloadFile( final int condNewestVersionCode,  final File saveDirF  ){

		// Example: with condNewestVersionCode 15 and directories 12, 13 and 15, the loop keeps 15,
		// queues 12 and 13 and sets lastV to 13. The second loop then deletes only 12.
		File[] fs = saveDirF.listFiles();
		ArrayList<File> waitDeleteDirF = new ArrayList<File>();
		if(fs!=null && fs.length >0 ){
			int lastV =0;
			int cacheV=0;
			for(File innerF : fs) {
				String path = innerF.getParent();
				String name = innerF.getName();
				boolean needDelete = name.contains("-bundle.android.zip");
				boolean isDir = innerF.isDirectory();
				if(isDir){
					// Directory names that do not parse count as version 0, so they are queued
					// unless condNewestVersionCode is 0.
					cacheV=StrParseToNum.parseToInt(name, 0);
					if(cacheV==condNewestVersionCode){
						Log.d("NewtonRN", "find newest Version file");
					}else{
						if(lastV < cacheV){
							//记录待删除目录中的最高版本，该版本会被保留
							lastV = cacheV;
						}
						waitDeleteDirF.add(innerF);
						needDelete =true;
					}
				}
				boolean deleteE =false;
				// In this loop only plain files whose name contains "-bundle.android.zip" are
				// deleted; queued directories wait for the second loop.
				if(needDelete && !isDir){
					deleteE = innerF.delete();
				}
				Log.d("NewtonRN" , deleteE+"...should delete file: "+(needDelete?"\ud83c\ude51\ufe0f":"❌")+", fileName="+name
						+", parentName="+path+", "+innerF.getAbsolutePath());
			}

			for(File deleteDirF: waitDeleteDirF) {

				String name = deleteDirF.getName();
				cacheV=StrParseToNum.parseToInt(name, 0);
				boolean deleteE =false;
				// lastV is final here, so the highest queued version survives together with the
				// newest one.
				if( cacheV ==condNewestVersionCode || cacheV == lastV) {
					Log.d("NewtonRN", "find newest or last Version file");
				}else {
					deleteE = deleteFileOrDir(deleteDirF);//删除目录
					Log.d("NewtonRN", "删除目录：" + deleteDirF);
				}
				Log.d("NewtonRN" ,deleteE+"...had delete file: "+(deleteE?"\uD83D\uDC4C\uFE0F":"❌")+", fileName="+name
						+", parentName="+deleteDirF.getParent()+", "+deleteDirF.getAbsolutePath());

			}
		}
		return false;
	}

	/**
	 * Deletes depth-first. After the first child fails, the rest are skipped and the directory
	 * itself is kept, so the result is false.
	 */
	private boolean deleteFileOrDir(File dir) {
		if ( dir.isDirectory()) {
			boolean success = true;
			for (File f: dir.listFiles()) {
				if (success) {//如果删除已经失败就不在执行了
					success = deleteFileOrDir(f);
				} else {
					success = false;
				}
			}
			boolean result = false;
			if (success) {
				result = (success
						&& dir.delete());
			}
			Log.d("NewtonRN", "delete Dir:"+ dir.getName() +", "+dir);
			return result;
		}
		// 普通文件直接删除
		return dir.delete();
	}

	/**
	 * 打开下载连接
	 * @param downloadUrl 下载地址
	 * @return {长度, 输入流}，失败返回null
	 */
	private  Object[] download(String downloadUrl ){
		try {
			// HttpUrl.get throws on a malformed URL; the catch turns that into a null return.
			URL url = HttpUrl.get(downloadUrl).url();
			URLConnection connetion = url.openConnection();
			InputStream inputStream = connetion.getInputStream();
			// available() can be 0 before any data arrives, so the Content-Length header is used
			// instead.
			int available = inputStream == null ? 0 : inputStream.available();
			int len = available;
			// A missing header makes parseInt throw, which also ends in null.
			if(len==0){
				String str = connetion.getHeaderField("Content-Length");
				len =Integer.parseInt(str);
			}
			Log.i("NewtonRN" , "urlStr="+downloadUrl+".. 下载.len="+len+ ",len2="+available);
			// The caller gets {Integer length, open stream} and must close the stream.
			if(len >0 || available>0) {
				return new Object[]{len,inputStream};
			}
		} catch (Exception e) {
			Log.w("NewtonRN" , "urlStr="+downloadUrl );
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 和更新无关的一个log测试
	 * @param fileSpacePath 基础路径
	 * @param fileSpace 基础目录
	 * @param pathBundleCodeV 上一个Bundle路径
	 * @param codeV 上一个Bundle文件
	 */
	private void testLogHadBundleJsSomeInfo(String fileSpacePath, File fileSpace
			,  String pathBundleCodeV,File codeV) {
		try {
			// Needs a grandparent directory; without one the NullPointerException is caught and
			// logged.
			File codeV2 = codeV.getParentFile().getParentFile();
			Log.d("NewtonRN", "size：" + codeV.length()
				+" read test lastPath="+pathBundleCodeV+", pathBase=" + fileSpacePath
				+", path.parent.parent.list="+(codeV2).list().length);

			File[] deeperArr = codeV2.listFiles();
			if(deeperArr !=null && deeperArr.length > 0){
				for(File fileItem2: deeperArr) {
				}
			}
		} catch (Exception exp) {
			Log.w("NewtonRN", "read test.exp:" + exp);
			exp.printStackTrace();
		}
	}

	/**
	 * 读取Bundle文件约0.33%~0.43%位置的数据，打印其中含moduleVersionCode的片段（仅测试日志）
	 */
	private void testLogModuleVersionCode(File lastF){
		try{
			final File f = lastF;
			if (f.exists()){
				// available() serves as the total size. Nothing is read when the file does not
				// exist.
				FileInputStream is = new FileInputStream(f);
				int total = is.available();
				int readTotal = 0;
				byte[] readTempTokenLength = new byte[1024];
				while (true) {
					int bytesRead = is.read(readTempTokenLength);
					if (bytesRead < 0) {
						return;
					}
					readTotal += bytesRead;
					// Checks position after each 1024-byte read. For a 1,000,000-byte file, reads
					// end at 3072 (0.0031, skipped), 4096 (0.0041, inspected) and 5120 (0.0051,
					// close and return), so a single chunk is searched.
					float rPos = readTotal*1.0f/total;

					if(rPos < 0.0033) continue;
					if (rPos > 0.0043d) {
						try {
							is.close();
							return;
						}catch(Exception exp){
							exp.printStackTrace();
							return;
						}
					}

					String str0 = new String(readTempTokenLength, 0, bytesRead);
					boolean isInside = str0.contains("moduleVersionCode");
					if(isInside){
						Log.d("NewtonRN", ""+(isInside?"---\ud83c\ude51\ufe0f\ud83c\udc04\ufe0f":"--❌")+rPos
								+"："+total+" read test::"+str0);
					}
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when either argument is null or the lookup throws, for example when the package
	 * has no meta-data bundle.
	 */
	public String getMetaData(Context context, String key){
		String value = null;
		if(context != null && key != null){
			try {
				ApplicationInfo appInfo = context.getPackageManager()
						.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				// String.valueOf turns an absent key into the text "null", not a null reference.
				value = String.valueOf(appInfo.metaData.get(key));
				Log.d("PushSDK:2", key+" NewtonRN getMetaData="+value+",,"+appInfo.metaData.getString(key));
				return value;
			}catch(Exception exp){
				exp.printStackTrace();
				return value;
			}
		}
		return value;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Installs the secondary dex files right after the base context is attached, before
		// onCreate uses classes from them.
		MultiDex.install(base);
	}

	public boolean getIsChina(){
		boolean isChina = true;
		try {
			// The result is false only when the lower-cased country code contains none of "zh",
			// "ch" and "cn": "US" gives false, "CN" or "CH" gives true. Any exception also gives
			// true.
			String country = instance.getResources().getConfiguration().locale.getCountry().toLowerCase();
			if(country != null && country.indexOf("zh") < 0 && country.indexOf("ch") < 0 && country.indexOf("cn") < 0){
				isChina = false;
			}
			return isChina;
		}catch(Exception exp){
			exp.printStackTrace();
			return true;
		}
	}

	public boolean getIsChineseWithLanguage(){
		boolean isChinese = true;
		try {
			// Same substring test as getIsChina, applied to the language. An exception from
			// getLanguage, such as a null instance, yields true.
			String language = getLanguage();
			if(language != null && language.indexOf("zh") < 0 && language.indexOf("ch") < 0
					&& language.indexOf("cn") < 0){
				isChinese = false;
			}
			return isChinese;
		}catch(Exception exp){
			exp.printStackTrace();
			return true;
		}
	}

	public String getLanguage(){
		// Reads the static instance, so it fails until onCreate has run.
		return instance.getResources().getConfiguration().locale.getLanguage().toLowerCase();
	}

	public void toast(String text){
		// A null text is ignored instead of showing an empty toast.
		if(text == null) return;
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	public void toast(Context context, String text){
		if(text == null) return;
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public void registerEZReceiver(){
		// The null check makes repeated calls register only once; the receiver is not exported.
		if(ezReceiver != null) return;
		ezReceiver = new EzvizBroadcastReceiver();
		IntentFilter filter = new IntentFilter("com.videogo.action.OAUTH_SUCCESS_ACTION");
		ContextCompat.registerReceiver(this, ezReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	public void startPush(){
		// Uses the stored agreement, so this returns early until updateAgreened has been called or
		// the agreement was saved earlier.
		if(!hadAgreen()){
			Log.w("NewtonRNAPP", "startPush  . but not agreen secret");
			return;
		}
		AllPushSDKValues.getInstance();
		try {
			registPushBroadcastReceiver();
			// The receiver is registered even when start returns early. Start is skipped without
			// MainActivity, because the bind callbacks need it, or when an Other_Baidu bind
			// already succeeded.
			if(MainActivity.getInstance() == null || MainActivity.getInstance().isBaiduPushBindSuccess()){
				Log.d("NewtonRNAPP", "startPush return."
						+(MainActivity.getInstance() == null ? " ac invalid" : " had baidu"));
				return;
			}
			Log.d("NewtonRNAPP", "startPush  .");
			OSUtils.getRomType();
			ZYITPushUtils pushUtils = ZYITPushUtils.getInstance(getApplicationContext());
			pushUtils.addListener(pushMessageListener);
			// Clears the forced-default flag before each start, so onBind and onBindError take
			// their non-default branches.
			pushUtils.setShouldForceDefaultPush(false);
			try {
				pushUtils.startPush();
				Date d = new Date();
				// Records the requested OS type in the trace only if startPush did not throw.
				lastOsRequest+="(:req-"+pushUtils.getRequestOSType()+"~"+d.getMinutes()+":"+d.getSeconds()+")";
			}catch(Exception exp){
				exp.printStackTrace();
			}
		}catch(Exception exp){
			exp.printStackTrace();
		}
	}

	public void appendPushLogInfo(String info){
		// Adds the text to the push trace in parentheses, e.g. "(x)".
		lastOsRequest+="("+info+")";
	}

	public void modifyOSPush(String funcDesc){
		// A normal call that the throttle in the two-argument form can skip.
		modifyOSPush(funcDesc, false);
	}

	public void modifyOSPush(String funcDesc, boolean force){
		// Expects MainActivity to exist. It does nothing until a channel id is stored and the
		// account SDK is logged in.
		if(MainActivity.getInstance().isPushChannelIdNotNull()
				&& ZYAccountSDK.getZYAccountSDKInstance(instance).isSDKLogin()){
			MainActivity activity = MainActivity.getInstance();
			String pushChannelId = activity.getPushChannelId();
			String pushOSType = activity.getPushOSType();
			if(pushChannelId != null && pushOSType != null){
				long now = System.currentTimeMillis();
				long interval = now - lastTimeSetOSPushInfo;
				Log.d("NewtonPush", interval+"=t, isSupportModifyOSPush="+activity.isSupportModifyOSPush()
						+", otherOS="+MainActivity.getInstance().getPushOSType()+"::(onBind)."+funcDesc
						+"..  before::modifyOSType:"+pushOSType+", "+pushChannelId);
				// changed is true only when the last reported type was Other_Baidu and the current
				// type differs. For example, lastOs Other_Baidu and a new type of another ROM give
				// true.
				boolean lastNotBaidu = !OSUtils.ROM_TYPE.Other_Baidu.type().equals(lastOs);
				//上次为百度，本次换成了其他推送
				boolean changed = !pushOSType.equals(lastOs) && !lastNotBaidu;
				// Once lastOs is non-empty, a call without force goes ahead only when changed is
				// true and at least 1000 ms have passed. Example: changed true with a gap of 1500
				// ms goes ahead; with 800 ms it returns. A forced call or an empty lastOs always
				// goes ahead.
				if((!TextUtils.isEmpty(lastOs) || lastOs.contains("fail"))
						&& ((!changed && !force) || (interval < 1000 && !force)
						|| (hadSetOSPushInfo && interval < 2000
						&& lastSupportModifyOSPushInfo == activity.isSupportModifyOSPush() && !changed && !force))){
					Log.d("NewtonPush", interval+" isSupportModifyOSPush="+activity.isSupportModifyOSPush()
							+", otherOS="+MainActivity.getInstance().getPushOSType()+"::(onBind)."+funcDesc
							+"..(time invalid)  return::modifyOSType:"+pushOSType+", "+pushChannelId);
					return;
				}
				// A second login check, this time through the account module's SDK instance.
				if(!ZYAccountModule.getAccountModuleInstance().getZySdk().isSDKLogin()){
					return;
				}
				Log.w("NewtonPush", lastOsRequest+"("+ZYITPushUtils.getInstance().getPushClientIDs()+")="+pushOSType
						+":setOS.force:"+force+",change:"+changed+"/(last:"+lastOs+")/from:"+funcDesc);
				// State is updated before the asynchronous request, so a second call within 1000
				// ms is throttled while the reply is pending.
				lastTimeSetOSPushInfo = now;
				hadSetOSPushInfo = false;
				lastOs = pushOSType;
				if(activity.isSupportModifyOSPush()){
					// The reply may come later on another thread; it reads MainActivity again and
					// updates the support flag, lastOs and hadSetOSPushInfo.
					ZYAccountSDK.getZYAccountSDKInstance(instance)
							.modifyOSPush(pushOSType, pushChannelId, (retcode, errDesc) -> {
								try {
									Log.w("NewtonPush", MainActivity.getInstance().getPushOSType()+":OSPush:(onBind)."
											+funcDesc+"..  after::modifyOSType:"+retcode+","+errDesc+" :"
											+MainActivity.getInstance().getPushChannelId());
								}catch(Exception exp){
									exp.printStackTrace();
								}
								// 200 and 203 both mark modifying as supported, but only 200
								// counts as success below. 203 leaves lastOs as "failSetOs:203".
								if(retcode == 200 || retcode == 203){
									MainActivity.getInstance().setIsSupportModifyOSPush(true);
								}
								if(retcode == 200 && !OSUtils.ROM_TYPE.Other_Baidu.type()
										.equals(MainActivity.getInstance().getPushOSType())){
									ZYITPushUtils.getInstance().stopPushDefault();
									MainActivity.getInstance().setBaiduPushBindStatus(false);
								}else if(retcode == 0 || retcode == 500 || retcode == 404 || retcode == 400){
									MainActivity.getInstance().setIsSupportModifyOSPush(false);
								}
								// A failure marks lastOs with "failSetOs:", which makes the next
								// onBind force a new report.
								if(retcode == 200){
									hadSetOSPushInfo = true;
								}else{
									lastOs = "failSetOs:"+retcode;
								}
								lastSupportModifyOSPushInfo = MainActivity.getInstance().isSupportModifyOSPush();
							});
				}else{
					// Used when the account side does not support modifyOSPush: the channel id is
					// sent as user info instead.
					setUserInfoChannelIdWithApi();
				}
			}
		}
	}

	/**
	 * Returns without a request when no channel id is stored. The callback sets hadSetOSPushInfo
	 * whatever the return code is.
	 */
	private void setUserInfoChannelIdWithApi(){
		MainActivity activity = MainActivity.getInstance();
		String pushChannelId = activity.getPushChannelId();
		activity.getPushOSType();
		if(pushChannelId == null) return;
		HashMap map = new HashMap<>();
		map.put("channelId", pushChannelId);
		map.put("phonePush", "android_0");
		ZYAccountSDK.getZYAccountSDKInstance(instance).setUserInfo(map, (retcode, desc) -> {
			Log.d("NewtonRN", map+":setUserInfo setOSPush.retcode="+retcode+",desc="+desc);
			hadSetOSPushInfo = true;
		});
	}

	public void sendBroadcastAboutPush(Bundle data){
		Intent intent = new Intent();
		intent.setAction("ZYITPushSDK.sendBroadcast");
		// Limits delivery to this app; the action matches the one the receiver from
		// registPushBroadcastReceiver listens for.
		intent.setPackage(getPackageName());
		intent.putExtras(data);
		sendBroadcast(intent);
		Log.d("NewtonRNPush", "after onReceivedMsgOrClick.sendBroadcast:"+data+" \n intentBroadcast="+intent);
	}

	public void sendNotificationAboutDev(String title, String msg){
		NotificationManager manager = (NotificationManager) getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		String channelId = ControlDevService.CHANNEL_ONE_ID;
		// Channels exist only from Android O on; creating the channel before each notification
		// ensures it exists.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			manager.createNotificationChannel(new NotificationChannel(channelId, "设备列表",
					NotificationManager.IMPORTANCE_HIGH));
		}
		sendNotification(title, msg, manager, channelId);
	}

	public void sendNotificationLocationMonitor(String title, String msg){
		NotificationManager manager = (NotificationManager) getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			// Separate channel id, so location notifications can be configured apart from device
			// ones.
			manager.createNotificationChannel(new NotificationChannel("LocationMonitor", "地理围栏通知",
					NotificationManager.IMPORTANCE_HIGH));
		}
		sendNotification(title, msg, manager, "LocationMonitor");
	}

	private void sendNotification(String title, String msg, NotificationManager notificationManager, String channelId){
		Context c = getApplicationContext();
		Date time = Calendar.getInstance().getTime();
		// The time is added to the title, e.g. "03月15日 14:05:09", formatted with the default
		// locale.
		String timeStr = new SimpleDateFormat("MM月dd日 HH:mm:ss").format(time);
		Notification notification = new NotificationCompat.Builder(c, channelId)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
				.setAutoCancel(true)
				.setContentTitle(title+"   "+timeStr)
				.setContentText(msg)
				.build();
		// Pre-increment gives each notification a new id, so earlier ones are not replaced;
		// starting from 42, the first id is 43.
		notificationManager.notify(++notifyId, notification);
	}

	public String getCurrentRNMainJSCodeDesc(){
		// Null until getJSBundleFile has run; then "a" plus the asset version or "f" plus the
		// cached version.
		return currentRNMainJSCodeDesc;
	}

	public String getVersionName(){
		String versionName;
		try {
			// Falls back to the text "Not found version" if the package cannot be found.
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}catch(PackageManager.NameNotFoundException e){
			e.printStackTrace();
			versionName = "Not found version";
		}
		return versionName;
	}

	public int getVersionCode(){
		int versionCode = 0;
		try {
			// Uses the int versionCode field and returns 0 if the package cannot be found.
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		}catch(PackageManager.NameNotFoundException e){
			e.printStackTrace();
		}
		return versionCode;
	}

	public String getNewtonRootSDPath(){
		String path;
		// Returns "<external storage>/Newton/" with a trailing slash and creates the directory if
		// needed; it returns null when external storage is not mounted.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			path = Environment.getExternalStorageDirectory().toString()+"/Newton/";
		}else{
			path = null;
		}
		if(path == null) return null;
		File file = new File(path);
		if(!file.exists()){
			file.mkdirs();
		}
		return path;
	}

	public boolean checkSelfPermissionGranted(Context context, String permission){
		// Below Android M this is always true. Apps targeting M or later use
		// Context.checkSelfPermission; older targets go through PermissionChecker.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (getTargetSdkVersion(context) >= Build.VERSION_CODES.M
				? context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
				: PermissionChecker.checkSelfPermission(context, permission) == PermissionChecker.PERMISSION_GRANTED);
	}

	public int getTargetSdkVersion(Context context){
		try {
			// Falls back to the device SDK level, so the newer permission check is used when the
			// package info cannot be read.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.targetSdkVersion;
		}catch(PackageManager.NameNotFoundException e){
			e.printStackTrace();
			return Build.VERSION.SDK_INT;
		}
	}

	private static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager){
	}

	public void checkVerAndDownloadBundle(){
	}

}
