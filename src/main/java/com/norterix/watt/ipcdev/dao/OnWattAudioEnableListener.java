/*
 * Single callback reporting whether audio is currently enabled or not.
 */
package com.norterix.watt.ipcdev.dao;

public interface OnWattAudioEnableListener {
    void isAudioEnable(boolean enable);
}
