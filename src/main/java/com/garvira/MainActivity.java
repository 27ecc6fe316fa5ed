/*
 * Hosts the React Native screen and layers native video, push registration and fingerprint login
 * over it, reporting results to JavaScript through ZYIT.emitEvent. onCreate inflates the base
 * layout and posts initUI, which measures the screen, adds the Watt fragment and builds the
 * overlay controls. initWatt then waits for that fragment's view, configures the conference SDK
 * and attaches videoStateListener, whose callbacks update the connection, join, client-count and
 * P2P fields that setRnRouteName, hideUIVideo and shouldStopStream read to decide when a stream
 * should end. Video placement flows from showUIVideo into showVideoWithUIOptions, which converts
 * dp options to pixels and copies them onto the second camera frame. Fingerprint flows settle one
 * stored Promise through a shared callback.
 */
package com.garvira;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.PermissionListener;
import com.garvira.zyit.Contants;
import com.garvira.zyit.StrParseToNum;
import com.garvira.zyit.ZYAccountModule;
import com.garvira.zyit.entity.AllEntityRN;
import com.garvira.zyit.receiver.ZYITPushBroadcastReceiver;
import com.garvira.zyit.services.ControlDevService;
import com.garvira.zyit.utils.YSCameraUtil;
import com.garvira.zyit.utils.YSCameraUtilDao;
import com.garvira.zyit.utils.finger.BiometricPromptManager;
import com.garvira.zyit.utils.finger.CryptoObjectHelper;
import com.garvira.zyit.view.MyVideoTouchDirectView;
import com.garvira.zyit.view.PlayRecordSeekBarView;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;
import com.alnolor.sdk.ZYAccountSDK;
import com.alnolor.sdk.dao.ZYListener;
import com.alnolor.sdk.entity.DeviceCameraInfo;
import com.alnolor.sdk.entity.DeviceInfoEntity;
import com.alnolor.zy.event.ZYTransmitDataEnumTypes;
import com.norterix.pushsdk.OSUtils;
import com.norterix.pushsdk.ZYITPushUtils;
import com.norterix.watt.ZYITWatt;
import com.norterix.watt.ZYITWattActivityInterface;
import com.norterix.watt.ZYITWattConferenceOptions;
import com.norterix.watt.ZYITWattFragment;
import com.norterix.watt.ZYITWattView;
import com.norterix.watt.ZYITWattViewListener;
import com.norterix.watt.ipcdev.dao.OnPlayRecorderListener;
import com.norterix.watt.ipcdev.dao.OnVideoListener;
import com.norterix.watt.ipcdev.dao.RunnableToSendCMDControl;
import com.norterix.watt.ipcdev.enums.WattAttr;
import com.norterix.watt.ipcdev.recorder.PlayRecorderManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;

public class MainActivity extends ReactActivity implements ZYITWattActivityInterface {
  String TAG = "MainAc";
  /**
   * Static handle returned by getInstance; it is assigned in createReactActivityDelegate, so it
   * stays null until a delegate has been built and then points at the activity that built the
   * latest one.
   */
  private static MainActivity instance;
  /**
   * Set true in onCreate and onResume and false in onPause, so it tracks whether this activity is
   * in the foreground.
   */
  public boolean isActivityActive;
  private MainActivity context;
  private ReactRootView rootView;
  private Handler handlerUI;
  private  DisplayMetrics displayMetrics;
  private View ivLead;
  private boolean hadControlIPCPlay;
  private BiometricPromptManager biometricPromptManager;
  /**
   * Unregistered and cleared in onDestroy when non-null.
   */
  private ZYITPushBroadcastReceiver zyitPushBroadcastReceiver;
  // 定时器
  private TimerTask timerTaskBtns;

  private TextView tvProgress;

  /**
   * Holds the Watt fragment, the progress label, the tap mask and the two overlay buttons; its
   * layout params are the ones showVideoWithUIOptions resizes.
   */
  private FrameLayout frameLayoutWattP;
  /**
   * Hosts the second camera's surface; showOrHideVideoUIInternal keeps only one of the two frames
   * at full size by shrinking the inactive one to 1x1 pixels.
   */
  private FrameLayout frameLayoutWattP_EZ;
  private FrameLayout layoutBaseView;

  private SurfaceView svYSEZView;
  private IconFontTextview btnIconLargeVideo;
  private IconFontTextview btnIconPlayVideo;
  /**
   * Full-size transparent view laid over the video that acts as the tap target for showing or
   * hiding the two buttons.
   */
  private IconFontTextview viewPlayControlsMask;

  private ZYITWattFragment wattFragment;
  /**
   * Random token that marks the current fragment generation; the polling thread started by
   * initWatt captures it and gives up as soon as the field holds a different value.
   */
  private double wattFragmentID;
  private ZYITWattView wattView;
  /**
   * Kept while the fragment stays the same and reset to null when initWatt creates a new fragment,
   * so the next listener captures the new wattFragmentID.
   */
  private ZYITWattViewListener wattConferenceListener = null;
  /**
   * Guards initWatt against a second concurrent start; cleared by connect and failure events, by
   * destroyLibWatt, and by initWatt itself when the view is not ready yet.
   */
  public boolean isInitingWatt = false;
  /**
   * Last non-null route name reported from JavaScript; a null argument to setRnRouteName keeps it
   * unchanged.
   */
  private String rnRouteName;

  public static MainActivity getInstance() {
    return instance;
  }

  public ReactRootView getRootView() {
    return rootView;
  }

  /**
   *  RN路由的name
   */
  public void setRnRouteName(String rnRouteName) {
    // Passes only on the first move from the Lead route to another route that contains neither
    // Help nor WebviewOther: Lead to Home passes, Lead to HelpCenter does not, and a null argument
    // never passes. It records agreement, then requests phone-state permission or starts push
    // directly, and finally checks for an app update.
    if (rnRouteName != null && this.rnRouteName != null
         && this.rnRouteName != null && this.rnRouteName.equals("Lead")
         && !"Lead".equals(rnRouteName) && !rnRouteName.contains("Help") && !rnRouteName.contains("WebviewOther")
    ) {
      Log.d(TAG, "agreen=" + MainApplication.getInstance().hadAgreen() + ", to UpdateAPK," + UpdateAPKUtil.getInstance() + ",route=" + rnRouteName);
      // 用户协议弹窗关闭了,需要初始化检测 注册推送
      MainApplication.getInstance().updateAgreened();
      if (!MainApplication.getInstance().hasReadPhonePermissions()) {
        requestPermissionsPhoneState();
      } else {
        MainApplication.getInstance().startPush();
      }
      if (UpdateAPKUtil.getInstance() != null) {
        try {
          UpdateAPKUtil.getInstance().checkInstallAndDownloadApking(this);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    // 多人（非P2P）连接且未显示视频时，停止视频
    boolean shouldStopVideo = !hadShowVideo && wattVideoUserClientCount > 2 && !wattVideoP2PStatus && !"DevControl".equals(rnRouteName  != null ? rnRouteName :  this.rnRouteName);
    Log.d(TAG, "setRnRouteName:" + this.rnRouteName + "==>" + rnRouteName + ",isP2P=" + wattVideoP2PStatus + ",clientCount=" + wattVideoUserClientCount + " ,checkResult=" + shouldStopVideo);
    // Null leaves the stored route as it was, so re-checks do not erase it.
    if (rnRouteName != null) {
      this.rnRouteName = rnRouteName;
    }
    if (shouldStopVideo) {
      Log.d(TAG, ".......to.justStopVideo==================");
      justStopVideo(keyhashIPC);
    } else {
      // isJoined() also needs lastIsWattVideoPlayCMD, so this only ends a stream that startVideo
      // requested; entering Devs with the video hidden ends it even in a P2P or two-person
      // session.
      boolean isConnectedCurrentVideo = isConnected() && isJoined();
      if (isConnectedCurrentVideo && !hadShowVideo && "Devs".equals(rnRouteName)) {
        // 走进设备总览.... 停止当前视频
        justStopVideo(keyhashIPC);
      }
    }
  }
  /**
   * Created on the main thread in onCreate, so callers get null before onCreate and main-thread
   * delivery afterwards.
   */
  public Handler getHandlerUI(){
    return handlerUI;
  }

  @Override
  public ReactActivityDelegate createReactActivityDelegate() {
    instance = this;
    System.out.println("test::" + "createReactActivityDelegate...." + wattView);
    return new ReactActivityDelegate(this, getMainComponentName()) {
      @Override
      public ReactRootView createRootView() {
       // The view is kept in rootView so initUI can add it to frameLayout; the gesture-handler
       // subclass is the root React renders into.
       return MainActivity.this.rootView = new RNGestureHandlerEnabledRootView(MainActivity.this);
      }
      @Override
      public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        try {
          super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } catch (Exception e) {
          Log.e(TAG, "请求权限时有错哦。" + e);
          e.printStackTrace();
        }
      }
    };
  }

  @Override
  protected void onStart() {
    super.onStart();
    Bundle bundle = getIntent().getExtras();
    Log.d(TAG, "onStart......MainActivity ..." + "bundle=" + (bundle == null ? "" : bundle.keySet()));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    long startTime = System.currentTimeMillis();
    System.out.println("MainActivity.onCreate....savedInstanceState=" + savedInstanceState);
    try {
      // Passing null instead of the saved state means no views or fragments are restored from a
      // previous instance; initUI adds a fresh Watt fragment each time. Any exception from the
      // React setup is caught and onCreate continues.
      super.onCreate(null);
    } catch (Exception e) {
      e.printStackTrace();
    }
    isActivityActive = true;
    try {
      // The biometric manager exists only on API 28 and above; on older versions it stays null and
      // isSupportedFingerPrint returns false.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        biometricPromptManager = new BiometricPromptManager(this);
      }
    } catch (Exception e) {
      e.printStackTrace();
      Log.e(TAG, "onCreate.exp:" + savedInstanceState);
    }
    context = this;
    layoutBaseView = (FrameLayout) getLayoutInflater().inflate(R.layout.layout, null);
    setContentView(layoutBaseView);
    playRecordSeekBarViewUtil = new PlayRecordSeekBarView(this);
    System.out.println("MainActivity.onCreate...time1=" + (System.currentTimeMillis() - startTime) + "ms");
    DisplayMetrics metrics = new DisplayMetrics();
    // getRealMetrics includes the system bars, so width and height are the full panel in pixels;
    // the dp values sent to JavaScript are derived from them.
    getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
    displayMetrics = metrics;
    width = metrics.widthPixels;
    height = metrics.heightPixels;
    ivLead = findViewById(R.id.ivLead);
    ((FrameLayout.LayoutParams) ivLead.getLayoutParams()).topMargin = (int) (metrics.density * 100);
    ivLead.setVisibility(View.VISIBLE);
    handlerUI = new Handler();
    // initUI is posted rather than called so it runs after onCreate has returned; an exception
    // inside it is printed and swallowed, leaving the activity running without the video setup.
    handlerUI.post(() -> {
      try {
        initUI();
      } catch (Exception e) {
        e.printStackTrace();
      }
    });
    System.out.println("MainActivity.onCreate...time2=" + (System.currentTimeMillis() - startTime) + "ms");
  }

  private void initUI() {
    Intent intent = getIntent();
    Bundle bundle = intent.getExtras();
    // Static hook through which ControlDevService and onNewIntent hand over a notification intent;
    // the page, deviceJson and device extras are merged into one map and emitted as
    // NotificationClickEvent on the UI thread. A DeviceInfoEntity is converted through its
    // jsonDetail, and any other non-null device value is treated as a Bundle.
    ControlDevService.mCallback = new ControlDevService.Callback() {
      @Override
      public void call(Intent intent) {
        final Bundle bundle = intent.getExtras();
        if (bundle == null) {
          return;
        }
        String jsonStr = bundle.getString("page");
        String devJsonStr = bundle.getString("deviceJson");
        final Object devOb = bundle.get("device");
        final WritableMap map = Arguments.createMap();
        if (!TextUtils.isEmpty(jsonStr)) {
          map.putString("page", jsonStr);
        }
        if (!TextUtils.isEmpty(devJsonStr)) {
          map.putString("devJson", devJsonStr);
        }
        if (devOb != null) {
          if (devOb instanceof DeviceInfoEntity) {
            map.putMap("device", AllEntityRN.createWritableMap(((DeviceInfoEntity) devOb).jsonDetail));
          } else {
            Bundle devBundle = (Bundle) devOb;
            ReadableMap devMapRN = AllEntityRN.fromBundle(devBundle);
            map.putMap("device", devMapRN);
            Log.d(TAG, "received callback Base.ac==>devOb BundleData=" + devBundle);
          }
        }
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            ZYIT.emitEvent(Contants.NotificationClickEvent, map);
          }
        });
        Log.d(TAG, Thread.currentThread() + " received callback Base.ac=." + "devOb=" + devOb + ",data=" + (bundle == null ? "" : Arrays.toString(bundle.keySet().toArray())) + ",devJsonStr=" + devJsonStr);
      }
    };
    Log.d(TAG, "onCreate......MainActivity ..." + "bundle=" + (bundle == null ? "" : bundle.keySet()));
    //注册监听，监听屏幕虚拟导航键变化
    Uri uri = Settings.Global.getUriFor("navigationbar_is_min");
    getContentResolver().registerContentObserver(uri, true, mNavigationBarObserver);
    FrameLayout frameLayout = findViewById(R.id.frameLayout);

    if (Build.VERSION.SDK_INT >=  26) {
      Log.w("MainTest", "-->ZYITWattView=" + wattView + "," + "ReactRootView=" + rootView + ",this.getSupportFragmentManager()=" + getSupportFragmentManager().getFragments() + ": fragments=" + getFragmentManager().getFragments());
    }
    // Adds the React root only when the delegate has already created it.
    if (rootView != null) {
      frameLayout.addView(rootView);
    }
    {
      tvProgress = findViewById(R.id.tvProgress);
      frameLayoutWattP = findViewById(R.id.frameLayoutWattP);
      displayMetrics = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
      width = displayMetrics.widthPixels;
      height = displayMetrics.heightPixels;
      // 通知dp
      float dp = displayMetrics.density;
      WritableMap map = Arguments.createMap();
      float statusBarHeight = MainActivity.getStatusBarHeight(this.getBaseContext());
      float bottomHeight = MainActivity.getBottomStatusHeight(this.getBaseContext());
      // Heights in dp after removing the bars. Example: 2400 px tall, 72 px status bar, 144 px
      // bottom bar, density 3 gives screenHeight (2400-72-144)/3 = 728 and fullScreenHeight
      // (2400-144)/3 = 752.
      screenHeight = (int)((height - statusBarHeight - bottomHeight) / dp);
      map.putInt("screenHeight", screenHeight);
      map.putInt("height", (int) (height / dp));
      fullScreenHeight = (int) ((height - bottomHeight)/ dp);
      map.putInt("fullScreenHeight", fullScreenHeight);
      screenWidth = (int) (width / dp);
      map.putInt("screenWidth", screenWidth);
      map.putInt("width", (int) (width / dp));
      // 状态栏高度
      map.putInt("statusBarHeight", (int)(statusBarHeight / dp));
      map.putInt("bottomStatusBarHeight", (int)(bottomHeight / dp));
      System.out.println(displayMetrics.heightPixels + " MainAc..test::" + "onCreate...." + wattView + "，"
        + "density=" + displayMetrics.density
        + "," + "densityDpi=" + displayMetrics.densityDpi
        + ",xdpi=" + displayMetrics.xdpi
        + ",scaledDensity=" + displayMetrics.scaledDensity
        + map.toHashMap());
      // JavaScript receives the same keys again from mNavigationBarObserver whenever the
      // navigation bar setting changes.
      ZYIT.emitEvent(Contants.ScreenPropsEvent, map);

      // 创建一个fragment
      ZYITWattFragment rootView = wattFragment;
      if (rootView == null) {
        rootView = new ZYITWattFragment();
      }
      wattFragmentID = Math.random();
      wattFragment = rootView;
      try {
        // Adds under the tag Watt, which initWatt looks up; plain commit throws if state is
        // already saved, and that case is only logged.
        getSupportFragmentManager().beginTransaction().add(R.id.frameLayoutWattP, rootView, "Watt").commit();
      } catch (Exception e) {
        Log.w(TAG, "onCreate getSupportFragmentManager add or replace fail");
        e.printStackTrace();
      }
      // Set even when the commit above failed, so initWatt will not add the fragment again until
      // destroyLibWatt clears the flag.
      hadAddedWattFragment =  true;
      // Transparent colour for the hidden state and a light translucent white for the shown state;
      // both are passed into every showOrHideControlUIs call.
      int colorMaskBG0 = Color.argb(0,0,0,0);
      int colorMaskBG = Color.argb(30,255,255,255);
      viewPlayControlsMask = new IconFontTextview(this);
      viewPlayControlsMask.setBackgroundColor(colorMaskBG0);

      int colorBtnText = Color.argb(150,255,255,255);
      IconFontTextview btnIconLargVideoTxt = new IconFontTextview(this);
      btnIconLargeVideo = btnIconLargVideoTxt;
      btnIconLargVideoTxt.setText(getString(R.string.icon_fulllscreen));
      btnIconLargVideoTxt.setTextSize(12);
      btnIconLargVideoTxt.setTextColor(colorBtnText);
      btnIconLargVideoTxt.setGravity(Gravity.CENTER);
      // Toggles isLargeVideoUI and reapplies the stored options for the new size; the flag flips
      // even when those options are missing, but the status event is emitted only if a stored
      // option set was applied.
      btnIconLargVideoTxt.setOnClickListener(v -> {
        Log.d(TAG, "click control 全屏吗" + (isLargeVideoUI));
        boolean hadShowVideoBefore = false;
        if (isLargeVideoUI) {
          isLargeVideoUI = false;
          if (videoUIOpsMini != null) {
            showVideoWithUIOptions(videoUIOpsMini);
            hadShowVideoBefore = true;
          }
        } else {
          isLargeVideoUI = true;
          if (videoUIOpsLarge != null) {
            showVideoWithUIOptions(videoUIOpsLarge);
            hadShowVideoBefore = true;
          }
        }
        if (hadShowVideoBefore) {
          WritableMap map1 = Arguments.createMap();
          map1.putBoolean("mini", !isLargeVideoUI);
          ZYIT.emitEvent(Contants.WattEventVideoUIIsMiniStatus, map1);
        }
      });
      btnIconLargVideoTxt.setVisibility(View.INVISIBLE);
      IconFontTextview btnIconPlayVideoTxt = new IconFontTextview(this);
      btnIconPlayVideo = btnIconPlayVideoTxt;
      btnIconPlayVideoTxt.setText(getString(R.string.icon_pause));
      btnIconPlayVideoTxt.setTextSize(20);
      btnIconPlayVideoTxt.setTextColor(colorBtnText);
      btnIconPlayVideoTxt.setGravity(Gravity.CENTER);
      btnIconPlayVideoTxt.setVisibility(View.INVISIBLE);
      // Does not stop anything natively; it emits a stop request with the current mini state and
      // client count for JavaScript to act on.
      btnIconPlayVideoTxt.setOnClickListener(v -> {
        WritableMap map1 = Arguments.createMap();
        map1.putBoolean("mini", !isLargeVideoUI);
        map1.putBoolean("stop", true);
        map1.putInt("clientCount", wattVideoUserClientCount);
        Log.d(TAG, "click control stop::;");
        ZYIT.emitEvent(Contants.WattEventVideoUIIsMiniStatus, map1);
      });

      // A tap on shown controls hides them at once; a tap on hidden controls shows them and
      // schedules a hide 3000 ms later on the shared timer thread, which hops back to the UI
      // thread to change views.
      viewPlayControlsMask.setOnClickListener(v -> {
        Log.d(TAG, "click show btns control; hadShowPlayControlsMask=" + hadShowPlayControlsMask);
        try {
          if (timerTaskBtns != null) {
            timerTaskBtns.cancel();
          }
          timerTaskBtns = null;
        } catch (Exception e) {
          e.printStackTrace();
        }
        if (hadShowPlayControlsMask) {
          showOrHideControlUIs(false, colorMaskBG0, colorMaskBG);
        } else {
          showOrHideControlUIs(true, colorMaskBG0, colorMaskBG);
          timer.schedule(timerTaskBtns = new TimerTask() {
            @Override
            public void run() {
              timerTaskBtns = null;
              Log.d(TAG, "click show btns control; after timer to hide btn");
              runOnUiThread(() -> showOrHideControlUIs(false, colorMaskBG0, colorMaskBG));
            }
          }, 3000);
        }
      });
      svYSEZView = findViewById(R.id.realplay_sv);
      // Created once here; the camera methods further down check it for null and hide the video
      // when it is absent.
      ysEZSDKUtil = new YSCameraUtil(getApplication());
      try {
        frameLayoutWattP_EZ = findViewById(R.id.frameLayoutWattP_EZ);
      } catch (Exception e) {
        e.printStackTrace();
      }
      // Push retry runs only after agreement and phone-state permission: after 120000 ms, if no
      // usable channel id (more than 3 characters) has arrived, the default push is started and
      // startPush is called again. While rnRouteName is still null, neither condition of the next
      // branch holds and only the warning is logged.
      if ( MainApplication.getInstance().hadAgreen() &&  MainApplication.getInstance().hasReadPhonePermissions()) {
        // 用户必须先同意协议
        getHandlerUI().postDelayed(() -> {
          if (!isPushChannelIdNotNull()) {
            Log.w("MainApp","pushTypeOS=" + OSUtils.getRomType() + "注册推送失败，启动百度推送," + ZYITPushUtils.getInstance());
            if (ZYITPushUtils.getInstance() != null) {
              ZYITPushUtils.getInstance().startPushDefault();
            }
            MainApplication.getInstance().startPush();
            MainApplication.getInstance().appendPushLogInfo("retry..after timeout 120s ");
          }
        }, 120000);
      } else if (!"Lead".equals(rnRouteName) && rnRouteName != null && !rnRouteName.contains("Help") && !rnRouteName.contains("WebviewOther")) {
        // 用户必须先同意协议 开始读手机权限
        requestPermissionsPhoneState();
      } else {
        Log.w(TAG, "未正式进入APP，不调用授权页面和推送SDK");
      }
    }
  }
  /**
   * True while a phone-state request is outstanding, so repeated calls from setRnRouteName, initUI
   * and agreeSecretAPP do not stack dialogs.
   */
  public boolean requestPermissioning;
  /**
   * 请求读取手机信息权限
   */
  public void requestPermissionsPhoneState() {
    Log.w("NewtonRN", "可能无法启用推送功能，请允许授权读取手机信息" + ", requestPermissioning=" + requestPermissioning);
    if (requestPermissioning) {
      // 正在授权
      return ;
    }
    requestPermissioning = true;
    // Request code 110 is the value the listener checks; returning true for it lets the React
    // delegate drop this listener, while other codes return false and leave it registered.
    requestPermissions(new String[] {Manifest.permission.READ_PHONE_STATE}, 110, new PermissionListener() {
      @Override
      public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        requestPermissioning = false;
        Log.d(TAG, "onRequestPermissionsResult:" + "requestCode=" + requestCode + ", permissions=" + Arrays.toString(permissions) + ", permissionResults=" + Arrays.toString(grantResults));
        if (requestCode == 110) {
          if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // 开启推送
            MainApplication.getInstance().startPush();
          } else {
            MainApplication.getInstance().toast("无法启用推送功能，请允许授权读取手机信息");
          }
          // The update re-check runs one second after the dialog closes whether or not permission
          // was granted.
          getHandlerUI().postDelayed(() -> {// 重新检查版本更新
            if (UpdateAPKUtil.getInstance() != null && UpdateAPKUtil.getInstance().hadNewestVersionApp() && !UpdateAPKUtil.getInstance().isHadShowDialogTip()) {
              UpdateAPKUtil.getInstance().checkInstallAndDownloadApking(MainActivity.this.context);
            }
          }, 1000);
          return true;
        }
        return false;
      }
    });
  }
  /**
   * Does nothing in second-camera mode, so the mask and buttons stay as they were there;
   * hadShowPlayControlsMask mirrors the visible state for the next tap.
   */
  private void showOrHideControlUIs(boolean shouldShow, int colorMaskBG0, int colorMaskBG) {
    if (isPlayCameraEZ) {
      return;// 萤石不要控制图标
    }
    if (shouldShow) {
      btnIconPlayVideo.setVisibility(View.VISIBLE);
      btnIconLargeVideo.setVisibility(View.VISIBLE);
      viewPlayControlsMask.setBackgroundColor(colorMaskBG);
      hadShowPlayControlsMask = true;
    } else {
      hadShowPlayControlsMask = false;
      btnIconPlayVideo.setVisibility(View.INVISIBLE);
      btnIconLargeVideo.setVisibility(View.INVISIBLE);
      viewPlayControlsMask.setBackgroundColor(colorMaskBG0);
    }
  }
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    Log.d(TAG, "onTouchEvent:" + event);
    return super.onTouchEvent(event);
  }

  /**
   * 在onResume回调时执行版本升级的检测操作
   */
  @Override
  protected void onResume() {
    // super.onResume is wrapped so a failure inside React's resume handling does not stop the
    // update check below.
    try {
      super.onResume();
    } catch (Exception e) {
      Log.e(TAG, "onResume exp:"  + e);
      e.printStackTrace();
    }
    isActivityActive = true;
    Intent intent = getIntent();
    Bundle bundle = intent.getExtras();
    Log.d(TAG, "onResume......MainActivity ..." + "bundle=" + (bundle == null ? "" : Arrays.toString(bundle.keySet().toArray())));
    // Only prompts when a newer version is known and its dialog has not been shown yet, so
    // repeated resumes show it once.
    if (UpdateAPKUtil.getInstance() != null && UpdateAPKUtil.getInstance().hadNewestVersionApp() && !UpdateAPKUtil.getInstance().isHadShowDialogTip()) {
      UpdateAPKUtil.getInstance().checkInstallAndDownloadApking(this);
    }
  }
  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    Bundle extras = intent.getExtras();
    if (extras == null) {
      return;
    }
    Log.d(TAG, "onNewIntent......MainActivity ..." + "bundle=" + (extras == null ? "" : Arrays.toString(extras.keySet().toArray())));
    boolean maybeAboutPush = false;
    List<String> keySet = new ArrayList<>();
    keySet.addAll(extras.keySet());
    for(int i = 0; i < keySet.size(); i++) {
      Log.d(TAG, "20220531 test onNewIntent.AboutPushTest:" + keySet.get(i) + "=" + extras.get(keySet.get(i)) + ".");
    }
    if (extras.containsKey("_push_notifyid")) {
      maybeAboutPush = true;
    } else if (extras.containsKey("vivo_push_messageId")) {
      // vivo 推送
      maybeAboutPush = true;
    } else if(extras.containsKey("attr")) {
      maybeAboutPush = true;
    }
    if (maybeAboutPush) {
      // 点击推送通知，转发广播
      Intent intentBroadcast = new Intent();
      intentBroadcast.setAction("ZYITPushSDK.sendBroadcast");
      extras.putString("onReceivedMsgClick", "click niotification");
      intentBroadcast.putExtras(extras);
      if (extras.containsKey("_hw_from")) {
        intentBroadcast.putExtra("os", OSUtils.ROM_TYPE.HuaWei_EMUI.type());
      }
      this.sendBroadcast(intentBroadcast);
      Log.d(TAG, "maybe about push after Click.sendBroadcast:" + extras + " \n intentBroadcast=" + intentBroadcast);
      return;
    }
    if (extras.containsKey("page") && extras.containsKey("device") && ControlDevService.mCallback != null) {
      ControlDevService.mCallback.call(intent);
    }
  }
  @Override
  public void onPause() {
    super.onPause();
    isActivityActive = false;
    Log.d(TAG, "onPause......MainActivity ... " );
    lastIsWattVideoPlayCMD = false;
    destroyLibWatt();
  }
  private int width;
  private int height;
  private int screenHeight = 0;
  private int screenWidth = 0;
  private boolean isPlayRecorder = false;
  private int fullScreenHeight = 0;
  private boolean hadShowVideo = false;
  private boolean isJoined = false;
  private boolean isConnected = false;
  /**
   * Keyhash of the device whose live video was last requested; cleared when recorder playback
   * starts.
   */
  private String keyhashIPC;
  /**
   * Latest accepted progress value; once it reaches 100, later values of 70 or more are ignored by
   * onProgress.
   */
  private int progressIPCPlay;
  private boolean hadAddedWattFragment = false;
  /**
   * Last URL handed to the SDK; it becomes the default URL on later inits and is compared with a
   * new url to detect a server change.
   */
  public String serverURLStr;
  /**
   * 初始化 Watt 云视频
   * @param url 云视频的地址，不设置则用缺省值
   * @param server 云视频服务器，不设置则用app缺省值
   * @param userName
   * @param userPwd
   */
  public synchronized void initWatt(String url, String server, String userName, String userPwd) {
    Log.d(TAG ,"start: " + "url=" + url + ",server=" + server + "," + isInitingWatt +  "=isInitingWatt,isConnected=" + isConnected+ ",isJoined=" + isJoined+", to init Watt SDK."
      + "wattView=" + wattView + ",wattFragment=" + wattFragment + ",hadAddedWattFragment=" + hadAddedWattFragment +
      ",checkWattFragmentAdded=" + getSupportFragmentManager().findFragmentByTag("Watt") + ",\n getSupportFragmentManager().fragments" + getSupportFragmentManager().getFragments());

    // A second call while initialising is dropped when it asks for no particular URL or the same
    // URL. Example: init with URL A in progress, a call with null returns here, while a call with
    // URL B destroys the running library and starts again.
    if (isInitingWatt && (url == null || url.equals(serverURLStr))) {
      Log.d(TAG, "init watt->connecting....");
      return;
    }
    if (isInitingWatt && url != null && !url.equals(serverURLStr)) {
      Log.w(TAG, "init watt->connecting,but url change...." + url + ", now should disconnect lastUrl=" + serverURLStr);
      ZYITWatt.getInstance().destroyLib();
    }
    // Cleared again by connect or failure events, by destroyLibWatt, by a pass that finds no view
    // yet, or by the polling thread's re-call while still unconnected.
    isInitingWatt = true;
    boolean hadInit = true;
    // The first pass without a view prepares the fragment and listener, may start the polling
    // thread, then tries the view once; if it is still null the guard is cleared and the method
    // returns, leaving the poller to call back in.
    if (wattView == null) {
      hadInit = false;
      ZYITWattFragment rootView = null;

      boolean hadFragment = wattFragment != null;
      rootView = this.wattFragment;
      if (rootView == null) {
        rootView = new ZYITWattFragment();
      }
      wattFragment = rootView;
      // Only a newly created fragment gets a new id and a new listener; an existing fragment keeps
      // both.
      if (!hadFragment)  {
        // 新的fragment，重新生成id
        wattFragmentID = Math.random();
        wattConferenceListener = null;
      }
      double addedFragmentId = wattFragmentID;
      if (wattConferenceListener == null) {
        wattConferenceListener = new ZYITWattViewListener() {
          // Captured at creation so the logs show this listener's generation next to the current
          // wattFragmentID.
          final double id = wattFragmentID;
          @Override
          public void onConferenceJoined(Map<String, Object> stringObjectMap) {
            Log.d(TAG, wattFragmentID  + "==" + id + " " + "onConferenceJoined:" + stringObjectMap);
            MainActivity.this.isJoined = true;
          }

          @Override
          public void onConferenceWillJoin(Map<String, Object> stringObjectMap) {
            Log.d(TAG, wattFragmentID  + "==" + id + " " + "onConferenceillJoin:" + stringObjectMap);
          }

          // Termination resets the room state to its defaults, P2P true and count 0, so later stop
          // checks treat the session as small.
          @Override
          public void onConferenceTerminated(Map<String, Object> stringObjectMap) {
            MainActivity.this.isJoined = false;
            wattVideoP2PStatus = true;
            wattVideoUserClientCount = 0;
            Log.e(TAG, wattFragmentID  + "==" + id + " " + Thread.currentThread().getName() + "=thread onConferenceTerminated:" + stringObjectMap);
          }
        };
      }
      // The polling thread is started only in this branch, that is only while the added flag is
      // clear; the fragment is added or replaced under the tag Watt, and commitAllowingStateLoss
      // avoids an exception after state is saved.
      if (!hadAddedWattFragment) {
        try {
          FragmentManager fragmentManager = this.getSupportFragmentManager();
          Fragment fragment1 = fragmentManager.findFragmentByTag("Watt");
          if (fragment1 == null) {
            this.getSupportFragmentManager().beginTransaction().add(R.id.frameLayoutWattP, rootView, "Watt").commitAllowingStateLoss();
          } else {
            this.getSupportFragmentManager().beginTransaction().replace(R.id.frameLayoutWattP, rootView, "Watt").commitAllowingStateLoss();
          }

        } catch (Exception e) {
          Log.w(TAG, " initWatt getSupportFragmentManager add or replace fail");
          e.printStackTrace();
        }
        hadAddedWattFragment = true;
        Log.d(TAG, "addFragment test:" + rootView.getLifecycleActivity() + "," + rootView.isAdded() + "," + rootView.isVisible() + "," + rootView.isInLayout());
        final ZYITWattFragment finalRootView = rootView;
        // 等待 fragment 创建出 wattView 后，重新初始化
        Runnable runnable = new Runnable() {
          @Override
          public void run() {
            try {
              double idsRunnable = addedFragmentId;
              Log.d(TAG, "addFragment after test: run thread,id=" + wattFragmentID);
              int i = 0;
              // Polls until the fragment exposes its view or the fragment field becomes null,
              // sleeping 12 ms first and 6 ms after that; a view that appears after 30 ms is seen
              // on the fourth check. A changed wattFragmentID ends the thread without calling
              // back.
              while ((wattFragment != null) && (wattFragment.getWattView()  ==  null) && wattFragment != null) {
                if (idsRunnable != wattFragmentID) {
                  Log.w(TAG, ": run thread.id invalid,current had next fragment. id=" + wattFragmentID);
                  // 当前已有新的fragment
                  return;
                }
                long timeInterval = ++i == 1 ? 12 : 6;
                try {
                  Thread.sleep(timeInterval);
                } catch (InterruptedException e) {
                  e.printStackTrace();
                }
                if (wattFragment != null) {
                  Log.d(TAG + i, wattFragment.getWattView() + " test:" + wattFragment.getLifecycleActivity() + "," + wattFragment.isAdded() + "," + wattFragment.isVisible() + "," + finalRootView.isInLayout());
                }
              }
              if (wattFragment != null) {
                Log.d(TAG +i, "end test:" + wattFragment.getWattView() + "," + wattFragment.isAdded() + "," + wattFragment.isVisible() + "," + wattFragment.isInLayout());
              }
              if (wattFragment != null) {
                // Re-enters initWatt on the UI thread; the guard is cleared only while unconnected
                // so the early return for an init in progress does not swallow this retry.
                runOnUiThread(() -> {
                  if (!isConnected) {
                    // 未连接。才设置为false
                    isInitingWatt = false;
                  }
                  // 重新初始化
                  initWatt(url, server, userName, userPwd);
                });
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        };
        new Thread(runnable).start();
      }
      wattView = rootView.getWattView();
      try {
        {
          int count = frameLayoutWattP.getChildCount();
          for (int i = 0; i < count; i++) {
            Log.d(TAG, "childCount:" + count + ",sub.view" + i + "=" +frameLayoutWattP.getChildAt(i));
          }
          // Removing and re-adding a child moves it to the end of its parent's list, which draws
          // it on top; this keeps the progress label above the fragment view and the seek-bar
          // layout above its siblings.
          if (!(frameLayoutWattP.getChildAt(1) instanceof TextView)) {
            if (tvProgress.getParent() != null) {
              frameLayoutWattP.removeView(tvProgress);
            }
            frameLayoutWattP.addView(tvProgress);
            RelativeLayout rl = playRecordSeekBarViewUtil.getRelativeLayout();
            if (rl.getParent() != null) {
              FrameLayout parentRL = (FrameLayout)rl.getParent();
              parentRL.removeView(rl);
              parentRL.addView(rl);
            }
          }
          Log.d(TAG, ".childCount:" + frameLayoutWattP.getChildCount() + ",sub.view0=" +frameLayoutWattP.getChildAt(0) + ",sub.view1=" +frameLayoutWattP.getChildAt(1));
          count = frameLayoutWattP.getChildCount();
          for (int i = 0; i < count; i++) {
            Log.d(TAG, "....childCount:" + count + ",sub.view" + i + "=" +frameLayoutWattP.getChildAt(i));
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      if (wattView == null) {
        Log.e("MainTest","wattView is null");
        isInitingWatt = false;
        return;
      }
      // The listener is attached only on the pass that finds the view.
      wattView.setListener(wattConferenceListener);
    }
    String serverHost = server;
    if (server == null) {
      serverHost = ZYAccountSDK.getZYAccountSDKInstance(this).getZotServer();
    }
    String serverURIStr = serverURLStr != null ? serverURLStr : "http://" + serverHost + ":780";
    // TURN then STUN entries on port 3478 of the same host; the list goes both into the conference
    // options and into initSDK.
    ArrayList<Bundle> serverList = new ArrayList<>();
    Bundle stunBundle = new Bundle();
    stunBundle.putString("url", "stun:" + serverHost + ":3478");
    Bundle turnBundle = new Bundle();
    turnBundle.putString("url", "turn:" + serverHost + ":3478");
    turnBundle.putString("username", "zy");
    turnBundle.putString("credential", "YOUR_TURN_CREDENTIAL");
    serverList.add(turnBundle);
    serverList.add(stunBundle);
    serverURIStr = url != null ? url : serverURIStr;
    // A name or password that is null or one character long falls back to the account module's
    // user id or the SDK token; for example "a" is replaced.
    String userNameUse = userName != null && userName.length() > 1 ?  userName : ZYAccountModule.userId();
    String userPwdUse = userPwd != null && userPwd.length() > 1 ? userPwd : ZYAccountSDK.getZYAccountSDKInstance(this).getZotToken();
    Log.w(TAG, "watt url.param=" + url + ",server=" + server + "," + isInitingWatt +  "=isInitingWatt,isConnected=" + isConnected+ ",isJoined=" + isJoined+", to init Watt SDK. " + "name=" + userName + "=>" + userNameUse + ". " + "=>url=" + serverURIStr);
    // Stored before the options are built, so the URL-change check at the top sees this value even
    // if URL parsing below fails.
    serverURLStr = serverURIStr;
    try {
      // Conferences start with the welcome page off and both audio and video muted; a malformed
      // URL is caught here and initSDK still runs with the same string.
      ZYITWattConferenceOptions.Builder builder = new ZYITWattConferenceOptions.Builder()
        .setServerURL(new URL(serverURIStr));
      builder.setStunServers(serverList);
      ZYITWattConferenceOptions options = builder
        .setWelcomePageEnabled(false)
        .setAudioOnly(false)
        .setAudioMuted(true)
        .setVideoMuted(true)
        .build();
      ZYITWatt.getInstance().setDefaultConferenceOptions(options);
      System.out.println("app options==" +  options.getServerURL());
    } catch (Exception e) {
      e.printStackTrace();
    }
    ZYITWatt watt = ZYITWatt.initSDK(serverURIStr, userNameUse, userPwdUse, wattView, "meet.example", 780, serverList);
    // The mask and buttons are re-added on every init, each removed first so addView never meets a
    // child that already has this parent; adding the mask first leaves both buttons drawn above
    // it.
    if (btnIconLargeVideo != null)
    {
      {
        frameLayoutWattP.removeView(viewPlayControlsMask);
        frameLayoutWattP.addView(viewPlayControlsMask);
        viewPlayControlsMask.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        viewPlayControlsMask.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        viewPlayControlsMask.setGravity(Gravity.CENTER);
      }
      {
        frameLayoutWattP.removeView(btnIconLargeVideo);
        frameLayoutWattP.addView(btnIconLargeVideo);
      }
      {
        frameLayoutWattP.removeView(btnIconPlayVideo);
        frameLayoutWattP.addView(btnIconPlayVideo);
      }
    }
    // Removing before adding keeps exactly one registration of the listener across repeated inits.
    watt.removeOnEventListener(videoStateListener);
    watt.addOnEventListener(videoStateListener);
    // Commands go out through the account SDK first; the server-side attribute fallback runs when
    // the client state is not 1, or when the returned id is non-null, lacks the marker 离线 and does
    // not parse to requestID. Example: requestID 5 returning "5" sends nothing more, returning "7"
    // also sets the attribute, with vInt as text when valueType is 2.
    ZYITWatt.getInstance().setRunnableToSendCMD(new RunnableToSendCMDControl(){
      @Override
      public String callbackToSendCMDControlDev(int requestID, String keyhash, int valueType, String name, String vStr, int vInt, int qos) {
        String TAG = MainActivity.this.TAG;
        Log.d(TAG, " WattModule callbackToSendEventWithReqId:" + requestID + " keyhash:" + keyhash + " valueType:" + valueType + " name:" + name + ", vStr:" + vStr + ", vInt:" + vInt + ", qos=" + qos);
        String reqID = ZYAccountSDK.getZYAccountSDKInstance(instance).sendEventFromApp(requestID, valueType, name, vStr, vInt, (byte[]) null, keyhash, qos);
        // 未连接或发送未成功时，通过服务端设置属性
        if (ZYAccountSDK.getZYAccountSDKInstance(instance).getIOTClientState() != 1
          || reqID != null && !reqID.contains("离线") && StrParseToNum.parseToInt(reqID, -1) != requestID) {
          ZYAccountSDK.getZYAccountSDKInstance(instance).setDevAttrs(keyhash, name, valueType == 2 ? vInt + "" : vStr, new ZYListener() {
            @Override
            public void callBackRetcode(int retcode, String desc) {
            }
          });
        }
        return reqID;
      }

      @Override
      public String callbackSendTransmitDataUseNormal(int requestId, byte[] data, String target, boolean targetIsDevice, boolean shouldCheckAuthority, boolean shouldEncrypt, int qos) {
        // A qos at or beyond the enum's size is replaced by the NoAck_ReceivedMaxOnePkt_NoRepeat
        // ordinal before it indexes values(); with three levels, 5 becomes that level.
        if (qos >= ZYTransmitDataEnumTypes.TransmitQOSLevelType.values().length) {
          qos = ZYTransmitDataEnumTypes.TransmitQOSLevelType.NoAck_ReceivedMaxOnePkt_NoRepeat.ordinal();
        }
        return ZYAccountSDK.getZYAccountSDKInstance(instance).sendTransmitDataUseNormal(requestId, data, target, targetIsDevice, shouldCheckAuthority, shouldEncrypt
          , ZYTransmitDataEnumTypes.TransmitQOSLevelType.values()[qos]
          , 800, new ZYTransmitDataEnumTypes.CallbackTransmit() {
            @Override
            public void callback(byte[] bytes, boolean isReceivedData, ZYTransmitDataEnumTypes.TransmitACKType ackType, String cbData) {
              Log.d(TAG, "transmit.callback:" + isReceivedData + ", " + ackType + ", " + cbData);
            }
          });
      }
    }
    );
    // 设置扬声器、听筒状态
    ZYITWatt.getInstance().setAudioEnableListener(isAudioEnable -> {
      Log.d(TAG, "OnWattAudioEnableListener:isAudioEnable=" + isAudioEnable);
      WritableMap map = Arguments.createMap();
      map.putBoolean("audioEnable", isAudioEnable);
      ZYIT.emitEvent(Contants.WattAudioEventStatus, map);
    });
    Log.w(TAG,"end: " + hadInit + "=hasInit, init zyitwatt sdk:::" + serverURIStr + ",userName=" + userName);
  }
  /**
   * Updated from the SDK callbacks; 0 with wattVideoP2PStatus true is the reset state used after
   * termination and failures.
   */
  private int wattVideoUserClientCount;
  private boolean wattVideoP2PStatus;
  /**
   * 是否已经初始化了。
   * @return
   */
  public boolean hasInit() {
    // Reports only whether a Watt view has been obtained; destroyLibWatt keeps the view, so this
    // stays true after a teardown.
    return wattView != null;
  }
  /**
   * The SDK may call these on its own threads, so every handler moves to the UI thread before
   * touching flags, views or events.
   */
  private OnVideoListener videoStateListener = new OnVideoListener() {
    @Override
    public void onEvent(int status, String desc, ReadableMap info) {
      runOnUiThread(() -> {
        // 10017 clears the init guard and resets the room state without touching isConnected; 200
        // marks the session connected; the four codes below mark it disconnected; any other code
        // is only forwarded. The event's desc is replaced by info's error when present, else by
        // info's desc.
        if (status == 10017) {
          isInitingWatt = false;
          wattVideoP2PStatus = true;wattVideoUserClientCount = 0;
        }
        if (status == 200) {
          isInitingWatt = false;
          isConnected = true;
        } else  if (status == 203
          || status == 10009
          || status == 10019
          || status == 10010) {
          isInitingWatt = false;
          // 连接失败
          isConnected = false;
          wattVideoP2PStatus = true;wattVideoUserClientCount = 0;
        }
        Log.d(TAG, "isConnected=" + isConnected + ",isJoined=" + isJoined + "::" + status + "." + desc + " .onEvent:" + info);
        WritableMap map = Arguments.createMap();
        map.putString("func", "event");
        map.putString("desc", desc);
        if (info != null) {
            if (info.hasKey("error")) {
              map.putString("desc", info.getString("error"));
            }  else {
              map.putString("desc", info.getString("desc"));
            }
        }
        map.putInt("code", status);
        map.putBoolean("isConnected", isConnected);
        ZYIT.emitEvent(Contants.WattEventStatus, map);
      });
    }

    @Override
    public void onProgress(int progress, String desc, ReadableMap info) {
      runOnUiThread(()->{
        // Progress below 2 clears the join flag, and a negative value whose description contains
        // 连接 also clears the connection flag.
        if (progress < 2) {
          isJoined = false;
        }
        if (progress < 0 && desc != null && desc.contains("连接")) {
          isConnected = false;
        }
        Log.d(TAG, "hadShowVideo=" + hadShowVideo + ", " + (isPlayRecorder ? "播放录像中，进度不回调":"预览视频进度：") + progress + "." + desc + (progressIPCPlay >= 100 && progress >= 70? "无效进度，已成功播放" : "有效进度") + " .onProgress:" + info + " ,routeName=" + rnRouteName);
        // After progressIPCPlay reaches 100, values of 70 or more change nothing, while lower
        // values are accepted so a restarted sequence is tracked again. Example: stored 100,
        // incoming 80 is ignored; incoming 8 is stored, sets isConnected and is emitted. Only 8,
        // 80 and 100 are emitted.
        if (progressIPCPlay < 100 || progress < 70) {
          progressIPCPlay = progress;
          if (progress == 8) {
            isConnected = true;
          }
          if (progress == 8 || progress == 80 || progress == 100) {
            WritableMap map = Arguments.createMap();
            map.putString("func", "progress");
            map.putInt("progress", progress);
            map.putString("desc", desc);
            map.putString("keyhash", keyhashIPC);
            map.putInt("clientCount", wattVideoUserClientCount);
            if (info != null) {
              map.putString("desc", info.getString("desc"));
            }
            ZYIT.emitEvent(Contants.WattEventProgress, map);
          }
        }
        // The label shows the number followed by two dots while below 100 and is empty from 100
        // on.
        tvProgress.setText(progress >= 100 ? "" : "" + progress + "..");
        if (progress >= 100) {
          // On full progress with the video hidden in a room of more than two, the route check is
          // re-run with a null route, which may stop the stream; the mini state is emitted every
          // time.
          if (!hadShowVideo && wattVideoUserClientCount > 2) {
            // 没有显示视频，但是多人连接
            runOnUiThread(() -> {
              Log.w(TAG, "." + desc + " .onClientCount:" + wattVideoUserClientCount + ",is JVB .and no showVideo ,maybe need stopVideo");
              setRnRouteName(null);
            });
          }
          WritableMap map = Arguments.createMap();
          map.putBoolean("mini", !isLargeVideoUI);
          ZYIT.emitEvent(Contants.WattEventVideoUIIsMiniStatus, map);

        }
        {
          // During recorder playback, progress 100 starts the seek bar at 0, and progress 200
          // whose desc has no start but contains end or error hides the bar and reports status 2
          // or 201 to the recorder listener.
          if (progress == 100 && isPlayRecorder) {
            playRecordSeekBarViewUtil.showAndStartProgressing(0);
          }
          String desc1 =  "";
          if (info != null && info.hasKey("desc")) {
            desc1 = info.getString("desc");
          }
          if (progress == 200 && desc1 != null && !desc1.contains("start")) {
            if (desc1.contains("end")) {
              if (onPlayRecorderListener != null) {
                onPlayRecorderListener.onPlayRecorderStatus(false, 2, " 录像已播完 " + desc1);
              }
              playRecordSeekBarViewUtil.hideAndStopProgressing();
            } else if (desc1.contains("error")) {
              playRecordSeekBarViewUtil.hideAndStopProgressing();
              if (onPlayRecorderListener != null) {
                onPlayRecorderListener.onPlayRecorderStatus(false, 201, " 录像播放失败 " + desc1);
              }
            }
          }
        }

      });
    }
    @Override
    public void onClientCountChange(String desc, ReadableMap info) {
      runOnUiThread(() -> {
        WritableMap map = Arguments.createMap();
        map.putString("func", "count");
        map.putString("desc", desc);
        // The count arrives as a double and is truncated; without info the previous count is kept.
        // More than two clients forces P2P off, but dropping back to two does not turn it on
        // again; only p2p, termination or failure events do that.
        int newCount = info != null ? (int) info.getDouble("count") : wattVideoUserClientCount;
        final int clientCountLast = wattVideoUserClientCount;
        if (info != null) {
          map.putDouble("count", info.getDouble("count"));
          map.putInt("clientCount", newCount);
        }
        wattVideoP2PStatus = newCount > 2 ? false : wattVideoP2PStatus;
        MainActivity.this.wattVideoUserClientCount = newCount;
        ZYIT.emitEvent(Contants.WattEventStatus, map);
      });
      Log.d(TAG, "." + desc + " .onClientCount:" + info);
    }
    @Override
    public void onP2PStatusChange(String desc, ReadableMap info) {
      Log.d(TAG, wattVideoUserClientCount + "=count." + desc + " .onP2PStatus:" + info);
      runOnUiThread(() -> {
        WritableMap map = Arguments.createMap();
        map.putString("func", "p2p");
        map.putString("desc", desc);
        if (info != null) {
          String statusStr = info.getString("status");
          String modeStr = info.getString("mode");
          // The mode changes the P2P flag only when it contains a question mark; then the flag is
          // true exactly when the mode also contains p2p.
          if (modeStr.contains("?")) {
            wattVideoP2PStatus = modeStr.contains("p2p");
          }
          map.putString("status",statusStr);
          map.putBoolean("p2p",wattVideoP2PStatus);
          map.putString("mode",modeStr);
        }
        ZYIT.emitEvent(Contants.WattEventStatus, map);
      });

    }
  };
  /**
   * Replaced by every startVideo call and passed on to the SDK with the play request.
   */
  private int timeLimit = 7200;
  private boolean isPlayCameraEZ = false;

  /**
   * 开始播放视频
   * @param keyhashPlay
   * @param password
   * @param timeLimitPlay
   */
  public void startVideo(final String keyhashPlay, final String password , final int timeLimitPlay) {
    keyhashIPC = keyhashPlay;
    isPlayCameraEZ = false;
    hadControlIPCPlay = true;
    timeLimit = timeLimitPlay;
    runOnUiThread(() -> {
      if (wattView == null) {
        initWatt(null, null, null, null);
      }
      if (!isConnected) {
        Log.w(TAG, "startVideo ,can't to startPlayVideoReady,because Watt isConnected=" + isConnected);
        return;
      }
      if (ZYITWatt.getInstance() != null) {
        // Marks that a play command was issued, which isJoined() requires.
        lastIsWattVideoPlayCMD = true;
        ZYITWatt.getInstance().startPlayVideoReady(keyhashPlay, password, timeLimitPlay);
      }
    });
  }

  /**
   * Also leaves second-camera mode and clears the control flag; justStopVideo alone is what the
   * route checks use.
   */
  public void stopVideo(String keyhash) {
    isPlayCameraEZ = false;
    hadControlIPCPlay = false;
    justStopVideo(keyhash);
  }
  /**
   * The SDK stop runs only when a view exists, but the video frames are hidden in every case.
   */
  public void justStopVideo(final String keyhash) {
    runOnUiThread(() -> {
      if (wattView != null) {
        Log.w(TAG, "........justStopVideo==================");
        ZYITWatt.getInstance().stopPlayVideo(keyhash);
        lastIsWattVideoPlayCMD = false;
      }
      showOrHideVideoUI(false);
    });
  }

  private boolean lastIsWattVideoPlayCMD;
  /**
   * True only while the conference is joined and a play command is outstanding, so a joined
   * session without a requested stream counts as not joined.
   */
  public boolean isJoined() {
    return isJoined && lastIsWattVideoPlayCMD;
  }

  public boolean isConnected() {
    return isConnected ;
  }

  public String getKeyhashIPC() {
    return keyhashIPC;
  }
  public int getProgressIPCPlay() {
    return progressIPCPlay;
  }

  /**
   * Last options for the small and large placements; the full-screen button switches between them
   * and showVideoWithUIOptions overwrites them when it receives a mini key.
   */
  private HashMap<String, Object> videoUIOpsMini;
  private HashMap<String, Object> videoUIOpsLarge;
  /**
   * 转换视频UI位置参数
   * @param mapUI 要展示的位置
   */
  private HashMap<String, Object> getPutMiniParamMapOps(ReadableMap mapUI) {
    // Copies the map and turns a mini key into a real Boolean; a null map yields null, which
    // callers skip.
    if (mapUI == null) return null;
    HashMap<String, Object> ops = mapUI.toHashMap();
    if (mapUI.hasKey("mini")) {
      if (mapUI.getBoolean("mini")) {
        ops.put("mini",true);
      } else {
        ops.put("mini",false);
      }
    }
    return ops;
  }
  /**
   * uiMini is stored and becomes the target; uiLarge is stored but becomes the target only when
   * its uiDefault reads as true, and because it is handled second it then wins. Without either key
   * the whole map is the target. If no target results, for example only uiLarge without uiDefault,
   * showVideoWithUIOptions receives null and returns at once.
   */
  public void showUIVideo(final String user, ReadableMap map) {
    Log.d(TAG, "currentThread=" + Thread.currentThread());
    Map<String, Object> newMap = null;
    if (map != null) {
      if (map.hasKey("uiMini") || map.hasKey("uiLarge")) {
        if (map.hasKey("uiMini")) {
          HashMap<String, Object> mapUI = getPutMiniParamMapOps(map.getMap("uiMini"));
          if (mapUI != null) {
            mapUI.put("mini", true);
            videoUIOpsMini = mapUI;
            isLargeVideoUI = false;
            newMap = mapUI;
          }
        }
        if (map.hasKey("uiLarge")) {
          HashMap<String, Object> mapUI = getPutMiniParamMapOps(map.getMap("uiLarge"));
          if (mapUI != null) {
            mapUI.put("mini", false);
            if(mapUI.containsKey("uiDefault") && "true".equals(""+mapUI.get("uiDefault"))) {
              isLargeVideoUI = true;
              newMap = mapUI;
            }
            videoUIOpsLarge = mapUI;
          }
        }
      } else {
        newMap = map.toHashMap();
      }
    }
    final Map<String, Object> finalNewMap = newMap;
    runOnUiThread(() -> {
      Log.d(TAG, "....runOnUiThread.currentThread=" + Thread.currentThread()
        + map
        + ",\n\n  miniUI:" + videoUIOpsMini + ",  largeUI:" + videoUIOpsLarge);
      // The show is posted again by showOrHideVideoUI, so it runs after the placement below; its
      // 1x1 shrink of the inactive frame therefore lands after both frames received the full
      // layout.
      showOrHideVideoUI(true);
      if (!hasInit()) {
        // Watt is only initialised outside second-camera mode.
        if (!isPlayCameraEZ) {
          initWatt(null, null, user, null);
        }
      }
      Log.d(TAG, "showUIVideo,map:" + finalNewMap + "\n\n" + map);
      showVideoWithUIOptions((HashMap<String, Object>) finalNewMap);
    });
  }

  private boolean isLargeVideoUI = false;
  private boolean hadShowPlayControlsMask = false;
  /**
   * Small mode uses a 30 dp icon and a 36 dp play button, large mode 40 dp and 60 dp: at density 2
   * that is 60 and 72 px versus 80 and 120 px. The margins are raw pixels. Layout params are null
   * until the button is added to a parent, so the method returns before initWatt has attached it.
   */
  private void showControlUIs(boolean shouldMini) {
    int iconWH = (int)((shouldMini ? 30 : 40) * displayMetrics.density);
    int playVideoWH = (int)((shouldMini ? 36 : 60) * displayMetrics.density);
    if (btnIconLargeVideo == null) {
      return;
    }
    FrameLayout.LayoutParams lpUIIcon = (FrameLayout.LayoutParams)btnIconLargeVideo.getLayoutParams();
    if (lpUIIcon == null) {
      return;
    }
    lpUIIcon.topMargin = shouldMini ? 10 : 20;
    lpUIIcon.rightMargin = !shouldMini ? 20 : 10;
    lpUIIcon.gravity = Gravity.RIGHT;
    lpUIIcon.width = iconWH;
    lpUIIcon.height = iconWH;
    btnIconLargeVideo.setLayoutParams(lpUIIcon);
    {
      FrameLayout.LayoutParams lpUIPlay = (FrameLayout.LayoutParams)btnIconPlayVideo.getLayoutParams();
      lpUIPlay.width = playVideoWH;
      lpUIPlay.height = playVideoWH;
      lpUIPlay.gravity = Gravity.CENTER;
      btnIconPlayVideo.setLayoutParams(lpUIPlay);
    }
    if (shouldMini) {
      // 最小UI
      btnIconLargeVideo.setText(getString(R.string.icon_fulllscreen));
      btnIconLargeVideo.setTextSize(13);
      btnIconPlayVideo.setTextSize(20);
    } else {
      // 大UI
      btnIconLargeVideo.setText(getString(R.string.icon_esc_fulllscreen));
      btnIconLargeVideo.setTextSize(20);
      btnIconPlayVideo.setTextSize(30);
    }
  }

  /**
   * Option values are in dp and scaled by density, while the default is already in pixels and used
   * as is. Example: width 200 at density 2.5 gives 500; a missing key returns the default
   * unchanged.
   */
  private int getDisplayIntPX(ReadableMap option, String key, int defaultValue) {
    return (int)(option.hasKey(key) ? option.getInt(key) * displayMetrics.density : defaultValue);
  }
  private int getDisplayIntPX(HashMap<String, Object> option, String key, int defaultValue) {
    return (int)(option.containsKey(key) ? parseInt(option.get(key)) * displayMetrics.density : defaultValue);
  }
  /**
   * Doubles are truncated, so 12.7 gives 12; anything else is parsed from its text form, and text
   * that is not a whole number, such as "12.5", yields 0.
   */
  private int parseInt(Object value) {
    int valueInt = 0;
    try {
      if (value instanceof Double) {
        valueInt = (int) Double.parseDouble("" + value);
      } else {
        valueInt = Integer.parseInt("" + value);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    Log.d(TAG, "parseToInt::" + value + "=" + valueInt);
    return valueInt;
  }
  private void showVideoWithUIOptions(HashMap<String, Object> option) {
    if (option == null) {
      return;
    }
    float density = displayMetrics.density;
    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) frameLayoutWattP.getLayoutParams();
    int optionWidth = option.containsKey("width") ? parseInt(option.get("width")) : 0;
    // Upper bound for the computed width: the option's width in pixels, or the frame's current
    // width when none is given.
    int maxWidth = getDisplayIntPX(option, "width", lp.width);
    Log.d(TAG,
      "(option.width=" + (optionWidth * displayMetrics.scaledDensity) + "," + maxWidth
        + "," + optionWidth + "):" + height + " lp.top=" + lp.topMargin +
        "," + frameLayoutWattP.getPaddingLeft() + ", width=" + lp.width + ", height=" + lp.height
      + ",mapAll:" + option
    );
    // A mini value of 1 or true stores this option set as the small placement, anything else as
    // the large one, and the buttons are resized to match.
    if (option.containsKey("mini")) {
        String miniStr = option.get("mini") + "";
        if (miniStr.equals("1") || miniStr.equals("true")) {
          videoUIOpsMini = option;
          isLargeVideoUI = false;
        } else {
          videoUIOpsLarge = option;
          isLargeVideoUI = true;
        }
        showControlUIs(!isLargeVideoUI);
    }

    // Only a height given: the width follows 16:9 and is capped by the current frame width.
    // Example: height 180 dp at density 2 is 360 px and 640 px wide; with the frame at 600 px the
    // result is 600 by 337.
    if (option.containsKey("height") && !(option.containsKey("width"))) {
      int viewHeight = getDisplayIntPX(option, "height", lp.height);
      int viewWidth = getDisplayIntPX(option, "width", viewHeight * 16 / 9);
      if (viewWidth > maxWidth) {
        // 宽度超出时按最大宽度显示
        viewHeight = maxWidth * 9 / 16;
        viewWidth = maxWidth;
      }
      lp.height = viewHeight;
      lp.width = viewWidth;
    } else {
      // Width given, or neither: the height follows 16:9 unless set. Example: width 320 dp at
      // density 3 gives 960 by 540 px.
      int viewWidth = getDisplayIntPX(option, "width", lp.width);
      int viewHeight = getDisplayIntPX(option, "height", viewWidth * 9 / 16);
      if (viewWidth > maxWidth) {
        // 宽度超出时按最大宽度显示
        viewHeight = maxWidth * 9 / 16;
        viewWidth = maxWidth;
      }
      lp.height= viewHeight;
      lp.width = viewWidth;
    }

    // Each margin and padding keeps its current value when its key is absent.
    lp.topMargin = getDisplayIntPX(option, "top", lp.topMargin);
    lp.bottomMargin = getDisplayIntPX(option, "bottom", lp.bottomMargin);
    lp.leftMargin = getDisplayIntPX(option, "left", lp.leftMargin);
    lp.rightMargin = getDisplayIntPX(option, "right", lp.rightMargin);
    frameLayoutWattP.setLayoutParams(lp);
    frameLayoutWattP.setPadding(
      getDisplayIntPX(option, "paddingLeft", frameLayoutWattP.getPaddingLeft()),
      getDisplayIntPX(option, "paddingTop", frameLayoutWattP.getPaddingTop()),
      getDisplayIntPX(option, "paddingRight", frameLayoutWattP.getPaddingRight()),
      getDisplayIntPX(option, "paddingBottom", frameLayoutWattP.getPaddingBottom()));
    Log.d(TAG,
      maxWidth * displayMetrics.scaledDensity + ",....all=" + maxWidth + ":" + height + " lp.top=" + lp.topMargin +
        "," + frameLayoutWattP.getPaddingLeft() + ", width=" + lp.width + ", height=" + lp.height
    );
    {
      // 调整萤石摄像机显示
      frameLayoutWattP_EZ.setLayoutParams(new FrameLayout.LayoutParams(lp));
      // Each frame now holds its own copy of the same layout values. The padding defaults come from
      // frameLayoutWattP's values just set.
      frameLayoutWattP_EZ.setPadding(
        getDisplayIntPX(option, "paddingLeft", frameLayoutWattP.getPaddingLeft()),
        getDisplayIntPX(option, "paddingTop", frameLayoutWattP.getPaddingTop()),
        getDisplayIntPX(option, "paddingRight", frameLayoutWattP.getPaddingRight()),
        getDisplayIntPX(option, "paddingBottom", frameLayoutWattP.getPaddingBottom()));
    }
  }
  /**
   * Always posts to the UI thread, even when called there, so the change happens after the current
   * work finishes; exceptions inside are printed and swallowed.
   */
  private void showOrHideVideoUI(boolean showVideo) {
    runOnUiThread(() -> {
      try {
        showOrHideVideoUIInternal(showVideo);
      } catch (Exception e) {
        e.printStackTrace();
      }
    });
  }
  /**
   * Acts only on a change of state. Hiding makes both frames and the label invisible. Showing
   * marks the video shown and, if the Watt frame is not yet visible, shows the frame for the
   * active source and shrinks the other to 1x1 at the top-left; showVideoWithUIOptions later
   * restores the full size on both.
   */
  private void showOrHideVideoUIInternal(boolean showVideo) {
    Log.d(TAG, "showOrHideVideoUI:" + showVideo + ", lastShow=" + hadShowVideo + " " + "isPlayCameraEZ=" + isPlayCameraEZ + " " + Thread.currentThread() + " ,ezVisiable=" + frameLayoutWattP_EZ.getVisibility() + ",zyVisiable=" + frameLayoutWattP.getVisibility());
    if (hadShowVideo) {
      if (!showVideo) {
        // 隐藏
        tvProgress.setVisibility(View.INVISIBLE);
        hadShowVideo = false;
        frameLayoutWattP.setVisibility(View.INVISIBLE);
        frameLayoutWattP_EZ.setVisibility(View.INVISIBLE);
      }
    } else {
      if (showVideo) {
          if (!isPlayCameraEZ) {
              tvProgress.setVisibility(View.VISIBLE);
          }
          // 显示视频，且之前不为显示
          hadShowVideo = true;
          if (frameLayoutWattP.getVisibility() != View.VISIBLE) {
            if (!isPlayCameraEZ) {
              // 显示 Watt 视频，缩小萤石视图
              tvProgress.setVisibility(View.VISIBLE);
              frameLayoutWattP.setVisibility(View.VISIBLE);
              FrameLayout.LayoutParams lp1 =  (FrameLayout.LayoutParams)frameLayoutWattP_EZ.getLayoutParams();
              lp1 =  (FrameLayout.LayoutParams)frameLayoutWattP_EZ.getLayoutParams();
              lp1.width = 1;
              lp1.height = 1;
              lp1.leftMargin = 0;
              lp1.topMargin = 0;
              frameLayoutWattP_EZ.setLayoutParams(lp1);
            } else {
              // 隐藏 Watt 的视频播放视图
              tvProgress.setVisibility(View.INVISIBLE);
              frameLayoutWattP_EZ.setVisibility(View.VISIBLE);
              FrameLayout.LayoutParams lp1 =  (FrameLayout.LayoutParams)frameLayoutWattP.getLayoutParams();
              lp1 =  (FrameLayout.LayoutParams)frameLayoutWattP.getLayoutParams();
              lp1.width = 1;
              lp1.height = 1;
              lp1.leftMargin = 0;
              lp1.topMargin = 0;
              frameLayoutWattP.setLayoutParams(lp1);
            }
          }
          Log.d(TAG, "after showOrHideVideoUI:" + showVideo + ", lastShow=" + hadShowVideo + " " + "isPlayCameraEZ=" + isPlayCameraEZ + " ,ezVisiable=" + frameLayoutWattP_EZ.getVisibility() + ",zyVisiable=" + frameLayoutWattP.getVisibility());
          Log.d(TAG, "after showOrHideVideoUI: childCount:" + frameLayoutWattP.getChildCount() + ", tv.visi:" + tvProgress.getVisibility() +",sub.view1=" + frameLayoutWattP.getChildAt(1));
      }
    }
  }
  /**
   * The room is left through setRnRouteName(null) only for a joined session with more than two
   * clients and no P2P; otherwise only the frames are hidden and second-camera playback is
   * stopped.
   */
  public void hideUIVideo(String keyhash) {
     if (hasInit()) {
       if (isJoined()) {
         Log.d(TAG, "hideUIVideo:" + rnRouteName + ",isP2P=" + wattVideoP2PStatus + ",clientCount=" + wattVideoUserClientCount + ',' + (!wattVideoP2PStatus && wattVideoUserClientCount > 2 ?  "需要离开房间哦":"停止取流即可")  );
          if (!wattVideoP2PStatus && wattVideoUserClientCount > 2) {
            // 离开房间
            setRnRouteName(null);
          }
       }
     }
     runOnUiThread(() ->{
       if (isPlayCameraEZ && ysEZSDKUtil != null) {
         ysEZSDKUtil.stopRealPlay();// 停止萤石
       }
       showOrHideVideoUI(false);
     });
  }

  /**
   * Uses the raw join flag, not isJoined(), so it does not need an outstanding play command.
   * Example: connected and joined with 3 clients and no P2P gives false; the same with P2P gives
   * true.
   */
  public boolean shouldStopStream() {
    return isConnected
     && isJoined
     && (wattVideoP2PStatus || wattVideoUserClientCount <= 2);// 是p2p 或者 小于3人
  }

  @Override
  protected void onDestroy() {
    // Tears down in order: push receivers, the button timer, the Watt library and its listener,
    // the navigation observer, then the second camera SDK; the first group shares one try so a
    // failure skips the rest of that group only.
    super.onDestroy();
    try {
      if (zyitPushBroadcastReceiver != null) {
        unregisterReceiver(zyitPushBroadcastReceiver);
        zyitPushBroadcastReceiver = null;
      }
      MainApplication.getInstance().unregistPushBroadcastReceiver();
      if (timerTaskBtns != null) {
        timerTaskBtns.cancel();
      }
      timer.cancel();
      timer = null;
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (wattView != null) {
      lastIsWattVideoPlayCMD = false;
      if (ZYITWatt.getInstance() != null) {
        ZYITWatt.getInstance().destroyLib();
      }
    }
    if (ZYITWatt.getInstance() != null) {
      ZYITWatt.getInstance().removeOnEventListener(videoStateListener);
    }
    // 取消监听屏幕虚拟导航键变化
    getContentResolver().unregisterContentObserver(mNavigationBarObserver);
    try {
      if (ysEZSDKUtil != null) {
        ysEZSDKUtil.finiLibSDK();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * 虚拟导航栏变化时，重新计算屏幕尺寸并通知RN
   */
  private ContentObserver mNavigationBarObserver = new ContentObserver(new Handler()) {
    @Override
    public void onChange(boolean selfChange) {
      int isMin = 0;
      if (Build.VERSION.SDK_INT < 21) {
        isMin = android.provider.Settings.System.getInt(getContentResolver(), "navigationbar_is_min", 0);
      } else {
        isMin = Settings.Global.getInt(getContentResolver(), "navigationbar_is_min", 0);
      }
      Log.e(TAG, "onChange: " + isMin);
      float dp = displayMetrics.density;
      WritableMap map = Arguments.createMap();
      float statusBarHeight = MainActivity.getStatusBarHeight(getBaseContext());
      float bottomHeight = MainActivity.getBottomStatusHeight(getBaseContext());
      screenHeight = (int)((height - statusBarHeight - bottomHeight) / dp);
      map.putInt("screenHeight", screenHeight);
      map.putInt("height", (int) (height / dp));
      fullScreenHeight = (int) ((height - bottomHeight)/ dp);
      map.putInt("fullScreenHeight", fullScreenHeight);
      screenWidth = (int) (width / dp);
      map.putInt("screenWidth", screenWidth);
      map.putInt("width", (int) (width / dp));
      // 状态栏高度
      map.putInt("statusBarHeight", (int)(statusBarHeight / dp));
      map.putInt("bottomStatusBarHeight", (int)(bottomHeight / dp));

      if (isMin ==  1) {
        Log.d("MainAc", "change--没有虚拟导航 或者虚拟导航隐藏--" + map.toHashMap());
      } else {
        Log.d("MainAc", "change--显示虚拟导航了--" + map.toHashMap());
      }
      ZYIT.emitEvent(Contants.ScreenPropsEvent, map);
    }
  };
  /**
   * One timer thread shared by every auto-hide task; cancelled and nulled in onDestroy.
   */
  private Timer timer = new Timer();

  public PlayRecordSeekBarView getPlayRecordSeekBarViewUtil() {
    return playRecordSeekBarViewUtil;
  }

  private PlayRecordSeekBarView playRecordSeekBarViewUtil;
  /**
   * Starting playback clears the live keyhash; leaving an earlier playback clears the join flag;
   * starting also points the shared PlayRecorderManager at this SDK instance and listener. The
   * seek bar duration is reset on every call.
   */
  public void setPlayRecorderFlag(boolean playing) {
    if (playing) {
      keyhashIPC = null;
    }
    if (isPlayRecorder) {
      isJoined = false;
    }
    isPlayRecorder = playing;
    if (playing) {
      PlayRecorderManager playRecordCtrlManager = PlayRecorderManager.getInstance(ZYAccountSDK.getZYAccountSDKInstance(this));
      playRecordCtrlManager.setZySdk(ZYAccountSDK.getZYAccountSDKInstance(MainActivity.this));
      playRecordCtrlManager.setOnPlayRecorderListener(onPlayRecorderListener);
    }
    playRecordSeekBarViewUtil.setDurationMs(0);
  }
  /**
   * Forwards recorder events to JavaScript as WattPlayRecordStatus; the duration is multiplied by
   * 1000 for setDurationMs, so 90 becomes 90000.
   */
  OnPlayRecorderListener onPlayRecorderListener = new OnPlayRecorderListener(){

    @Override
    public void onRecorderDuration(int duration) {
      WritableMap map = Arguments.createMap();
      map.putString("func", "duration");
      map.putInt("duration", duration);
      ZYIT.emitEvent(Contants.WattPlayRecordStatus, map);
      runOnUiThread(() -> {
        playRecordSeekBarViewUtil.setDurationMs(duration * 1000);
      });
    }
    /**
     * @param playing
     * @param status 2=播放结束，201=播放失败
     * @param desc
     */
    @Override
    public void onPlayRecorderStatus(boolean playing, int status, String desc) {
      WritableMap map = Arguments.createMap();
      map.putString("func", "status");
      map.putInt("status", status);
      map.putBoolean("isPlaying", playing);
      map.putString("desc", desc);
      ZYIT.emitEvent(Contants.WattPlayRecordStatus, map);
    }
  };

  /**
   * Resets the connection, progress, fragment-added and init flags and hides the video, but keeps
   * wattView and wattFragment, so hasInit() still reports true afterwards.
   */
  public void destroyLibWatt() {
    hadControlIPCPlay = false;
    runOnUiThread(() -> {
      try {
        if (wattView != null && ZYITWatt.getInstance() != null) {
          lastIsWattVideoPlayCMD = false;
          ZYITWatt.getInstance().destroyLib();
        }
        isConnected = false;
        try {
          progressIPCPlay = 0;
        } catch (Exception e) {
          Log.e(TAG, "remove.wattFragment.exp:" + e);
          e.printStackTrace();
        }
        hadAddedWattFragment = false;
        isInitingWatt = false;
        showOrHideVideoUI(false);
        Log.w(TAG, "destroyLibWatt，watt:" + wattView + ":" + wattFragment);
        System.out.println("---- " + "destroyLibWatt\n\n\n\n\n\n" );
        System.out.println("---- \n\n\n\n\n\n" );
        System.out.println("---- \n\n\n\n\n\n" );
        System.out.println("---- \n\n\n\n\n\n" );
        System.out.println("---- \n\n\n\n\n\n" );
        System.out.println("---- \n\n\n\n\n\n" );
      } catch (Exception e) {
        Log.e(TAG, "destroyLib err:" + e);
        e.printStackTrace();
      }
    });
  }
  public int getFullScreenHeight() {
    return fullScreenHeight;
  }

  public int getScreenHeight() {
    return screenHeight;
  }

  public int getScreenWidth() {
    return screenWidth;
  }

  public void showLeadImg() {
    runOnUiThread(() -> {
      if (ivLead != null) {
        ivLead.setVisibility(View.VISIBLE);
      }
    });

  }

  public void hideLeadImg() {
    runOnUiThread(() -> {
      if (ivLead != null) {
        ivLead.setVisibility(View.GONE);
      }
    });
  }
  /**
   * 初始化萤石信息
   * @param camera
   */
  public void initYSEZCameraInfo(DeviceCameraInfo camera) {
    if (ysEZSDKUtil == null) {
      showOrHideVideoUI(false);
    }
  }
  private YSCameraUtilDao ysEZSDKUtil;
  /**
   * Device keyhash the current camera is bound to; used when a refreshed token is saved back.
   */
  private String keyhashBindYSEZ;
  private DeviceCameraInfo ysEZCameraInfo;
  /**
   * Second-camera mode is set before the UI-thread work so showOrHideVideoUIInternal takes the
   * camera branch; a stored token is applied only when non-null, and the helper is null-checked
   * first.
   */
  public void startPlayYSEZCamera(String keyhash, DeviceCameraInfo camera) {
    if (ysEZSDKUtil == null) {
      showOrHideVideoUI(false);
      return;
    }
    isPlayCameraEZ = true;
    ysEZCameraInfo = camera;
    runOnUiThread(() -> {
      ysEZSDKUtil.initYSCameraUtils(svYSEZView, camera.getCameraId(), camera.getOriginalPassword(), ysEZPlayVideoListener);
      ysEZSDKUtil.initYSCameraInfo(camera.getCameraId(), camera.getOriginalPassword(), camera.getPassword());
      if (camera.getAccessToken() != null) {
        ysEZSDKUtil.setAccessToken(camera.getAccessToken());
      }
      ysEZSDKUtil.startRealPlay();
      frameLayoutWattP_EZ.setVisibility(View.VISIBLE);
      Log.d(TAG, keyhash + " watt,  startPlayYSEZCamera:" + camera.getCameraId() + " , getAccessToken=" + ((("" + camera.getAccessToken()).equals(ysEZSDKUtil.getAccessToken()) ? "相同":"不同哦") ));
    });
    keyhashBindYSEZ = keyhash;
  }

  public void stopPlayYSEZCamera() {
    if (ysEZSDKUtil != null) {
      Log.d(TAG,  " watt, stopPlayYSEZCamera  , getAccessToken=" + (ysEZSDKUtil.getAccessToken() != null ? "had" : "null") );
    }
    runOnUiThread(() -> {
      showOrHideVideoUI(false);
      isPlayCameraEZ = false;
      if (ysEZSDKUtil != null) {
        ysEZSDKUtil.stopRealPlay();
      }
    });
  }

  /**
   * Code 1 means a refreshed token: it is copied into the camera info and, when non-null, bound to
   * the device again, and nothing is emitted. Code 203 is emitted with its own description and
   * isConnected false; other non-200 codes hide the camera frame and are emitted unchanged.
   */
  private YSCameraUtilDao.PlayVideoListener ysEZPlayVideoListener = new YSCameraUtilDao.PlayVideoListener() {
    @Override
    public void listener(int code, String desc) {
      WritableMap map = Arguments.createMap();
      map.putString("func", "event-ez");
      map.putInt("code", code);
      map.putString("desc", desc);
      map.putBoolean("isConnected", isConnected);
      if (code == 1) {
        // 更新token
        ZYAccountSDK zyAccountSDKInstance = ZYAccountSDK.getZYAccountSDKInstance(context);
        ysEZCameraInfo.setAccessToken(ysEZSDKUtil.getAccessToken());
        if (ysEZSDKUtil.getAccessToken() != null) {
          zyAccountSDKInstance.devBindCamera(keyhashBindYSEZ, ysEZCameraInfo, new ZYListener() {
            @Override
            public void callBackRetcode(int retcode, String desc) {
              Log.d(TAG,   keyhashBindYSEZ +":update after.ez.setAccessToken="+retcode + ", desc:"  + desc);
            }
          });
        }
        return;
      } else if (code != 200) {
        if (code == 203) {
          map.putInt("code", 203);
          map.putString("desc", "请先授权登录萤石");
          map.putBoolean("isConnected", false);
        } else {
          // 不是200
          runOnUiThread(() -> {
            frameLayoutWattP_EZ.setVisibility(View.GONE);
          });
        }
      }
      ZYIT.emitEvent(Contants.WattEventStatus, map);
      Log.d(TAG, ysEZCameraInfo.getAccessToken() + "==" + ysEZSDKUtil.getAccessToken() + " YS-EZ progress:" + code + " "+ desc);
    }
  };

  /**
   * Without the camera helper, this and the two talk methods below only hide the video.
   */
  public void switchIPCAudioEZ(boolean audioEnable) {
    if (ysEZSDKUtil == null) {
      showOrHideVideoUI(false);
      return;
    }
    if (audioEnable) {
      ysEZSDKUtil.openSound();
    } else {
      ysEZSDKUtil.closeSound();
    }
  }

  public void startSpeakEZ() {
    if (ysEZSDKUtil == null) {
      showOrHideVideoUI(false);
      return;
    }
    ysEZSDKUtil.startVoiceTalk();
  }

  public void stopSpeakEZ() {
    if (ysEZSDKUtil == null) {
      showOrHideVideoUI(false);
      return;
    }
    ysEZSDKUtil.stopVoiceTalk();
  }
  /**
   *  获取屏幕真实高度（含导航栏）
   */
  public static int getDpi(Context context) {
    int dpi = 0;
    Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    DisplayMetrics displayMetrics = new DisplayMetrics();
    Class<?> c;
    try {
      c = Class.forName("android.view.Display");
      Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
      method.invoke(display, displayMetrics);
      dpi = displayMetrics.heightPixels;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return dpi;
  }

  /**
   * Height from the resources' display metrics; getBottomStatusHeight takes the gap between this
   * and getDpi as the bottom bar height, for example 2400 minus 2256 gives 144.
   */
  public static int getScreenHeight(Context context) {
    DisplayMetrics dm = context.getResources().getDisplayMetrics();
    return dm.heightPixels;
  }

  /**
   * Starts from the framework's config_showNavigationBar value; the property qemu.hw.mainkeys set
   * to 1, or the minimised flag set to 1, forces false, and the property set to 0 forces true. A
   * reflection failure leaves the framework value.
   */
  public static boolean checkNavigationBarShow(@NonNull Context context) {
    boolean hasNavigationBar = false;
    Resources rs = context.getResources();
    int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
    if (id > 0) {
      hasNavigationBar = rs.getBoolean(id);
    }
    try {
      Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
      Method m = systemPropertiesClass.getMethod("get", String.class);
      String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
      int isMin;
      if(Build.VERSION.SDK_INT < 21) {
        isMin = android.provider.Settings.System.getInt(context.getContentResolver(), "navigationbar_is_min", 0);
      } else {
        isMin = Settings.Global.getInt(context.getContentResolver(), "navigationbar_is_min", 0);
      }

      if ("1".equals(navBarOverride) || isMin == 1) {
        hasNavigationBar = false;
      } else if ("0".equals(navBarOverride)) {
        hasNavigationBar = true;
      }
      Log.d("MainAc", "bottomNavId=" + id + ",override=" + navBarOverride + ",isMin=" + isMin);
    } catch (Exception e) {
      e.printStackTrace();
    }
    Log.d("MainAc", "bottomNavId=" + id + ",hasNavigationBar=" + hasNavigationBar);
    return hasNavigationBar;
  }
  /**
   * Needs a positive check above and API 17+; then one Settings.Global key is chosen by brand, the
   * default key being kept only for the last two brands named, and a value of 0 or a missing key
   * means the bar is showing.
   */
  public static boolean isNavigationBarShowing(@NonNull Context context) {
    if (checkNavigationBarShow(context) && Build.VERSION.SDK_INT >= 17) {
      String brand = Build.BRAND;
      String navgationBarKey = "navigation_gesture_on";
      if(brand.equalsIgnoreCase("HUAWEI")) {
        navgationBarKey = "navigationbar_is_min";
      }else if(brand.equalsIgnoreCase("XIAOMI")) {
        navgationBarKey = "force_fsg_nav_bar";
      }else if(!brand.equalsIgnoreCase("vivo") && !brand.equalsIgnoreCase("OPPO")){
        navgationBarKey = "navigationbar_is_min";
      }
      int navgationBarIsMin = Settings.Global.getInt(context.getContentResolver(), navgationBarKey, 0);
      if (navgationBarIsMin == 0) {
        return true;
      }
    }
    return false;
  }
  public static int getBottomStatusHeight(@NonNull Context context){
    if (MainActivity.isNavigationBarShowing(context)) {
      int totalHeight = getDpi(context);
      int contentHeight = getScreenHeight(context);
      Log.d("MainAc", "--显示虚拟导航了--" + "totalH=" + totalHeight + ",contentH=" + contentHeight);
      return totalHeight - contentHeight;
    } else {
      Log.d("MainAc", "--没有虚拟导航 或者虚拟导航隐藏--");
      return 0;
    }

  }
  /**
   * Falls back to 20 px when the internal dimension id cannot be read by reflection.
   */
  public static int getStatusBarHeight(@NonNull Context context) {
    int result = 20;
    int resourceId;
    try {
      Class<?> c = Class.forName("com.android.internal.R$dimen");
      Field[] fields = c.getFields();
      Log.d("MainAc", "to getStatusBarHeight:" + c + ", methods=" + Arrays.toString(fields) + " ");
      Field field1 = c.getField("status_bar_height");
      Log.d("MainAc", "" + field1.get(c) + " id=getStatusBarHeight ");
      resourceId = Integer.parseInt(field1.get(c.newInstance()).toString());
      Log.d("MainAc", "" + field1.get(c) + " getStatusBarHeight.id:" + resourceId);
      result = context.getResources().getDimensionPixelSize(resourceId);
    } catch (Exception e1) {
      e1.printStackTrace();
    }
    return result;
  }

  /**
   * On API 17+ the bar height is returned only when the gap between the real and usable display
   * heights exceeds it minus 10 px: a 144 px bar with a 144 px gap gives 144, no gap gives 0.
   * Older devices report it only without a permanent menu key and without a back key; any
   * exception gives 0.
   */
  public int getNavigationBarHeight(AppCompatActivity activity) {
    try {
      if (Build.VERSION.SDK_INT >= 17) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        Point realSize = new Point();
        display.getSize(size);
        display.getRealSize(realSize);
        Resources resources = activity.getResources();
        int navbar2 = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        int navbarhight = resources.getDimensionPixelSize(navbar2);
        if (realSize.y - size.y > navbarhight  - 10) {
          Log.d(MainActivity.class.getName(), "虚拟导航栏高度：" + navbarhight);
          return navbarhight;
        }
        return 0;
      } else {
        boolean menu = ViewConfiguration.get(activity).hasPermanentMenuKey();
        boolean back = KeyCharacterMap.deviceHasKey(4);
        if (!menu && !back) {
          Resources resources = activity.getResources();
          int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
          return resources.getDimensionPixelSize(resourceId);
        } else {
          return 0;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return 0;
  }

  /**
   * Compares only the frame's height with top: with a 400 px frame, top 450 hides the video and
   * top 300 shows it again, each only on a change.
   */
  public void onVideoScrollView(double scrollX, double scrollY, double left, double top) {
    FrameLayout.LayoutParams lpLayout =  (FrameLayout.LayoutParams)frameLayoutWattP.getLayoutParams();
    int leftMargin = lpLayout.leftMargin;
    int topMargin = lpLayout.topMargin;
    int wm = lpLayout.width;
    int hm = lpLayout.height;
    // 滚动超过视频高度则隐藏视频
    if (hm < top) {
      if (hadShowVideo) {
        showOrHideVideoUI(false);
      }
    } else  {
      if (!hadShowVideo) {
        showOrHideVideoUI(true);
      }
    }
  }
  private boolean isSupportModifyOSPush = true;
  /**
   * Channel ids from the OS push service and from the fallback service; refreshUseChannelIdAndOS
   * picks which pair is current.
   */
  private String pushChannelIdBaidu, pushChannelIdWithOS, pushOSType;
  private String pushChannelIdCurrentUse;
  private String pushOSTypeCurrentUse;
  public void setIsSupportModifyOSPush(boolean isSupported) {
    isSupportModifyOSPush = isSupported;
    Log.d(TAG, "resetIsSupportModifyOSPushApi:" + isSupported);
  }
  public boolean isSupportModifyOSPush() {
    return isSupportModifyOSPush;
  }

  /**
   * A usable id must be longer than 3 characters; getPushChannelId may pull a fresh one from the
   * push utility first.
   */
  public boolean isPushChannelIdNotNull() {
    String pushChannID = getPushChannelId();
    return pushChannID != null && pushChannID.length() > 3;
  }
  /**
   * The OS channel wins whenever set; the fallback is used only without it, and with neither the
   * current pair is left unchanged.
   */
  private void refreshUseChannelIdAndOS() {
    // 优先使用OS的
    if (pushChannelIdWithOS != null) {
      pushChannelIdCurrentUse = pushChannelIdWithOS;
      pushOSTypeCurrentUse = pushOSType;
    } else if (pushChannelIdWithOS == null && pushChannelIdBaidu != null) {
      pushChannelIdCurrentUse = pushChannelIdBaidu;
      pushOSTypeCurrentUse = OSUtils.ROM_TYPE.Other_Baidu.type();
    }
  }

  /**
   * An id that is null or shorter than 6 characters is replaced by the push utility's client id
   * when that is non-null, together with its OS type.
   */
  public String getPushChannelId() {
    ZYITPushUtils zitPushUtil =  ZYITPushUtils.getInstance();
    refreshUseChannelIdAndOS();
    if (zitPushUtil != null) {
      String channelId = zitPushUtil.getPushClientID();
      if ((pushChannelIdCurrentUse == null || pushChannelIdCurrentUse.length() < 6) && channelId != null) {
        Log.d(TAG, pushChannelIdCurrentUse + ":" + "getPushChannelId推送ID 未接收到回调onBind. but pushUtils.channelId=" + channelId  + ", os=" + zitPushUtil.getPushClientOSType());
        pushChannelIdCurrentUse = channelId;
        pushOSTypeCurrentUse = zitPushUtil.getPushClientOSType() != null ? zitPushUtil.getPushClientOSType().type() : null;
      }
    } else {
      Log.d(TAG, pushChannelIdCurrentUse + ":" + "getPushChannelId推送ID 未接收到回调onBind. but pushUtils is null");
    }
    return pushChannelIdCurrentUse;
  }
  public String getPushOSType() {
    return pushOSTypeCurrentUse;
  }

  @Override
  public String getMainComponentName() {
    return "App";
  }

  private boolean isBaiduPushBindSuccess = false;
  public String getPushChannelIdBaidu() {
    return pushChannelIdBaidu;
  }

  public void setPushChannelIdBaidu(String pushChannelIdBaiduP) {
    this.pushChannelIdBaidu = pushChannelIdBaiduP;
  }
  public void setBaiduPushBindStatus(boolean isSuccess) {
    this.isBaiduPushBindSuccess = isSuccess;
  }
  boolean isBaiduPushBindSuccess() {
    return this.isBaiduPushBindSuccess;
  }
  /**
   * Empty ids are ignored; the Other_Baidu type fills the fallback slot and any other type the OS
   * slot, then the current pair is recomputed.
   */
  public void setPushChannelIdAndOS(String channelId, String OSType) {
    if (android.text.TextUtils.isEmpty(channelId))
      return;
    if (OSUtils.ROM_TYPE.Other_Baidu.type().equals(OSType)) {
      pushChannelIdBaidu = channelId;
    } else {
      pushChannelIdWithOS = channelId;
      pushOSType = OSType;
    }
    Log.d(TAG, "update OSPush params:" + OSType + "," + channelId);
    refreshUseChannelIdAndOS();
  }

  /**
   * Same permission-then-push sequence as leaving the Lead route in setRnRouteName, without the
   * update check.
   */
  public void agreeSecretAPP() {// 同意用户协议以后才启动
    MainApplication.getInstance().updateAgreened();
    // 用户协议同意才读手机权限
    if (!MainApplication.getInstance().hasReadPhonePermissions()) {
      requestPermissionsPhoneState();
    } else {
      MainApplication.getInstance().startPush();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // 锁屏密码验证结果
    if (1101 == requestCode) {
      Log.d(TAG, "NewtonRN 锁屏验证：reqCode=" + requestCode + ",resultCode=" + resultCode + ",data=" + data + " " + promiseFingerAuth);
      if (promiseFingerAuth != null) {
        if (resultCode == RESULT_OK) {//密码验证通过
          Log.d(TAG, "NewtonRN success");

          try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
              CryptoObjectHelper cryptoObject = new CryptoObjectHelper();
              {
                String encryptPwd = biometricPromptManager.getPassword();
                Cipher cipher = cryptoObject.createCipher(Cipher.DECRYPT_MODE, Base64.decode(biometricPromptManager.getSivValue(), Base64.URL_SAFE));
                byte[] pwd = cipher.doFinal(Base64.decode(encryptPwd, Base64.URL_SAFE));
                onBiometricIdentifyCallback.onSucceededDecrypt(new String(pwd));
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else {//密码验证没有通过
          Log.d(TAG, "NewtonRN fail");
          promiseFingerAuth.reject("-" + resultCode, "锁屏密码验证失败");
        }
      }
    }
  }

  /**
   * False below API 28 or when the manager was not created.
   */
  public boolean isSupportedFingerPrint() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      return biometricPromptManager != null && biometricPromptManager.isBiometricPromptEnable();
    }
    return false;
  }

  /**
   * 是否已绑定指纹。 指纹登录
   * @return
   */
  public boolean hadBindFingerPrint() {
    ZYAccountSDK zyAccountSdk = ZYAccountSDK.getZYAccountSDKInstance(this);
    String serverUrl = zyAccountSdk.getZotServer();
    boolean isHadBind = false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      biometricPromptManager.setServerInfo(serverUrl);
      isHadBind = biometricPromptManager != null && biometricPromptManager.getPassword() != null;
    }
    return isHadBind;
  }

  /**
   * 是否已绑定指纹 通过帐号
   * @return
   */
  public boolean hadBindFingerPrintForUserId() {
    ZYAccountSDK zyAccountSdk = ZYAccountSDK.getZYAccountSDKInstance(this);
    String serverUrl = zyAccountSdk.getZotServer();
    boolean isHadBind = false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      biometricPromptManager.setServerInfo(serverUrl);
      isHadBind = biometricPromptManager != null && biometricPromptManager.checkPasswordForUserId(ZYAccountModule.userId());
    }
    return isHadBind;
  }

  /**
   * Deletes the current user's binding and resolves true at once; the promise is also stored for
   * the shared callback.
   */
  public void unregistFingerAccount(final Promise promise) {
    promiseFingerAuth = promise;
    ZYAccountSDK zyAccountSdk = ZYAccountSDK.getZYAccountSDKInstance(this);
    String serverUrl = zyAccountSdk.getZotServer();
    biometricPromptManager.setServerInfo(serverUrl);
    String accountInfo  = ZYAccountModule.userId();
    Log.d(TAG, serverUrl + " " + "unregistFingerAccount 删除指纹录入：" + accountInfo);
    biometricPromptManager.deletePassword(accountInfo);
    if (promise != null) {
      promise.resolve(true);
    }
  }
  /**
   * Mode 1 encrypts the account info; the result arrives in onSucceededEncrypt, which stores it
   * and resolves the promise.
   */
  public void registFingerAccount(String accountInfo, final Promise promise) {
    promiseFingerAuth = promise;
    ZYAccountSDK zyAccountSdk = ZYAccountSDK.getZYAccountSDKInstance(this);
    String serverUrl = zyAccountSdk.getZotServer();
    biometricPromptManager.setServerInfo(serverUrl);
    // 1 = 加密
    biometricPromptManager.authenticate(1, accountInfo, onBiometricIdentifyCallback);
  }
  private Promise promiseFingerAuth ;
  /**
   * Rejects with 202 when nothing is stored; otherwise mode 2 decrypts the stored value and
   * onSucceededDecrypt resolves with the parsed fields.
   */
  public void loginFingerAccount(final Promise promise) {
    ZYAccountSDK zyAccountSdk = ZYAccountSDK.getZYAccountSDKInstance(this);
    String serverUrl = zyAccountSdk.getZotServer();
    biometricPromptManager.setServerInfo(serverUrl);
    String userPwd = biometricPromptManager.getPassword();
    if (userPwd == null) {
      promise.reject("202","用户未绑定指纹");
      return;
    }
    promiseFingerAuth = promise;
    Log.d(TAG, serverUrl + " " + "loginFingerAccount 指纹登录");
    // 2 = 解密
    biometricPromptManager.authenticate(2, userPwd, onBiometricIdentifyCallback);
  }
  /**
   * One callback serves registration and login; every branch settles whichever promise was stored
   * last.
   */
  private BiometricPromptManager.OnBiometricIdentifyCallback onBiometricIdentifyCallback = new BiometricPromptManager.OnBiometricIdentifyCallback() {
    @Override
    public void onSucceededDecrypt(String info) {
      // info 格式：userId\naccount\npassword
      Log.d("检查指纹onSucceeded", "登录checkFingerprintLanding");
      // Text without a line break is replaced by three breaks; splitting that drops the trailing
      // empty parts and yields an empty array, which the next branch rejects.
      if (info == null || !info.contains("\n")) {
        Log.e("检查指纹onSucceeded", "登录checkFingerprintLanding:" + "  但是info错误");
        info = "\n\n\n";
      }
      String[] infos = info.split("\n");
      int infosLen = infos.length;
      if (infosLen == 0) {
        Log.w("检查指纹onSucceeded", "登录checkFingerprintLanding, saved info invalid:["+info + "]" + "...len=" + infosLen);
        if (promiseFingerAuth != null) {
          promiseFingerAuth.reject("onFailed","请使用账号密码登录");
        }
      } else {
        // Three or more parts give id, account and password; two parts, e.g. u and p, give u as
        // both id and account and p as password; one part, e.g. "u\n", leaves the password null.
        String userId = infos[0];
        String account = infosLen > 2 ? infos[1] : infos[0];
        String pwd = infosLen > 2 ? infos[2] : infosLen > 1 ? infos[1] : null;
        if (promiseFingerAuth != null) {
          {
            WritableMap map = Arguments.createMap();
            map.putString("userId", userId);
            map.putString("account", account);
            map.putString("password", pwd);
            map.putString("info", info);
            map.putString("func", "login");
            map.putBoolean("isSuccess", true);
            promiseFingerAuth.resolve(map);
          }
        }
      }

    }

    @Override
    public void onSucceededEncrypt(String info, byte[] value, byte[] mSiv) {
      Log.d("检查指纹onSucceeded", ZYAccountSDK.getZYAccountSDKInstance(context).getZotServer() + " " + "注册checkFingerprintLanding");
      // Stored under the current user id and the biometric setting enabled before the promise
      // resolves.
      biometricPromptManager.setPassword(ZYAccountModule.userId(), info, value, mSiv);
      biometricPromptManager.setBiometricSettingEnable(true, info);
      if (promiseFingerAuth != null) {
        {
          WritableMap map = Arguments.createMap();
          map.putString("func", "regist");
          map.putBoolean("isSuccess", true);
          promiseFingerAuth.resolve(map);
        }
      }
    }

    @Override
    public void onFailed() {
      Log.d("检查指纹onFailed", "checkFingerprintLanding:onFailed");
      if (promiseFingerAuth != null) {
        promiseFingerAuth.reject("onFailed","无法识别");
      }
    }

    @Override
    public void onError(int code, String reason) {
      Log.d("检查指纹onError", "checkFingerprintLanding:onError:" + code +"." + reason);

      if (promiseFingerAuth != null) {
        promiseFingerAuth.reject(""+code, ""+reason);
      }
    }

    // Builds the device-credential screen on API 23+ and starts it with request 1101, whose result
    // is handled in onActivityResult; returns false when no screen is available or the API is
    // older.
    private boolean retryAuthToLockPwd() {
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          KeyguardManager km = getSystemService(KeyguardManager.class);
          Intent onekeyUnlockIntent = km.createConfirmDeviceCredentialIntent("锁屏密码", "指纹操作过于频繁，请使用锁屏密码");
          if (onekeyUnlockIntent != null) {
            startActivityForResult(onekeyUnlockIntent, 1101);
            return true;
          } else {
            Log.w(TAG, "");
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      return false;
    }
    @Override
    public void onCancel() {
      Log.d("检查指纹onCancel ", "checkFingerprintLanding:onCancel");
      if (promiseFingerAuth != null) {
        promiseFingerAuth.reject("onCancel","已取消");
      }
    }
  };

  /**
   * 拖动视频控制云台
   */
  private void touchCloudPtz() {
    final FrameLayout viewParent = findViewById(R.id.frameLayoutWattP);
    MyVideoTouchDirectView viewVideo = new MyVideoTouchDirectView(context);
    viewParent.addView(viewVideo);
    viewVideo.setVisibility(View.GONE);
    viewVideo.setOnVideoMoveTouchListener(new MyVideoTouchDirectView.OnVideoMoveTouchListener() {
      @Override
      public FrameLayout getVideoParentLayout() {
        return viewParent;
      }

      @Override
      public String getKeyhash() {
        return keyhashIPC;
      }

      @Override
      public int getVideoWidth() {
        return frameLayoutWattP.getMeasuredWidth();
      }

      @Override
      public int getVideoHeight() {
        return frameLayoutWattP.getMeasuredHeight();
      }

      @Override
      public int getPtzCloudControlLevelTime() {
        int panRatioTime = -1;
        {
          WattAttr attr = WattAttr.PtzTimeLevel;
          Bundle bundleAttr = ZYAccountModule.getAccountModuleInstance().findZYITDevice(keyhashIPC);
          if (bundleAttr != null && bundleAttr.containsKey(attr.getName())) {
            String timeStrLevel = bundleAttr.getString(attr.getName(), "");
            panRatioTime = StrParseToNum.parseToInt(timeStrLevel, -1);
          }
          return panRatioTime;
        }
      }

      @Override
      public void onTouchMove(boolean isStart, MotionEvent ev) {

      }
    });
  }

}
