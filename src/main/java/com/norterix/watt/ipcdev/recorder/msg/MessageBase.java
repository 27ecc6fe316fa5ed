/*
 * Base for recorder messages: subclasses decode bytes in onParse and encode them in createPduData,
 * and all of them share the extend-area length.
 */
package com.norterix.watt.ipcdev.recorder.msg;

/**
 ```
 type(1b)|extendLen(2b)|extend|data
 ```
 */
public abstract class MessageBase {
    // 存放扩展区的长度,有扩展区就>0
    private short extendLen;

    public MessageBase() {}

    public MessageBase(byte[] data) {
        // This runs before subclass field initializers, so a subclass field with an initializer
        // would overwrite what onParse stored.
        onParse(data);
    }

    /**
     * 扩展区的长度
     */
    public void setExtendLen(short extendLen) {
        this.extendLen = extendLen;
    }

    public short getExtendLen() {
        return extendLen;
    }

    abstract MessageBase onParse(byte[] data);

    public abstract byte[] createPduData();


}
