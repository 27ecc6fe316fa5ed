/*
 * Callback that hands over the current token and tenant id on request.
 */
package com.norterix.watt.ipcdev.call.dao;

public interface ZYSDKTokenParamsListener {
    /**
     * 提供真实的令牌
     */
    String getToken();

    /**
     * 提供真实的tenantId
     */
    int getTenantId();
}
