/*
 * Contract to emit a named event with a native parameter map and to switch audio mode on or off.
 */
package com.norterix.watt.ipcdev.internal.dao;

import com.facebook.react.bridge.WritableNativeMap;

public interface ReactEmitEventRunnableDao {

    void sendCmdWithEmitEvent(String eventName, WritableNativeMap params);

    void switchAudioModeEnable(boolean isEnable);
}
