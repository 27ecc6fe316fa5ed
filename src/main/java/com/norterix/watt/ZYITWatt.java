/*
 * Keeps one process-wide object that builds conference options, hands them to a video view, and
 * tracks the connection state reported back from the React side. The static connect methods fill a
 * shared builder in two steps: connection fields first, then the audio and video flags. They then
 * build it, store the result as the default options and reset the given view with it. Later calls
 * that pass null or zero keep what the builder already holds. Audio calls look up AudioModeModule
 * on every call, and the event, progress, client-count and P2P callbacks update the fields that
 * the getters expose.
 */
package com.norterix.watt;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.norterix.watt.ipcdev.CallManager;
import com.norterix.watt.ipcdev.ZYITWattAbstract;
import com.norterix.watt.ipcdev.dao.OnVideoListener;
import com.norterix.watt.ipcdev.dao.OnWattAudioEnableListener;
import com.norterix.watt.ipcdev.internal.dao.ReactEmitEventRunnableDao;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class ZYITWatt extends ZYITWattAbstract implements ReactEmitEventRunnableDao,OnVideoListener {

    /**
     * Created lazily by getInstance without locking; every static helper below works on this one
     * object.
     */
    private static ZYITWatt instance;


    private ZYITWatt() {
    }

    public static ZYITWatt getInstance() {
        if (instance == null) {
            instance = new ZYITWatt();
        }
        return instance;
    }


    /**
     * Same as the ten-argument connect, with the audio-only and mute flags taken from the last
     * built options or their fallbacks.
     */
    @Deprecated
    public static ZYITWatt initSDK(String url, String name, String pass, ZYITWattView wattView, String mucAddr,
                                   int boshPort, ArrayList<Bundle> stunSrvs) {
        return setVideoViewAndConnectWattServer(url, name, pass, wattView, mucAddr,
                boshPort, stunSrvs, getSuggestAudioOnly(), getSuggestAudioMuted(), getSuggestVideoMuted());
    }

    /**
     * MUC address, port and the three flags come from the last built options, so a first call gets
     * the fixed fallbacks and later calls keep earlier choices; a null stunSrvs leaves the STUN
     * servers already in the builder.
     */
    public static ZYITWatt setVideoViewAndConnectWattServer(String url, String name, String pass, ZYITWattView wattView) {
        return setVideoViewAndConnectWattServer(url, name, pass, wattView, getSuggestWattMUCAddr(), getSuggestWattPort(),
                null, getSuggestAudioOnly(), getSuggestAudioMuted(), getSuggestVideoMuted());
    }

    public static ZYITWatt setVideoViewAndConnectWattServer(String url, String name, String pass, ZYITWattView wattView,
                                                            String mucAddr, int boshPort, ArrayList<Bundle> stunSrvs,
                                                            boolean audioOnly, boolean audioMuted, boolean videoMuted) {
        // Must run before the next step: it creates the shared builder when absent, and the
        // conference step uses defaultOptionsBuilder without a null check.
        getInstance().updateDefOptionsOfConnectionBuilder(url, name, pass, mucAddr, boshPort, stunSrvs);
        getInstance().updateDefOptionOfConferenceBuilder(audioOnly, audioMuted, videoMuted);
        getInstance().resetOptionAndToConnectServer(wattView);
        return getInstance();
    }

    /**
     * A null url keeps the server URL already in the builder and port 0 keeps the stored port, so
     * only user info, flags and view change.
     */
    public void resetConnectionWattServerUseLastUrl(String name, String pass, ZYITWattView wattView) {
        setVideoViewAndConnectWattServer(null, name, pass, wattView, getSuggestWattMUCAddr(), 0,
                null, getSuggestAudioOnly(), getSuggestAudioMuted(), getSuggestVideoMuted());
    }

//obtain---------------------------
    static ZYITWattConferenceOptions.Builder defaultOptionsBuilder;
    /**
     * Snapshot built from defaultOptionsBuilder at the last connect; read by the getSuggest
     * helpers and getDefaultProps, and null until the first connect.
     */
    private static ZYITWattConferenceOptions defaultConferenceOptions = null;

    private ZYITWattConferenceOptions.Builder updateDefOptionsOfConnectionBuilder(String url, String name, String pass, String mucAddr, int boshPort, ArrayList<Bundle> stunSrvs) {
        if (ZYITWatt.defaultOptionsBuilder == null) {
            ZYITWatt.defaultOptionsBuilder = new ZYITWattConferenceOptions.Builder();
        }
        // A null name leaves any earlier user info in place; the same name is used as both user
        // name and display name.
        if (name != null) {
            ZYITWattUserInfo userInfo = new ZYITWattUserInfo();
            userInfo.setUserName(name);
            userInfo.setDisplayName(name);
            userInfo.setUserPassword(pass);
            defaultOptionsBuilder.setUserInfo(userInfo);
        }
        // Only values containing "http" are parsed; a malformed one is printed and ignored, so the
        // previous server URL stays.
        if (url != null && url.contains("http")) {
            try {
                URL mUrl = new URL(url);
                defaultOptionsBuilder.setServerURL(mUrl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        if (mucAddr != null) {
            defaultOptionsBuilder.setMucAddress(mucAddr);
        }
        // Zero or negative ports count as not given and keep the earlier port.
        if (boshPort > 0) {
            defaultOptionsBuilder.setBoshPort(boshPort);
        }
        if (stunSrvs != null) {
            defaultOptionsBuilder.setStunServers(stunSrvs);
        }
        return defaultOptionsBuilder;
    }

    private ZYITWattConferenceOptions.Builder updateDefOptionOfConferenceBuilder(boolean audioOnly,boolean muteAudio,boolean muteVideo) {
        // Welcome page is turned off on every connect, whatever was set before.
        defaultOptionsBuilder.setWelcomePageEnabled(false)
                .setAudioOnly(audioOnly)
                .setAudioMuted(muteAudio)
                .setVideoMuted(muteVideo);
        return defaultOptionsBuilder;
    }

    private void resetOptionAndToConnectServer(ZYITWattView wattView) {
        // Each connect builds a fresh options object from the accumulated builder and makes it the
        // new default before the view receives it.
        ZYITWattConferenceOptions options = defaultOptionsBuilder.build();
        setDefaultConferenceOptions(options);
        if (wattView != null) {
            wattView.resetOptions(options);
        }
    }

    /**
     * Each getSuggest helper returns the field from the last built options, and falls back to a
     * fixed value only while none have been built.
     */
    private static String getSuggestWattMUCAddr() {
        return ZYITWatt.getDefaultConferenceOptions() != null ? ZYITWatt.getDefaultConferenceOptions().getMucAddress() : "conference.example";
    }

    private static int getSuggestWattPort() {
        return ZYITWatt.getDefaultConferenceOptions() != null ? ZYITWatt.getDefaultConferenceOptions().getBoshPort() : 780;
    }

    private static boolean getSuggestAudioOnly() {
        return ZYITWatt.getDefaultConferenceOptions() != null ? ZYITWatt.getDefaultConferenceOptions().getAudioOnly() : false;
    }

    private static boolean getSuggestAudioMuted() {
        return ZYITWatt.getDefaultConferenceOptions() != null ? ZYITWatt.getDefaultConferenceOptions().getAudioMuted() : true;
    }

    private static boolean getSuggestVideoMuted() {
        return ZYITWatt.getDefaultConferenceOptions() != null ? ZYITWatt.getDefaultConferenceOptions().getVideoMuted() : true;
    }

//pre init------------------------
    private static boolean inited = false;

    /**
     * Builds a throwaway view, runs one connect with no url, name or password, then disposes the
     * view; inited is set only after this succeeds, so an exception leaves it false and the next
     * call retries.
     */
    public static ZYITWatt preLoadSDK(Context context) {
        if (inited) return getInstance();
        try {
            ZYITWattView wattView = new ZYITWattView(context);
            setVideoViewAndConnectWattServer(null, null, null, wattView);
            wattView.dispose();
            inited = true;
            Log.d("ZYITWatt", "preInitSDK");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getInstance();
    }

    public static void setDefaultConferenceOptions(ZYITWattConferenceOptions options) {
        ZYITWatt.defaultConferenceOptions = options;
    }

    public static ZYITWattConferenceOptions getDefaultConferenceOptions() {
        return ZYITWatt.defaultConferenceOptions;
    }

    public static String getCurrentConference() {
        return OngoingConferenceTracker.getInstance().getCurrentConference();
    }

    /**
     * Empty Bundle while no options have been built, otherwise the stored options converted to
     * props.
     */
    static Bundle getDefaultProps() {
        return ZYITWatt.defaultConferenceOptions != null
            ? ZYITWatt.defaultConferenceOptions.asProps() : new Bundle();
    }

    public static void showDevOptions() {
        ReactInstanceManager reactInstanceManager = ReactInstanceManagerHolder.getReactInstanceManager();
        // The dev options dialog opens only once a React instance manager exists.
        if (reactInstanceManager != null) {
            reactInstanceManager.showDevOptionsDialog();
        }
    }

    public static CallManager getCallManager() {
        return CallManager.getInstance();
    }

//audio mode extra---------

    private int clientCount;
    private boolean isConnected = false;
    private boolean hadLimitCount;
    private boolean hadLimitTime;
    private long time = 0L;
    /**
     * time moves to now on most progress reports; time0 marks when stage 1–3, or the first stage
     * 10, was reached; both are cleared when connection ends.
     */
    private long time0 = 0L;
    //int 100:开始连接; 25:主机连接成功; 10:远端连接成功;5:P2P成功;3:P2P启动;2:房间通信成功;1:房间连接成功;-1:房间连接失败;-2:断开连接
    private int progress;
    private String statusP2p = "";
    private String statusJVB = "";
    private String isP2P = "";

    /**
     * Run synchronously inside onEvent each time code 200 arrives; only the private setter assigns
     * it.
     */
    private Runnable runnableAfterConnected;

    @Override
    public void setAudioEnableListener(OnWattAudioEnableListener listener) {
        // The module is fetched from the React instance on each call, so these audio methods do
        // nothing or return null until AudioModeModule is registered.
        AudioModeModule audioModeModule = ReactInstanceManagerHolder.getNativeModule(AudioModeModule.class);
        if (audioModeModule != null) {
            audioModeModule.setOnWattAudioEnableListener(listener);
        } else if (audioModeModule == null) {
            System.err.println(" :setAudioEnableListener state exp:audioModeModule is null");
        }
    }

    @Override
    public void setAudioDevice(String audioDevice) {
        AudioModeModule audioModeModule = ReactInstanceManagerHolder.getNativeModule(AudioModeModule.class);
        if (audioModeModule != null) {
            audioModeModule.setAudioDevice(audioDevice);
        }
    }

    @Override
    public void setAudioMode(int mode) {
        AudioModeModule audioModeModule = ReactInstanceManagerHolder.getNativeModule(AudioModeModule.class);
        if (audioModeModule != null) {
            audioModeModule.setMode(mode, null);
        }else {
            Log.w("Watt", "invalid to setAudioMode");
        }
    }

    @Override
    public String getSelectedAudioDevice() {
        AudioModeModule audioModeModule = ReactInstanceManagerHolder.getNativeModule(AudioModeModule.class);
        String ret = null;
        if (audioModeModule != null) {
            ret = audioModeModule.getSelectedDevice();
        }
        return ret;
    }

    @Override
    public String getCurrentAudioDevice() {
        AudioModeModule audioModeModule = ReactInstanceManagerHolder.getNativeModule(AudioModeModule.class);
        String ret = null;
        if (audioModeModule != null) {
            ret = audioModeModule.getCurrentAudioDevice();
        }
        return ret;
    }

    public void switchAudioEnable() {
        // Always requests the enabled state, so it has no effect when audio is already enabled.
        switchAudioModeEnable(true);
    }

    @Override
    public void sendCmdWithEmitEvent(final String cmd, final WritableNativeMap argsMap) {
        ReactInstanceManagerHolder.emitEvent(cmd, argsMap);
    }

    @Override // 内容切换关闭/打开音频模式
    public void switchAudioModeEnable(boolean enable) {
        AudioModeModule audioModeModule = ReactInstanceManagerHolder.getNativeModule(AudioModeModule.class);
        if (audioModeModule != null) {
            // Skips the switch when the module already reports the requested state.
            if (enable == audioModeModule.isAudioEnable()) return;//此处注意下：如果true为静音的话判断调整一下
            audioModeModule.switchAudioEnable(enable);
        } else if (audioModeModule == null) {
            System.err.println(" : setAudioEnable exp:audioModeModule is null");
        }
    }

    @Override
    public void onEvent(final int success, final String ext, final ReadableMap argsMap) {
        // Code 200 marks the connection up, clears both limit flags and runs the after-connected
        // callback on the calling thread.
        if (success == 200) {
            isConnected = true;
            hadLimitTime = false;
            hadLimitCount = false;
            if (runnableAfterConnected != null) {
                runnableAfterConnected.run();
            }
        }
        // These codes mark the connection down and clear time0; 10017 also sets hadLimitCount and
        // 10018 hadLimitTime, which stay set until the next 200 (hadLimitCount is also cleared by
        // any progress above 20).
        if (success == 203 || success == -201 || success == 10002 || success == 10017 || success == 10018) {
            isConnected = false;
            this.time0 = 0L;
            if (success == 10017) {
                hadLimitCount = true;
            }
            if (success == 10018) {
                hadLimitTime = true;
            }
        }
    }

    @Override
    public void onProgress(final int progress, final String ext, final ReadableMap argsMap) {
        // 忽略已超过该阶段后重复上报的进度
        if (this.progress > 0) {
            // With stored 75 and 56 arriving, the second check returns, so neither progress nor
            // timestamps change; with stored 0 or a negative value, 42 is dropped outright.
            if (this.progress > 42 && (progress == 42)) return;
            if (this.progress >= 70 && (progress == 56 || (progress == 55) || (progress == 42))) return;
        } else {
            if (progress == 42) return;
        }
        long now = System.currentTimeMillis();
        // True when a repeated 100, or a 25, follows 100; time then keeps the moment of the first
        // 100, e.g. 100 at t=1000 then 25 at t=1500 leaves time at 1000.
        boolean usePro0OtherTime = this.progress == 100 && (progress == 100 || progress == 25);
        // End of connection clears both timestamps; the stored progress then becomes the reported
        // value, e.g. -2, not 0.
        if (progress <= 0) {//连接结束
            this.time = 0L;
            this.time0 = 0L;
            this.progress = 0;
        } else {
            if (progress > 20) {
                hadLimitCount = false;
            }
        }
        // Stages 1–3 stamp time0 with now; for zero and below time0 stays cleared.
        if (progress <= 3) {
            if (progress > 0) {
                this.time0 = now;
            }
            this.time = now;
            if (progress == -2) {//断开连接
                isConnected = false;
            }
        } else if (progress == 10) {//远端连接成功
            // Stage 10 stamps both times only if no earlier stage set time0, e.g. 25 then 10 at
            // t=2000 gives time0 = time = 2000.
            if (this.time0 == 0L) {
                this.time0 = now;
                this.time = now;
            }
        }
        this.progress = progress;
        if (!usePro0OtherTime){
            this.time = now;
        }
    }

    @Override
    public void onClientCountChange(final String ext, final ReadableMap argsMap) {
        // A missing count is read as 0, which clears the P2P status below.
        double delta = 0.00f;
        if (argsMap != null && argsMap.hasKey("count")) {
            delta = argsMap.getDouble("count");
        }
        // Negative counts are ignored and fractional ones truncated, e.g. 2.7 becomes 2.
        if (delta < 0) return;
        this.clientCount = (int) delta;
        // Only a count of zero resets statusP2p and statusJVB to null and isP2P to empty.
        if (clientCount < 2 && (clientCount == 0)) {
            this.statusP2p = null;
            this.statusJVB = null;
            this.isP2P = "";
        }
    }

    @Override
    public void onP2PStatusChange(final String ext, final ReadableMap argsMap) {
        if (argsMap != null && argsMap.hasKey("status")) {
            String status = argsMap.hasKey("status") ? argsMap.getString("status") : "";
            String p2p = argsMap.hasKey("p2p") ? argsMap.getString("p2p") : "";
            // 无 p2p 值时改用 mode
            String key = (p2p != null && p2p.length() != 0) ? p2p
                    : (argsMap.hasKey("mode") ? argsMap.getString("mode") : "");
            if ("p2p".equals(key)) {
                statusP2p = status;
            } else if ("jvb".equals(key)) {
                statusJVB = status;
            } else if (key.contains("-") || key.contains("?")) {
                // "true" must start at index 4 or later, e.g. status "p2p=true" gives ", P2P=true"
                // while a bare "true" gives false.
                isP2P = (status.lastIndexOf("true") > 3) ? ", P2P=true" : ", P2P=false";
            } else {
                // Other keys are appended, so isP2P keeps growing with each such event until a
                // zero client count clears it.
                isP2P += "  " + key + "." + status;
            }
        }
    }

    public boolean isConnected() {
        return isConnected;
    }

    public String getIsP2PDesc() {
        return isP2P;
    }

    public String getStatusP2p() {
        return statusP2p;
    }

    public String getStatusJVB() {
        return statusJVB;
    }

    public int getClientCount() {
        return clientCount;
    }
    public int getProgress() {
        return progress;
    }

    private void setRunnableAfterConnected(Runnable run) {
        this.runnableAfterConnected = run;
    }

    public Runnable getRunnableAfterConnected() {
        return this.runnableAfterConnected;
    }
}
