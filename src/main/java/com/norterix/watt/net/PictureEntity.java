package com.norterix.watt.net;

/**
 * A picture of the private file store: its name, its bytes when listed with content, and its metadata.
 */
public class PictureEntity {
    public long writeTime, expireTime;
    public String ower, thumbnaiUrl, url;
    private String name;
    private byte[] data;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
