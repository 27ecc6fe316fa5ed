/*
 * getMediaType indexes these constants by ordinal, so reordering or inserting constants changes
 * how stored type codes decode.
 */
package com.alnolor.sdk.entity;

//0 1:音频;2:视频;3音视频
public enum MediaRecordType {
    NONE,
    LOCAL_AUDIO,
    LOCAL_VIDEO,
    LOCAL_AV,
    CLOUD_NONE,
    CLOUD_AUDIO,
    CLOUD_VIDEO,
    CLOUD_AV
}
