/*
 * Plays from the device's local directory by handing the request to the inherited sendEventToPlay
 * with the flag true. pause does nothing, and stop is inherited.
 */
package com.norterix.watt.ipcdev.recorder;

import com.alnolor.sdk.entity.MediaInfoRecorderEntity;
import com.norterix.watt.ipcdev.dao.RunnableToSendCMDControl;

/**
 * Device local directory playback
 */
public class PlayRecorderDevLocalService extends PlayRecorderService {

    @Override
    public String play(String keyhashTo, MediaInfoRecorderEntity avFilePath, RunnableToSendCMDControl runnableToSendCMDControl) {
        return sendEventToPlay(keyhashTo, avFilePath,true,  runnableToSendCMDControl);
    }

    @Override
    public void pause(String keyhashTo, MediaInfoRecorderEntity avFilePath, RunnableToSendCMDControl runnableToSendCMDControl) {

    }


}
