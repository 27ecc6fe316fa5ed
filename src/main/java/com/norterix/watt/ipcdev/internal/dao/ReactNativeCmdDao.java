/*
 * Contract for native commands: library teardown and bootstrap by client id, recorded and live
 * playback by keyhash, device sign-in, server list setup and local audio switching.
 * startPlayRecord has three overloads, and the one taking four integers is deprecated.
 */
package com.norterix.watt.ipcdev.internal.dao;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONObject;

public interface ReactNativeCmdDao {

    void destroyLib();

    void nativeBootstrap(String deviceClientId);

    void startPlayRecord(String keyhash, String fileName, String sign, JSONObject params);

    @Deprecated
    void startPlayRecord(String keyhash, String fileName, int media, int frames, int size, int format);

    void startPlayRecord(String keyhash, String fileName, String sign);

    void stopPlayRecord();


    void startPlayVideoReady(String keyhash, String devIP, int devPort);

    void stopPlayVideo(String keyhash);

    void setDevicePassword(String devicePassword, String deviceSession);

    void setSturnServers(ArrayList<Bundle> stunServers);

    void switchLocalAudio(boolean localAudioIsEnable);
}
