/*
 * Turns each device command into one call to callbackToSendCMDControlDev, passing the WattAttr's
 * type, name and QoS level along with the caller's qosFuncCode and testMark, and returns that
 * call's string unchanged. Each command fills either the string value (comma-separated, e.g.
 * "1,0") or the int value, leaving the other null or 0.
 */
package com.norterix.watt.ipcdev;

import com.norterix.watt.ipcdev.enums.VideoQualityLevel;
import com.norterix.watt.ipcdev.enums.WattAttr;
import com.norterix.watt.ipcdev.internal.dao.ZyEventApiDao;

class ZYEventApiUtil implements ZyEventApiDao {
    /**
     * Supplied by the constructor and used by every method; only the talk methods check it for
     * null first and return an "exp:" message in that case.
     */
    SendCMDControlInternal sendCMDControlInternal;

    ZYEventApiUtil(SendCMDControlInternal sendCMDControlInternal) {
        this.sendCMDControlInternal = sendCMDControlInternal;
    }

    @Override
    public String startReceiveStream(int qosFuncCode, String testMark) {
        WattAttr attr = WattAttr.PlayState;
        // Start and pause share the PlayState attribute and differ only in the value, "1" versus
        // "0".
        return sendCMDControlInternal.callbackToSendCMDControlDev(qosFuncCode, testMark, attr.getType(), attr.getName(), "1", 0, attr.getQosLevel());
    }

    @Override
    public String pauseReceiveStream(int qosFuncCode, String testMark) {
        WattAttr attr = WattAttr.PlayState;
        return sendCMDControlInternal.callbackToSendCMDControlDev(qosFuncCode, testMark, attr.getType(), attr.getName(), "0", 0, attr.getQosLevel());
    }

    @Override
    public String setVideoQuality(int qosFuncCode, String testMark, VideoQualityLevel videoQualityLevel) {
        // The level's enum ordinal becomes the first field, so reordering VideoQualityLevel
        // changes what is sent; a null level sends "1,0".
        return setVideoQualityAttrValue(qosFuncCode, testMark, videoQualityLevel == null ? "1,0" : (videoQualityLevel.ordinal() + ",0"));
    }

    @Override
    public String setVideoQualityAttrValue(int qosFuncCode, String testMark, String videoQualityAttrValue) {
        WattAttr attr = WattAttr.VideoQuality;
        return sendCMDControlInternal.callbackToSendCMDControlDev(qosFuncCode, testMark, attr.getType(), attr.getName(), videoQualityAttrValue, 0, attr.getQosLevel());
    }

    @Override
    public String setRecordSnapQuality(int qosFuncCode, String testMark, VideoQualityLevel recordSnapQuality, VideoQualityLevel captureSnapshotQuality) {
        WattAttr attr = WattAttr.RecordSnapQuality;
        // The record and snapshot levels are ordinals joined by a comma, each 0 when null, e.g.
        // ordinals 2 and 1 give "2,1".
        String value = (recordSnapQuality == null ? 0 : recordSnapQuality.ordinal()) + "," + (captureSnapshotQuality == null ? 0 : captureSnapshotQuality.ordinal());
        return sendCMDControlInternal.callbackToSendCMDControlDev(qosFuncCode, testMark, attr.getType(), attr.getName(), value, 0, attr.getQosLevel());
    }

    @Override
    public String setVideoFlip(int qosFuncCode, String testMark, boolean videoFlip) {
        WattAttr attr = WattAttr.VideoFlip;
        // Switch-style commands send a null string and carry the flag in the int value, 1 for on
        // and 0 for off.
        return sendCMDControlInternal.callbackToSendCMDControlDev(qosFuncCode, testMark, attr.getType(), attr.getName(), null, videoFlip ? 1 : 0, attr.getQosLevel());
    }

    @Override
    public String setConfigMotionDetection(int qosFuncCode, String testMark, boolean af_Motion_Detect) {
        WattAttr attr = WattAttr.Motion_Detect;
        return sendCMDControlInternal.callbackToSendCMDControlDev(qosFuncCode, testMark, attr.getType(), attr.getName(), null, af_Motion_Detect ? 1 : 0, attr.getQosLevel());
    }

    @Override
    public String setSwitchIPCAudio(int qosFuncCode, String testMark, boolean listenAudio) {
        WattAttr attr = WattAttr.Audio_Switch;
        return sendCMDControlInternal.callbackToSendCMDControlDev(qosFuncCode, testMark, attr.getType(), attr.getName(), null, listenAudio ? 1 : 0, attr.getQosLevel());
    }

    @Override
    public String startTalk(int qosFuncCode, String testMark) {
        if (this.sendCMDControlInternal == null)
            return "exp:this.sendCMDControlInternal is null";
        WattAttr attr = WattAttr.AudioTalk;
        return this.sendCMDControlInternal.callbackToSendCMDControlDev(qosFuncCode, testMark, attr.getType(), attr.getName(), null, 1, attr.getQosLevel());
    }

    @Override
    public String stopTalk(int qosFuncCode, String testMark) {
        if (this.sendCMDControlInternal == null)
            return "exp:this.sendCMDControlInternal is null";
        WattAttr attr = WattAttr.AudioTalk;
        return this.sendCMDControlInternal.callbackToSendCMDControlDev(qosFuncCode, testMark, attr.getType(), attr.getName(), null, 0, attr.getQosLevel());
    }

    @Override
    public String toCaptureRecordMedia(int qosFuncCode, String testMark) {
        // The helpers pass bit masks that toCaptureRecord maps to strings: 1 << 2 = 4 gives "4,2",
        // 1 << 1 | 1 << 0 = 3 gives "3,2" and 1 << 1 = 2 gives "2,2".
        return toCaptureRecord(qosFuncCode, testMark, 1 << 2);
    }

    @Override
    public String toCaptureRecordVideoOnly(int qosFuncCode, String testMark) {
        return toCaptureRecord(qosFuncCode, testMark, 1 << 1 | 1 << 0);
    }

    @Override
    public String toCaptureRecordAudioOnly(int qosFuncCode, String testMark) {
        return toCaptureRecord(qosFuncCode, testMark, 1 << 1);
    }

    @Override
    public String toCaptureRecord(int qosFuncCode, String testMark, int avBit) {
        WattAttr attr = WattAttr.Record_Pic;
        // Only 2 and 3 are matched; any other avBit, including 4 and 0, falls through to "4,2".
        String value = avBit == 2 ? "2,2" : avBit == 3 ? "3,2" : "4,2";
        return sendCMDControlInternal.callbackToSendCMDControlDev(qosFuncCode, testMark, attr.getType(), attr.getName(), value, 0, attr.getQosLevel());
    }

    @Override
    public String toCapturePicture(int qosFuncCode, String testMark) {
        WattAttr attr = WattAttr.Record_Pic;
        // Pictures share the Record_Pic attribute with recordings and use 1 as the first field.
        return sendCMDControlInternal.callbackToSendCMDControlDev(qosFuncCode, testMark, attr.getType(), attr.getName(), "1,2", 0, attr.getQosLevel());
    }

}
