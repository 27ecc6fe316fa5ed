/*
 * Reports update progress per keyhash, then a final result code and description.
 */
package com.alnolor.sdk.dao;

public interface ZYUpdateProgressListener {
    void onUpdateProgress(String keyhash, int progress, String errDesc);
    void onUpdateEnd(String keyhash, int retCode, String errDesc);
}
