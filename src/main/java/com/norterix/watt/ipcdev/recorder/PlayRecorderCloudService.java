/*
 * Cloud playback that hands play to the inherited sendEventToPlay with the flag false, where
 * device-local playback passes true. pause does nothing, and stop is inherited.
 */
package com.norterix.watt.ipcdev.recorder;

import com.alnolor.sdk.entity.MediaInfoRecorderEntity;
import com.norterix.watt.ipcdev.dao.RunnableToSendCMDControl;

public class PlayRecorderCloudService extends PlayRecorderService {

    @Override
    public String play(String keyhashTo, MediaInfoRecorderEntity avFilePath, RunnableToSendCMDControl runnableToSendCMDControl) {
        return sendEventToPlay(keyhashTo, avFilePath, false, runnableToSendCMDControl);
    }

    @Override
    public void pause(String keyhashTo, MediaInfoRecorderEntity avFilePath, RunnableToSendCMDControl runnableToSendCMDControl) {
    }

}
