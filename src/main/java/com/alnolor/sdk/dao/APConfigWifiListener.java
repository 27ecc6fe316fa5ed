/*
 * Two callbacks: on gives a result code and message, and onSuccess gives a keyhash, a device type
 * id and a tenant id.
 */
package com.alnolor.sdk.dao;

public interface APConfigWifiListener {
    void on(int retCode, String message);
    void onSuccess(String keyhash, int devTypeId, int tenantId);
}
