/*
 * Contract for one recording playback path toward a target keyhash. It covers play (which returns
 * a string), pause and stop on a media entity, and SDP and ICE signalling sent through a
 * RunnableToSendCMDControl. It also holds an integer session id through its getter and setter.
 */
package com.norterix.watt.ipcdev.recorder;

import com.alnolor.sdk.entity.MediaInfoRecorderEntity;
import com.norterix.watt.ipcdev.dao.RunnableToSendCMDControl;

public interface PlayRecordeApiDao {

    void setMySelfClientKeyhash(String userId);

    String play(String keyhashTo, MediaInfoRecorderEntity avFilePath, RunnableToSendCMDControl runnableToSendCMDControl);

    void pause(String keyhashTo, MediaInfoRecorderEntity avFilePath, RunnableToSendCMDControl runnableToSendCMDControl);

    void stop(String keyhashTo, MediaInfoRecorderEntity avFilePath, RunnableToSendCMDControl runnableToSendCMDControl);

    void sendSDP(String keyhashTo, boolean isInitSDP, String sdp, RunnableToSendCMDControl runnableToSendCMDControl);

    void sendICE(String keyhashTo, String ice, RunnableToSendCMDControl runnableToSendCMDControl);

    void setSessionId(int sessionId);

    int getSessionId();
}
