package com.norterix.watt.ipcdev.dao;

/**
 * Reports the playback state of a recording and its duration.
 */
public interface OnPlayRecorderListener {
    /**
     * @param success 播放状态是否执行成功
     * @param status 播放的状态
     * @param url    播放的地址
     */
    void onPlayRecorderStatus(boolean success, int status, String url);

    /**
     * 获取播放的基本数据
     * @param duration 时间长度
     */
    void onRecorderDuration(int duration);
}
