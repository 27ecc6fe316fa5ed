/*
 * Encodes and decodes a fixed 8-byte media description. Byte 0 packs the media type, video format
 * and cloud-store flag as bits, bytes 1 to 3 hold storeDay, bytes 4 to 6 hold playTime and byte 7
 * holds the frame rate. createPduData and onParse use the same bit indexes through ByteAndIntUtil,
 * so a change on one side needs the same change on the other.
 */
package com.norterix.watt.ipcdev.recorder.msg;

import com.norterix.watt.ipcdev.recorder.ByteAndIntUtil;

import java.nio.ByteBuffer;

/**
 获取到视频/音频的信息
 */
public class MsgOfReceivedMediaInfo extends MessageBase {

    // 媒体类型[0视频(默认),1音频]
    byte mediaType;

    //视频格式[0未知(默认) 1H264]
    byte videoFormat;

    // 是否存云存
    boolean isStoreMongoDB;

    // 保存时长，单位是天
    int storeDay;

    // 分段时长，单位是秒
    int playTime;

    // 视频帧率[1/2/3...]
    int frameRate;

    /**
     * Size of the encoded body; createPduData allocates exactly this many bytes.
     */
    private final int lenFixed = 8;
    MsgOfReceivedMediaInfo(){
    }
    MsgOfReceivedMediaInfo(byte[] data) {
        super(data);
    }

    @Override
    public byte[] createPduData() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(lenFixed);
        // mediaType and mediaType shifted right by one go to bit indexes 7 and 6, videoFormat goes
        // likewise to 5 and 4, and the store flag goes to 3, which are the indexes onParse reads
        // back.
        byte b0 = ByteAndIntUtil.bitToByteWithBitIndex(mediaType, 7);
        b0 += ByteAndIntUtil.bitToByteWithBitIndex((byte)(mediaType>>1), 6);
        b0 += ByteAndIntUtil.bitToByteWithBitIndex(videoFormat, 5);
        b0 += ByteAndIntUtil.bitToByteWithBitIndex((byte)(videoFormat>>1), 4);
        b0 += ByteAndIntUtil.bitToByteWithBitIndex((byte)(isStoreMongoDB?1:0), 3);

        byteBuffer.put(b0);

        byteBuffer.put(ByteAndIntUtil.intToBytes(storeDay, 3));
        byteBuffer.put(ByteAndIntUtil.intToBytes(playTime, 3));
        // frameRate is narrowed to one byte and onParse reads it back as signed, so 200 comes back
        // as -56.
        byteBuffer.put((byte)frameRate);

        return byteBuffer.array();
    }

    @Override
    MsgOfReceivedMediaInfo onParse(byte[] data) {
        int len = data.length;
        ByteBuffer buffer = ByteBuffer.wrap(data);
        // Short input is tolerated: fewer than 2 bytes gives 0 here, fewer than 4 leaves the day
        // bytes at zero, and fewer than 8 leaves the play-time bytes and frame rate at zero.
        byte mediaTypeB = len<2?0:buffer.get();
        byte[] dayStoreTimeB = new byte[3];
        byte[] playTimeB = new byte[3];
        if(len>3) {
            buffer.get(dayStoreTimeB); //1-3
        }
        if(len>7) {
            buffer.get(playTimeB); //4-6
        }
        int day = ByteAndIntUtil.bytesToInt(dayStoreTimeB);
        int time = ByteAndIntUtil.bytesToInt(playTimeB);

        byte frameRateB = len<8?0:buffer.get(); //7
        // A first byte of 0x80 or more is negative as a Java byte, so, like 0, it skips this block
        // and the bit fields keep their earlier values.
        if(mediaTypeB>0) {
            byte[] mediaTypeBits = ByteAndIntUtil.byteToBits(mediaTypeB);

            int mediaType = 0;
            int videoFormat = 0;
            byte storeMongoDB = 0;
            mediaType = mediaTypeBits[7] + (mediaTypeBits[6]<<1);
            videoFormat = mediaTypeBits[5] + (mediaTypeBits[4]<<1);
            storeMongoDB = mediaTypeBits[3];

            this.mediaType = (byte)mediaType;
            this.videoFormat = (byte) videoFormat;
            this.isStoreMongoDB = (storeMongoDB==1);
        }

        this.storeDay = day;
        this.playTime = time;
        this.frameRate = (int) frameRateB;

        return this;
    }

    public byte getMediaType() {
        return mediaType;
    }

    public void setMediaType(byte mediaType) {
        this.mediaType = mediaType;
    }

    public byte getVideoFormat() {
        return videoFormat;
    }

    public void setVideoFormat(byte videoFormat) {
        this.videoFormat = videoFormat;
    }

    public boolean isStoreMongoDB() {
        return isStoreMongoDB;
    }

    public void setStoreMongoDB(boolean storeMongoDB) {
        isStoreMongoDB = storeMongoDB;
    }

    public int getStoreDay() {
        return storeDay;
    }

    public void setStoreDay(int storeDay) {
        this.storeDay = storeDay;
    }

    /**
     * 事件区域循环录像[秒]
     */
    public int getDuration() {
        return playTime;
    }

    public int getPlayTime() {
        return playTime;
    }

    public void setPlayTime(int playTime) {
        this.playTime = playTime;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }
}
