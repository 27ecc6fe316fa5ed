/*
 * Parses an SDP message whose body is an extend area of getExtendLen bytes followed by the SDP
 * text, and createPduData encodes only the text back. The extend area takes three shapes. Two
 * bytes hold only duration. Eight bytes hold a media description laid out as in
 * MsgOfReceivedMediaInfo. Other sizes hold duration, then a length byte, then that many bytes of
 * coturn address.
 */
package com.norterix.watt.ipcdev.recorder.msg;

import com.norterix.watt.ipcdev.recorder.ByteAndIntUtil;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
```
type(1b)|extendLen(2b)|extend|data
```
```
media_type|video_format|store_cloud|store_period|play_time
```
 */
public class MsgOfSDP extends MessageBase{

    private String info;
    // 内部使用，不属于pdu中的一个字段
    private boolean isInitSDP;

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
    //事件区域循环录像,duration
    private int duration;
    /**
     * Set only when the extend area carries a length-prefixed address that fits; otherwise it
     * stays null.
     */
    private String coturnAddr;

    private final int lenFixed = 8;
    private int sid;

    public MsgOfSDP() { }

    /**
     * Parsing is not routed through super(data), which would run while extendLen is still 0 and
     * take the whole body as SDP text; setting the length first lets onParse split the body
     * correctly.
     */
    public MsgOfSDP(int sid, short extendLen, byte[] data, boolean isInitSDP) {
        this.sid = sid;
        this.isInitSDP = isInitSDP;
        this.setExtendLen(extendLen);
        onParse(data);
    }


    @Override
    public byte[] createPduData() {
        // The extend area is not written back: the output is the UTF-8 text alone, or an empty
        // array for null or empty info.
        if(null == info || info.length()==0) return new byte[0];
        try {
            return info.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return new byte[0];
    }

    @Override
    MessageBase onParse(byte[] data) {
        // Data no longer than the extend area is ignored entirely, leaving info and every field
        // unchanged.
        if(data != null && data.length > getExtendLen()) {
            try {
                short keep = this.getExtendLen();
                // A negative extend length makes this call throw, and the catch below prints the
                // error, leaving info unset.
                byte[] extend = Arrays.copyOfRange(data, 0, keep);
                byte[] sdp = Arrays.copyOfRange(data, keep, data.length);
                // The text is decoded with the platform default charset. It is set before the
                // extend bytes are read, so it survives any exception caught below.
                this.info = new String(sdp);

                ByteBuffer buffer = ByteBuffer.wrap(extend);
                int maxLen = keep;
                // With exactly two bytes, only the duration short is read; there is no length byte
                // or address.
                if(maxLen == 2) { //duration
                    duration = buffer.getShort();
                } else {
                    //step1
                    if(buffer.capacity() >= 2) {
                        duration = buffer.getShort();
                    }

                    //step2
                    byte lenCoturn = buffer.get();
                    // With an extend length of 0, the length-byte read finds no bytes and throws
                    // BufferUnderflowException, which is caught below; with a length of 1, no
                    // short fits, so the single byte becomes the length. Example: an extend length
                    // of 10 puts the length byte at index 2, so the position is 3. A length of 7
                    // fits because 3 + 7 = 10 and the address is read, while 8 gives 11 and is
                    // rejected.
                    if(keep != 8 && lenCoturn > 0 && maxLen >= (buffer.position()+lenCoturn)) {
                        byte[] coturnB = new byte[lenCoturn];
                        buffer.get(coturnB);
                        this.coturnAddr = new String(coturnB);
                    } else {
                        // In an 8-byte area, or with a zero, negative or oversized length, the length
                        // byte is not consumed; the position steps back over it.
                        buffer.position(buffer.position() - 1);

                        System.out.println("invalid extend....lenCoturn:" + lenCoturn + ",extendLen=" + keep);
                    }
                    //step3
                    if(keep == 8){ //playPeriod
                        buffer.rewind();
                        // This block runs only when extendLen is 8 and reads the extend area from
                        // its start. Its layout matches MsgOfReceivedMediaInfo, and duration then
                        // takes playTime.
                        int len = data.length;
                        // len is the whole body length, which here exceeds 8, so every guard
                        // passes and all eight extend bytes are read.
                        byte mediaTypeB = len<2?0:buffer.get(); //0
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

                        // For an 8-byte area, this overwrites the short read in step 1.
                        this.duration = this.playTime;
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        return this;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public boolean isInitSDP() {
        return isInitSDP;
    }

    public void setInitSDP(boolean initSDP) {
        isInitSDP = initSDP;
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

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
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

    public String getCoturnAddr() {
        return coturnAddr;
    }

    public void setCoturnAddr(String coturnAddr) {
        this.coturnAddr = coturnAddr;
    }

    public int getSid() {
        return sid;
    }

    @Override
    public String toString() {
        return "MsgOfSDP{" +
                "sdp.len='" + (info==null?0:info.length()) + '\'' +
                ", isInitSDP=" + isInitSDP +
                ", lenFixed=" + lenFixed +
                ", mediaType=" + mediaType +
                ", videoFormat=" + videoFormat +
                ", isStoreMongoDB=" + isStoreMongoDB +
                ", storeDay=" + storeDay +
                ", playTime=" + playTime +
                ", frameRate=" + frameRate +
                ", duration=" + duration +
                ",coturnAddr=" + coturnAddr +
                ", sid=" + sid +
                '}';
    }
}
