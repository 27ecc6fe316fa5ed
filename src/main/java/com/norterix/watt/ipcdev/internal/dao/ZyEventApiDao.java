package com.norterix.watt.ipcdev.internal.dao;

import com.norterix.watt.ipcdev.enums.VideoQualityLevel;

/**
 * Per-channel device commands addressed by channel and session. Each returns a String in the form
 * startReceiveStream documents.
 */
public interface ZyEventApiDao {

    /**
     * Start playing Cloud. Device turn on audio card and play audio and video. Use 'RTC2_Parameter_IMediaStream_StartReceivingStreams'
     * related receiver scheme
     * @param channel  Channel number
     * @param session Device Session Id
     * @return If there is no error, ZyMessageErrId. zy Not NULL means there is an error in the calling parameter.
     */
    String startReceiveStream(int channel, String session);

    /**
     * This uses the same channel, session and return contract as startReceiveStream.
     */
    String pauseReceiveStream(int channel, String session);

    String startTalk(int channel, String session);

    String stopTalk(int channel, String session);

    String setVideoQuality(int channel, String session,VideoQualityLevel videoQualityLevel);

    String setVideoQualityAttrValue(int channel, String session,String mainLevel);

    /**
     * In SDKAPIDao these two parameters are named mainLevel and subLevel, in that order.
     */
    String setRecordSnapQuality(int channel, String session, VideoQualityLevel videoQualityLevel1, VideoQualityLevel videoQualityLevel2);

    String toCaptureRecordAudioOnly(int channel, String session);

    String toCaptureRecordVideoOnly(int channel, String session);

    String toCaptureRecordMedia(int channel, String session);

    String toCapturePicture(int channel, String session);

    String toCaptureRecord(int channel, String session, int duration);

    String setConfigMotionDetection(int channel, String session, boolean isOpen);

    /*
     *  Set up screen inversion
     * */
    String setVideoFlip(int channel, String session, boolean isFlip);

    /*
     * Phone accessibility machine audio switch
     * */
    String setSwitchIPCAudio(int channel, String session, boolean isEnable);

}
