// Stand-in for the Ezviz open SDK (camera cloud service): keeps the app key and access token and makes players; no cloud is reached and no login page exists.
package com.videogo.openapi;

import android.app.Application;

public class EZOpenSDK {
    public static final int ERROR_INVALID_TOKEN = 110002;
    public static final int ERROR_DEVICE_NOT_EXIST = 120002;

    private static EZOpenSDK instance;
    private final String appKey;
    private String accessToken;

    private EZOpenSDK(String appKey) {
        this.appKey = appKey;
    }

    public static boolean initLib(Application application, String appKey) {
        instance = new EZOpenSDK(appKey);
        return appKey != null && !appKey.isEmpty();
    }

    public static EZOpenSDK getInstance() {
        return instance;
    }

    public static void finiLib() {
        instance = null;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    String getAccessToken() {
        return accessToken;
    }

    public EZPlayer createPlayer(String deviceSerial, int cameraNo) {
        return new EZPlayer(this, deviceSerial, cameraNo);
    }

    /** The cloud's login page cannot be shown here: no token ever comes back from it. */
    public void openLoginPage() {
    }
}
