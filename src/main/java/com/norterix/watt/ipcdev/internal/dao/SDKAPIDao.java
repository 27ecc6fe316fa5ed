package com.norterix.watt.ipcdev.internal.dao;

import android.os.Bundle;

import com.norterix.watt.ipcdev.dao.OnVideoListener;
import com.norterix.watt.ipcdev.dao.OnWattAudioEnableListener;
import com.norterix.watt.ipcdev.enums.VideoQualityLevel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * SDK-facing API that combines connection, playback, audio, listener and per-channel device
 * commands.
 */
public interface SDKAPIDao {
    void destroyLib();

    /**
     * Sign-in equipment connection
     * @param devicePassword password
     * @param session session
     */
    void setDevicePassword(String devicePassword, String session);

    /**
     * @param lstServiceServer lstServiceServer
     */
    void setSturnServers(ArrayList<Bundle> lstServiceServer);

    /**
     * Only the JSON-params overload carries the optional ts offset and length details, and it is
     * the one PlayRecorderCloudXMPPService uses.
     */
    void startPlayRecord(String keyhash, String fileName, String sign, JSONObject params);

    /**
     * Frames, size and format are passed as separate ints here. PlayRecorderCloudXMPPOldService
     * still calls this overload.
     */
    @Deprecated
    void startPlayRecord(String keyhash, String fileName, int media, int frames, int size, int format);

    void startPlayRecord(String keyhash, String fileName, String sign);

    @Deprecated
    void stopPlayRecord();

    void startPlayVideoReady(String keyhash, String devIP, int devPort);

    void stopPlayVideo(String keyhash);

    /**
     * Start playing Cloud. Device turn on audio card and play audio and video. Use 'RTC2_Parameter_IMediaStream_StartReceivingStreams'
     * related receiver scheme
     * @param channel  Channel number
     * @param session Device Session Id
     * @return If there is no error, ZyMessageErrId. zy Not NULL means there is an error in the calling parameter.
     */
    String startReceiveStream(int channel, String session);

    /**
     * Pause playing devices in cloud side. Device shares audio card and no longer plays audio. Use 'RTC2_Parameter_IMediaStream_PauseReceivingStreams'
     * related receiver scheme
     * @param channel Channel number
     * @param session Device Session Id
     * @return If there is no error, ZyMessageErrId. zy Not NULL means there is an error in the calling parameter.
     */
    String pauseReceiveStream(int channel, String session);

    /**
     * Device registered devices use; Bidirectional Audio Intercom in Cloud, Audio Acquisition Audio Playback of Equipment
     * @param channel Channel number
     * @param session Device Session Id
     * @return If there is no error, ZyMessageErrId. zy Not NULL means there is an error in the calling parameter.
     */
    String startTalk(int channel, String session);

    /**
     * Device registered devices use; Bi-directional audio intercom in the cloud, stopping audio acquisition and audio playback of devices
     * @param channel Channel number
     * @param session Device Session Id
     * @return If there is no error, ZyMessageErrId. zy Not NULL means there is an error in the calling parameter.
     */
    String stopTalk(int channel, String session);

    /**
     * set up
     * @param audioMode AUDIOMODE_NORMAL = 0;
     *                  AUDIOMODE_RINGTONE = 1;
     *                  AUDIOMODE_IN_CALL = 2;
     *                  AUDIOMODE_IN_COMMUNICATION = 3;
     */
    void setAudioMode(int audioMode);

    /**
     * Mute audio switch
     * @param enable true | false
     */
    void switchLocalAudio(boolean enable);

    /**
     * Switch the local audio card playback function
     * @param enable true | false
     */
    void switchAudioModeEnable(boolean enable);

    /**
     * The second parameter is named keyhash here but session in ZyEventApiDao's method of the same
     * name. The same is true of the other per-channel String methods below.
     */
    String setVideoQuality(int channel, String keyhash,VideoQualityLevel level);

    String setVideoQualityAttrValue(int channel, String keyhash,String mainLevel);

    /**
     * Set the main and sub stream quality for record and snapshot
     */
    String setRecordSnapQuality(int channel, String keyhash, VideoQualityLevel mainLevel, VideoQualityLevel subLevel);
    /*
    * Set device flip
    * */
    String setVideoFlip(int channel, String keyhash,boolean isFilp);
    /*
     * Mobile phone audio access switch
     * */
    String setSwitchIPCAudio(int channel, String keyhash, boolean isEnable);

    /**
     * OnVideoListener instances are kept as a collection. removeOnEventListener takes out one
     * listener, and clearAllOnEventListener empties the whole collection.
     */
    void addOnEventListener(OnVideoListener onVideoListener);

    void removeOnEventListener(OnVideoListener onVideoListener);

    void clearAllOnEventListener();

    List<OnVideoListener> getAllOnEventListener();

    /**
     * A single audio-enable listener is set, not a list, unlike the OnVideoListener methods.
     */
    void setAudioEnableListener(OnWattAudioEnableListener onWattAudioEnableListener);

    /**
     * Mobile phone audio device switching interface (web only)
     */
    void setAudioDevice(String audioName);

    /**
     * Gets the speakerphone device currently used by the web side
     */
    String getSelectedAudioDevice();

    /**
     * This is separate from getSelectedAudioDevice, which is documented as the web-side selection.
     */
    String getCurrentAudioDevice();

    /** takePictureCloud*/
    String toCapturePicture(int channel, String session);

    /**
     * The caller passes duration. Nothing shown here gives its unit.
     */
    String toCaptureRecord(int channel, String session, int duration);

    String toCaptureRecordAudioOnly(int channel, String session);

    String toCaptureRecordVideoOnly(int channel, String session);

    String toCaptureRecordMedia(int channel, String session);

    String setConfigMotionDetection(int channel, String session, boolean isOpen);

}
