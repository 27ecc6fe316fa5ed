package com.norterix.watt.net;

/**
 * A media file of the private file store, from either list form the store answers with.
 */
public class MediaInfoEntity {
    public long writeTime, expireTime;
    public String thumbnaiUrl, ower, date;
    public String name, type;
    public int duration, size, frames, format;

    public MediaInfoEntity(String name, int duration, String type, String date, int size) {
        this.name = name;
        this.duration = duration;
        this.type = type;
        this.date = date;
        this.size = size;
    }

    public MediaInfoEntity(String id, int playtime, int type, int size, int frames, int format) {
        this(id, playtime, String.valueOf(type), null, size);
        this.frames = frames;
        this.format = format;
    }
}
