package com.norterix.watt.ipcdev.internal.enums;

/**
 * Call the underlying command format
 */
public enum ReactNativeCMDType {

    /**
     *  Release device connection resources
     */
    destroyLibDisconnect("native_destroy_lib"),

    /**
     * sdk initialization
     */
    native_bootstrap("native_bootstrap"),

    /**
     * Start play
     */
    startReadyPlay("native_start_play"),

    /**
     * Stop play
     */
     stopPlay("native_stop_play"),

    /**
     * Play Recorder (cloud)
     */
    playRecorder("native_start_play_recorder"),

    /**
     *  Turning off Recorder (cloud)
     */
    stopPlayRecorder("native_stop_play_recorder"),

    /**
     * Sign in
     */
    setVideoPwd("native_set_video_password"),

    /**
     * Local audio mute
     */
    localAudioMute("native_local_mute"),


    /**
     * Transfer Mode Configuration
     */
    setSturnServers("native_update_stun_turn_servers"),

    /**
     *  Video Transmission Quality
     */
    videoQuality("native_vedio_quality"),

    /**
     * Zytoken maintenance
     */
    native_set_zytoken("native_set_zytoken"),

    /**
     *  Send message to device
     */
    native_send_message("native_send_message"),

    /**
     * Mic Opening Closing Status
     */
    native_remote_device_mute("native_remote_device_mute"),

    /**
     * Recorder mode plays recorded information
     */

    PlayRecorder_Session_Info("native_PlayRecorder_Session_Info"),

    /**
     * This lone semicolon ends the constant list, so the trailing comma after the last constant is
     * allowed.
     */
    ;

    String cmd;
    /**
     * The constant names do not match their command strings. Look a command up by getCmd(), not by
     * name() or valueOf().
     */
    ReactNativeCMDType(String cmd) {
        this.cmd = cmd;
    }

    /**
     * This returns the command string, e.g. localAudioMute gives "native_local_mute".
     */
    public String getCmd() {
        return cmd;
    }
}
