/*
 * Declares the camera operations an implementation must provide: SDK setup, binding a SurfaceView
 * with an app key and access token, live play, voice talk, sound control, token and verify-code
 * handling, and teardown. It also nests two callback interfaces, one for play status and one for
 * share results.
 */
package com.garvira.zyit.utils;

import android.view.SurfaceView;

public interface YSCameraUtilDao {
    void initYSCameraSDK();

    void initYSCameraUtils(SurfaceView realPlayView, String appKey, String accessToken, PlayVideoListener listener);

    void startRealPlay();

    void stopRealPlay();

    void startVoiceTalk();

    void stopVoiceTalk();

    void setAccessToken(String accessToken);

    void setmCameraVerifyCode(String deviceSerial, String code);

    String getAccessToken();

    void initYSCameraInfo(String deviceID, String deviceSerial, String cameraVerifyCode);

    void openSound();

    void closeSound();

    void finiLibSDK();

    boolean isOnStop();

    void onDestroy();

    String getErrorMsg(int dwErrorCode);

    void openLogin();

    interface PlayVideoListener {
        void listener(int status, String msg);
    }

    interface YSCameraShareListener {
        void shareListener(int mErrorCode, String result,String Message,String params);
    }
}
