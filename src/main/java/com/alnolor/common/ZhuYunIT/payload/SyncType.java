/*
 * Sync kinds, whose code occupies the high nibble of the sync flags byte.
 */
package com.alnolor.common.ZhuYunIT.payload;

public enum SyncType {
    UNUSED((byte)0),
    SYNC((byte)1);

    byte code;

    SyncType(byte code){
        this.code = code;
    }

    private byte getCode() {
        return this.code;
    }
}
