/*
 * Plays a cloud recording by calling the startPlayRecord overload that takes the av file, its sign
 * and an optional JSON object of transport-stream offsets. The JSON object is built only when at
 * least one video or audio offset or length is positive. Otherwise null is sent. stop calls the
 * inherited leave(), and pause does nothing.
 */
package com.norterix.watt.ipcdev.recorder;

import com.alnolor.sdk.entity.MediaInfoRecorderEntity;
import com.norterix.watt.ipcdev.ReactNativeCMDUtil;
import com.norterix.watt.ipcdev.dao.RunnableToSendCMDControl;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayRecorderCloudXMPPService extends PlayRecorderService {

    @Override
    public String play(String keyhashTo, MediaInfoRecorderEntity avFilePath, RunnableToSendCMDControl runnableToSendCMDControl) {
        ReactNativeCMDUtil manager = ReactNativeCMDUtil.getInstance();
        JSONObject tsInfoExt = null;
        // Duration alone does not create the object: "time" is added only when an offset or length
        // is also positive. For example, video length 1200 with all other values 0 and duration 30
        // gives {"vl":1200,"time":30}.
        if(avFilePath.getTsVideoStartOffset()>0 || avFilePath.getTsVideoLength()>0 || avFilePath.getTsAudioStartOffset()>0 || avFilePath.getTsAudioLength()>0){
            tsInfoExt = new JSONObject();
            try {
                if(avFilePath.getTsVideoStartOffset()>0) tsInfoExt.putOpt("vs",avFilePath.getTsVideoStartOffset());
                if(avFilePath.getTsVideoLength()>0) tsInfoExt.putOpt("vl",avFilePath.getTsVideoLength());
                if(avFilePath.getTsAudioStartOffset()>0) tsInfoExt.putOpt("as",avFilePath.getTsAudioStartOffset());
                if(avFilePath.getTsAudioLength()>0) tsInfoExt.putOpt("al",avFilePath.getTsAudioLength());
                if(avFilePath.getDuration()>0) tsInfoExt.putOpt("time",avFilePath.getDuration());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        manager.startPlayRecord(keyhashTo, avFilePath.getAv(),avFilePath.getSign(),tsInfoExt);
        return "1";
    }

    @Override
    public void stop(String keyhashTo, MediaInfoRecorderEntity avFilePath, RunnableToSendCMDControl runnableToSendCMDControl) {
        leave();
    }

    @Override
    public void pause(String keyhashTo, MediaInfoRecorderEntity avFilePath, RunnableToSendCMDControl runnableToSendCMDControl) {

    }

}
