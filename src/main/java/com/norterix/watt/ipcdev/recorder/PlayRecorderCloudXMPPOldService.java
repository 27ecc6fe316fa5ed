/*
 * Plays a recording through ReactNativeCMDUtil's startPlayRecord with four integers after the
 * keyhash and file name. The frame count, size and codec format come from the entity itself if it
 * is a MediaInfoRecorderWithExtend. Otherwise they come from a registered
 * OnGetRecorderMediaInfoListener, or are all zero when none is registered. stop calls the
 * inherited leave(), and pause does nothing.
 */
package com.norterix.watt.ipcdev.recorder;

import com.alnolor.sdk.entity.MediaInfoRecorderEntity;
import com.norterix.watt.ipcdev.ReactNativeCMDUtil;
import com.norterix.watt.ipcdev.dao.RunnableToSendCMDControl;

import org.json.JSONObject;

//call rtc native method [startPlayRecord(String keyhash, String fileName, int media, int frames, int size, int format)] to Play Recorder
public class PlayRecorderCloudXMPPOldService extends PlayRecorderService {

    /**
     * Always returns "1", whatever the native call does.
     */
    public String startPlayRecord(String keyhashOrUserId, String fileName, int media, int frames, int size, int codecFormat){
        ReactNativeCMDUtil.getInstance().startPlayRecord(keyhashOrUserId, fileName, media, frames, size, codecFormat);
        return "1";
    }

    /**
     * A null listener keeps any listener set earlier rather than clearing it. The runnable is
     * passed as null because this path does not use it.
     */
    public String startPlayRecord(String userId, MediaInfoRecorderEntity avFile, OnGetRecorderMediaInfoListener avFilePath){
        if(avFilePath!=null) {
            this.onGetRecorderMediaInfoListener = avFilePath;
        }
        return play(userId, avFile, null);
    }

    @Override
    public String play(String keyhashTo, MediaInfoRecorderEntity avFilePath, RunnableToSendCMDControl runnableToSendCMDControl) {
        ReactNativeCMDUtil manager = ReactNativeCMDUtil.getInstance();
        // Takes the media type value modulo 4, so 5 gives 1 and 8 gives 0. Java keeps the sign, so
        // a negative value gives a zero or negative result, for example -1 gives -1.
        int ts_stream_type = avFilePath.getMediaTypeValue() % 4;
        if(avFilePath instanceof MediaInfoRecorderWithExtend){
            MediaInfoRecorderWithExtend avFile = ((MediaInfoRecorderWithExtend) avFilePath);
            startPlayRecord(keyhashTo, avFile.getAv(),ts_stream_type, avFile.getFrames(), avFile.getSize(), avFile.getFormat());
        }else {
            // With no extended entity and no listener, frames, size and format are all sent as 0.
            if(onGetRecorderMediaInfoListener==null){
                startPlayRecord(keyhashTo, avFilePath.getAv(),ts_stream_type, 0, 0, 0);
            }else {
                startPlayRecord(keyhashTo, avFilePath.getAv(),ts_stream_type, onGetRecorderMediaInfoListener.getRecorderFrames(), onGetRecorderMediaInfoListener.getRecorderSize(), onGetRecorderMediaInfoListener.getRecorderCodecFormat());
            }
        }
        return "1";
    }

    @Override
    public void stop(String keyhashTo, MediaInfoRecorderEntity avFilePath, RunnableToSendCMDControl runnableToSendCMDControl) {
        leave();
    }

    @Override
    public void pause(String keyhashTo, MediaInfoRecorderEntity avFilePath, RunnableToSendCMDControl runnableToSendCMDControl) {

    }

    public static class MediaInfoRecorderWithExtend extends MediaInfoRecorderEntity {

        private String url;
        private String thumbnailUrl;
        private int size;
        private int frames;
        private int format;

        /**
         * Parses the string with the inherited parseStrMediaInfo. Missing keys fall back to the
         * defaults of optString and optInt: "" for url and 0 for the integers. thumbnail_url falls
         * back to url. The url also becomes the entity name.
         */
        MediaInfoRecorderWithExtend(String strMediaInfo){
            JSONObject mediaInfoJson = parseStrMediaInfo(strMediaInfo);
            url = mediaInfoJson.optString("url");
            thumbnailUrl = mediaInfoJson.optString("thumbnail_url", url);
            size = mediaInfoJson.optInt("size");
            frames = mediaInfoJson.optInt("frames");
            format = mediaInfoJson.optInt("format");
            setName(url);
        }

        @Override
        public String getAv() {
            return url;
        }

        public String getUrl() {
            return url;
        }

        public String getThumbnailUrl() {
            return thumbnailUrl;
        }

        public int getFrames() {
            return frames;
        }

        public int getSize() {
            return size;
        }

        public int getFormat() {
            return format;
        }

    }

    /**
     * Set only through the startPlayRecord overload that takes a listener, and then read by play.
     */
    OnGetRecorderMediaInfoListener onGetRecorderMediaInfoListener;

    public interface OnGetRecorderMediaInfoListener{
        int getRecorderFrames();
        int getRecorderSize();
        int getRecorderCodecFormat();
    }

}
