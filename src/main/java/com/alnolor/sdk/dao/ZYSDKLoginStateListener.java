/*
 * Reports a login either as success or as failure with a code and message.
 */
package com.alnolor.sdk.dao;

public interface ZYSDKLoginStateListener {
    void sdkLoginSuccess();
    void sdkLoginFailure(int retCode, String errorMessage);
}
