package com.garvira.zyit.utils;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;

import com.videogo.errorlayer.ErrorInfo;
import com.videogo.openapi.EZConstants;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.EZPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Live view of an Ezviz (YS) camera through the Ezviz open SDK: plays into the SurfaceView, talks,
 * switches sound, and reports play results to the listener (200 playing, 203 authorise first,
 * other codes failures).
 */
public class YSCameraUtil implements YSCameraUtilDao {
    private static final String TAG = "YSCameraUtil";

    private final Application application;
    private final Map<String, String> verifyCodes = new HashMap<>();
    private SurfaceView realPlayView;
    private String appKey;
    private String accessToken;
    private PlayVideoListener listener;
    private String deviceID;
    private String deviceSerial;
    private EZPlayer player;
    private boolean onStop = true;

    private final Handler handler = new Handler(Looper.getMainLooper(), this::onPlayerMessage);

    public YSCameraUtil(Application application) {
        this.application = application;
    }

    @Override
    public void initYSCameraSDK() {
        if (EZOpenSDK.getInstance() == null) {
            EZOpenSDK.initLib(application, appKey);
        }
    }

    @Override
    public void initYSCameraUtils(SurfaceView realPlayView, String appKey, String accessToken, PlayVideoListener listener) {
        this.realPlayView = realPlayView;
        this.appKey = appKey;
        this.listener = listener;
        initYSCameraSDK();
        setAccessToken(accessToken);
    }

    @Override
    public void initYSCameraInfo(String deviceID, String deviceSerial, String cameraVerifyCode) {
        // Another camera needs its own player.
        if (player != null && !Objects.equals(deviceSerial, this.deviceSerial)) {
            onDestroy();
        }
        this.deviceID = deviceID;
        this.deviceSerial = deviceSerial;
        setmCameraVerifyCode(deviceSerial, cameraVerifyCode);
    }

    @Override
    public void setmCameraVerifyCode(String deviceSerial, String code) {
        verifyCodes.put(deviceSerial, code);
    }

    @Override
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        if (EZOpenSDK.getInstance() != null) {
            EZOpenSDK.getInstance().setAccessToken(accessToken);
        }
    }

    @Override
    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public void startRealPlay() {
        initYSCameraSDK();
        if (player == null) {
            int cameraNo = 1;
            try {
                cameraNo = Integer.parseInt(deviceID);
            } catch (NumberFormatException e) {
                Log.d(TAG, "camera number of " + deviceID + " is 1");
            }
            player = EZOpenSDK.getInstance().createPlayer(deviceSerial, cameraNo);
            player.setHandler(handler);
            if (realPlayView != null) {
                player.setSurfaceHold(realPlayView.getHolder());
            }
        }
        player.setPlayVerifyCode(verifyCodes.get(deviceSerial));
        onStop = false;
        player.startRealPlay();
    }

    @Override
    public void stopRealPlay() {
        onStop = true;
        if (player != null) {
            player.stopRealPlay();
        }
    }

    @Override
    public void startVoiceTalk() {
        if (player != null) {
            player.startVoiceTalk();
        }
    }

    @Override
    public void stopVoiceTalk() {
        if (player != null) {
            player.stopVoiceTalk();
        }
    }

    @Override
    public void openSound() {
        if (player != null) {
            player.openSound();
        }
    }

    @Override
    public void closeSound() {
        if (player != null) {
            player.closeSound();
        }
    }

    @Override
    public void finiLibSDK() {
        onDestroy();
        EZOpenSDK.finiLib();
    }

    @Override
    public boolean isOnStop() {
        return onStop;
    }

    @Override
    public void onDestroy() {
        stopRealPlay();
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public String getErrorMsg(int dwErrorCode) {
        switch (dwErrorCode) {
            case EZOpenSDK.ERROR_INVALID_TOKEN:
                return "accessToken invalid or expired, authorise again";
            case EZOpenSDK.ERROR_DEVICE_NOT_EXIST:
                return "camera not found";
            default:
                return "camera error " + dwErrorCode;
        }
    }

    @Override
    public void openLogin() {
        initYSCameraSDK();
        EZOpenSDK.getInstance().openLoginPage();
    }

    private boolean onPlayerMessage(Message msg) {
        if (listener == null) {
            return true;
        }
        if (msg.what == EZConstants.EZRealPlayConstants.MSG_REALPLAY_PLAY_SUCCESS) {
            listener.listener(200, "playing");
        } else if (msg.what == EZConstants.EZRealPlayConstants.MSG_REALPLAY_PLAY_FAIL) {
            onStop = true;
            int code = ((ErrorInfo) msg.obj).errorCode;
            listener.listener(code == EZOpenSDK.ERROR_INVALID_TOKEN ? 203 : code, getErrorMsg(code));
        } else {
            Log.d(TAG, "voice talk message " + msg.what);
        }
        return true;
    }
}
