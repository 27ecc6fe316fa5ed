// Stand-in for the Ezviz SDK's EZPlayer: plays one camera for the SDK's token and posts the play and talk results to its handler; no video is decoded.
package com.videogo.openapi;

import android.os.Handler;
import android.view.SurfaceHolder;

import com.videogo.errorlayer.ErrorInfo;

public class EZPlayer {
    private final EZOpenSDK sdk;
    private final String deviceSerial;
    private Handler handler;
    private boolean playing;

    /**
     * cameraNo is dropped, so every channel of a device behaves the same here.
     */
    EZPlayer(EZOpenSDK sdk, String deviceSerial, int cameraNo) {
        this.sdk = sdk;
        this.deviceSerial = deviceSerial;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setSurfaceHold(SurfaceHolder holder) {
    }

    /**
     * Ignored here, while the real player uses this code to decrypt an encrypted device's stream.
     */
    public void setPlayVerifyCode(String verifyCode) {
    }

    public boolean startRealPlay() {
        if (sdk.getAccessToken() == null || sdk.getAccessToken().isEmpty()) {
            post(EZConstants.EZRealPlayConstants.MSG_REALPLAY_PLAY_FAIL, new ErrorInfo(EZOpenSDK.ERROR_INVALID_TOKEN, "accessToken invalid"));
        } else if (deviceSerial == null || deviceSerial.isEmpty()) {
            post(EZConstants.EZRealPlayConstants.MSG_REALPLAY_PLAY_FAIL, new ErrorInfo(EZOpenSDK.ERROR_DEVICE_NOT_EXIST, "device not exist"));
        } else {
            playing = true;
            post(EZConstants.EZRealPlayConstants.MSG_REALPLAY_PLAY_SUCCESS, null);
        }
        return true;
    }

    public boolean stopRealPlay() {
        playing = false;
        return true;
    }

    public boolean startVoiceTalk() {
        post(playing ? EZConstants.EZRealPlayConstants.MSG_REALPLAY_VOICETALK_SUCCESS
                : EZConstants.EZRealPlayConstants.MSG_REALPLAY_VOICETALK_FAIL, null);
        return playing;
    }

    public boolean stopVoiceTalk() {
        post(EZConstants.EZRealPlayConstants.MSG_REALPLAY_VOICETALK_STOP, null);
        return true;
    }

    public boolean openSound() {
        return playing;
    }

    public boolean closeSound() {
        return true;
    }

    public void release() {
        playing = false;
        handler = null;
    }

    private void post(int what, Object obj) {
        if (handler != null) {
            handler.obtainMessage(what, obj).sendToTarget();
        }
    }
}
