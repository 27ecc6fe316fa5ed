/*
 * Carries ICE data as a string: createPduData encodes info as UTF-8, returning an empty array for
 * null or empty info, and onParse decodes the whole body into info.
 */
package com.norterix.watt.ipcdev.recorder.msg;

import java.io.UnsupportedEncodingException;

public class MsgOfICE extends MessageBase {

    private String info;


    public MsgOfICE() { }

    public MsgOfICE(byte[] data) {
        super(data);
    }

    @Override
    public byte[] createPduData() {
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
        if(null != data) {
            // Decoded with the platform default charset; null data leaves info unchanged.
            info = new String(data);
        }
        return this;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }
}
