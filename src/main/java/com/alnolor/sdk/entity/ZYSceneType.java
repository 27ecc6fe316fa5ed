/*
 * Names the scene modes, each tied to a one-byte code: 100 for none, and 0, 1 and 2 for timer,
 * device linkage and device control tasks.
 */
package com.alnolor.sdk.entity;

/**
 * 场景模式
 */
public enum ZYSceneType {
    /**
     * 无
     */
    None((byte) 100),
    /**
     * 定时
     */
    TimerTask((byte) 0),
    /**
     * 设备联动
     */
    DevLinkageTask((byte) 1),
    /**
     * 设备控制
     */
    DevControlTask((byte) 2);

    private byte type;

    private ZYSceneType(byte value) {
        this.type = value;
    }

    public final byte getType() {
        return this.type;
    }

    @Override
    public final String toString() {
        // Returns the byte code as text, so None prints "100", not "None".
        return Byte.toString(this.type);
    }
}
