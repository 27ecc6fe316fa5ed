/*
 * Reports ping validity, optionally with a random ID, and session key update results.
 */
package com.norterix.ble.dao;

public interface BlePingListener {
    void onPing(int userReqId, boolean valid);
    void onPingWithRandomId(int userReqId, boolean valid, int randomId);
    void onSessionKeyUpdate(boolean valid);
}
