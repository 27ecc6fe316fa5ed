/*
 * Extends the base media parsing with recorder data: a relative path av, whose first segment gives
 * a numeric media type and whose last gives the file name, plus video and audio offsets and
 * lengths, a duration and a device address. parseStrMediaInfo lets the base class read sign, cover
 * and imgs, keeps the parsed JSONObject, then copies the extra keys in through the setters.
 * getJsonMediaInfo returns that kept object, or builds one from the fields when none is kept and
 * av is set. Because the kept object is never refreshed, setter calls made after a parse or build
 * do not show up in it.
 */
package com.alnolor.sdk.entity;

import com.alnolor.sdk.utils.ValueParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 媒体类型
 *
 * @带指定属性的云对讲视频json格式
 * {
 * "av": "a/ss/cc/a.mp4",
 * "sign":"",
 * "vs":1000ms,
 * "vl":20000ms,
 * "as":2000ms,
 * "al":10000ms,
 * "time":120, //time+duration
 * "addr":"", //addr+watt+wattAddr
 * }
 */
public class MediaInfoRecorderEntity extends MediaInfoEntity {
    /**
     * Read as an ordinal of MediaRecordType and set only through setAv.
     */
    private int mediaType = 0;//0 1:音频;2:视频;3音视频
    private String av;//当前log的相对路径链接
    private String name;//当前媒体文件的名字，包含后缀
    private long tsVideoStartOffset;//视频起始时间
    private long tsVideoLength;//视频时长
    private long tsAudioStartOffset;//音频起始时间
    private long tsAudioLength;//音频时长
    private int duration;//视频时长
    private String wattAddr;//watt设备网络地址
    /**
     * Holds either the parsed input or the object built by getJsonMediaInfo; no setter clears it.
     */
    private JSONObject jsonMediaInfo;

    public MediaInfoRecorderEntity() {
    }

    public MediaInfoRecorderEntity(String strLogTsInfo) {
        parseStrMediaInfo(strLogTsInfo);
    }

    private void setMediaType(int mediaTypeValue) {
        this.mediaType = mediaTypeValue;
    }

    public String getAv() {
        return av;
    }

    public int getDuration() {
        return duration;
    }

    public JSONObject getJsonMediaInfo() {
        // Builds at most once, and returns null while av is null and nothing was parsed.
        if (jsonMediaInfo == null && av != null) {
            try {
                jsonMediaInfo = new JSONObject();
                jsonMediaInfo.putOpt("av", av);
                jsonMediaInfo.putOpt("sign", getSign());
                if (wattAddr != null)
                    jsonMediaInfo.putOpt("addr", wattAddr);
                // Values of zero or below are left out, so a zero offset or length disappears from
                // the built JSON.
                if (tsVideoStartOffset > 0)
                    jsonMediaInfo.putOpt("vs", getTsVideoStartOffset());
                if (tsVideoLength > 0)
                    jsonMediaInfo.putOpt("vl", getTsVideoLength());
                if (tsAudioStartOffset > 0)
                    jsonMediaInfo.putOpt("as", getTsAudioStartOffset());
                if (tsAudioLength > 0)
                    jsonMediaInfo.putOpt("al", getTsAudioLength());
                if (duration > 0)
                    jsonMediaInfo.putOpt("time", getDuration());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonMediaInfo;
    }

    public MediaRecordType getMediaType() {
        // Ordinals past the enum's end map to NONE; for example 9 gives NONE and 2 gives
        // LOCAL_VIDEO.
        if (mediaType >= MediaRecordType.values().length)
            return MediaRecordType.NONE;
        return MediaRecordType.values()[mediaType];
    }

    public int getMediaTypeValue() {
        return mediaType;
    }

    public String getName() {
        return name;
    }

    public long getTsAudioLength() {
        return tsAudioLength;
    }

    public long getTsAudioStartOffset() {
        return tsAudioStartOffset;
    }

    public long getTsVideoLength() {
        return tsVideoLength;
    }

    public long getTsVideoStartOffset() {
        return tsVideoStartOffset;
    }

    public String getWattAddr() {
        return wattAddr;
    }

    /**
     * True only for values 1 to 3, the LOCAL_ constants.
     */
    public boolean isDevLocalVideo() {
        return mediaType > 0 && mediaType < 4;
    }

    /*************************************************/
    /*****解析log信息json格式说明******
     "av": "2/cc/20200817_1597651086.mp4",//当前log的相对路径链接
     "cover": "",
     "imgs": [
     ""
     ],
     "vs": "ts",//视频起始时间
     "vl": "len",//视频时长
     "as": "ts",//音频起始时间
     "al": "len"//音频时长
     */

    /*************************************************/
    @Override
    public JSONObject parseStrMediaInfo(String strLogMediaInfo) {
        JSONObject mediaInfo = super.parseStrMediaInfo(strLogMediaInfo);
        // Stored even when null, which drops any earlier cached JSON so getJsonMediaInfo can
        // rebuild it from the fields.
        this.jsonMediaInfo = mediaInfo;
        if (mediaInfo != null) {
            try {
                if (mediaInfo.has("av"))
                    setAv(mediaInfo.optString("av"));//当前log的相对路径链接
                if (mediaInfo.has("vs"))
                    setTsVideoStartOffset(mediaInfo.optLong("vs"));//视频起始时间
                if (mediaInfo.has("vl"))
                    setTsVideoLength(mediaInfo.optLong("vl"));//视频时长
                if (mediaInfo.has("as"))
                    setTsAudioStartOffset(mediaInfo.optLong("as"));//音频起始时间
                if (mediaInfo.has("al"))
                    setTsAudioLength(mediaInfo.optLong("al"));//音频时长
                // When both "time" and "duration" are present, "duration" wins because it is
                // applied second.
                if (mediaInfo.has("time"))
                    setDuration(mediaInfo.optInt("time"));//时长
                if (mediaInfo.has("duration"))
                    setDuration(mediaInfo.optInt("duration"));//时长
                // For the address the last key found wins, in the order addr, then watt, then
                // wattAddr.
                if (mediaInfo.has("addr"))
                    setWattAddr(mediaInfo.optString("addr"));//watt设备网络地址
                if (mediaInfo.has("watt"))
                    setWattAddr(mediaInfo.optString("watt"));//watt设备网络地址
                if (mediaInfo.has("wattAddr"))
                    setWattAddr(mediaInfo.optString("wattAddr"));//watt设备网络地址
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mediaInfo;
    }

    public void setAv(String av) {
        this.av = av;
        // A path without '/' still sets av but keeps the earlier media type and name.
        if (av != null && av.contains("/")) {
            // For example "2/cc/20200817_1597651086.mp4" splits into three parts, so the type
            // comes from "2" and the name is "20200817_1597651086.mp4".
            String[] arr = av.split("/");
            if (arr.length > 1) {
                // The first segment goes to ValueParser.toInt with 0 as its default argument.
                setMediaType(ValueParser.toInt(arr[0], 0));
                setName(arr[arr.length - 1]);//设置名称
            }
        }
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTsAudioLength(long tsAudioLength) {
        this.tsAudioLength = tsAudioLength;
    }

    public void setTsAudioStartOffset(long tsAudioStartOffset) {
        this.tsAudioStartOffset = tsAudioStartOffset;
    }

    public void setTsVideoLength(long tsVideoLength) {
        this.tsVideoLength = tsVideoLength;
    }

    public void setTsVideoStartOffset(long tsVideoStartOffset) {
        this.tsVideoStartOffset = tsVideoStartOffset;
    }

    public void setWattAddr(String wattAddr) {
        this.wattAddr = wattAddr;
    }

    @Override
    public String toString() {
        // Prints av, the raw type value and its enum name, name, cover and address, but not the
        // offsets or the duration.
        return "MediaInfoRecord{" +
                getAv() +
                ",type=" + getMediaTypeValue() +
                ":" + getMediaType() +
                ", name=" + getName() +
                ", cover=" + getCoverUrl() +
                ",watt:" + wattAddr +
                '}';
    }
}
