/*
 * Names frame types by one-byte codes, firmware types from 0x00 to 0x04 and app types from 0x10 to
 * 0x13, the values a frame's type byte may match.
 */
package com.alnolor.sdk.fota.tcpdecoder.frame;

public enum FrameType {

    FIRMWARE_RESET_VERION((byte) 0x00),
    FIRMWARE_TIMER_VERSION((byte) 0x01),
    FIRMWARE_DOWNLOAD((byte) 0x02),
    FIRMWARE_PERCENT_UPLOAD((byte) 0x03),
    FIRMWARE_PROFILE_VERSION((byte) 0x04),
    APP_VERSION((byte) 0x10),
    APP_DOWNLOAD((byte) 0x11),
    APP_KEYHASH_VERSION((byte) 0x12),
    APP_KEYHASH_PERCENT_DOWNLOAD((byte) 0x13),
    ;
    private byte code;

    FrameType(byte code) {
        this.code = code;
    }

    private byte getCode() {
        return code;
    }

}
