/*
 * Base error callback, extended by the other ZY listener interfaces here.
 */
package com.norterix.ble.dao;

public interface ZYBleListener {
    void onErrorBleMsg(int userReqId, String errorMsg);
}
