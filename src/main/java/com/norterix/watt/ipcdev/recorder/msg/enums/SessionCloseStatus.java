/*
 * Reasons a recorder session can end, from a normal close to missing files.
 */
package com.norterix.watt.ipcdev.recorder.msg.enums;

public enum SessionCloseStatus {
    CLOSE,
    BusyPeer,
    PlayEnd,
    FileNoExist,
    FileDeleted,
    FileSizeInvalid,
    SDKUnmounted
}
