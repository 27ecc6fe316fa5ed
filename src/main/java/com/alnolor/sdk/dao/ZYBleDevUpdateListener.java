/*
 * Adds three kinds of result to the device update callbacks: the results of uploading a device's
 * binary and profile versions, downloads of new binary data with a crc32 value, size and progress,
 * and downloads of new profile text.
 */
package com.alnolor.sdk.dao;

public interface ZYBleDevUpdateListener extends ZYDevUpdateListener {
    void callUploadDevBinVersion(int retCode, String keyhash, boolean isCurNewest, boolean isLastForceUpdate, String errDesc);
    void callUploadDevProfileVersion(int retCode, String keyhash, boolean isNewest, String errDesc);
    void callDownloadDevNewBinSoftware(int retCode, String keyhash, String fileVersion, long crc32, int fileSize, byte[] newVersionFileData, int binLen, int progress, String errInfo);
    void callDownloadDevNewProfileInfo(int retCode, String keyhash, String newProfileInfo, String err);
}
