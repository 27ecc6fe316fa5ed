/*
 * Supplies React Native's default back-press fallback: when JavaScript does not handle a back
 * press, the wrapped activity is finished.
 */
package com.norterix.watt;

import android.app.Activity;

import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

class DefaultHardwareBackBtnHandlerImpl implements DefaultHardwareBackBtnHandler {
    private final Activity activity;

    public DefaultHardwareBackBtnHandlerImpl(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void invokeDefaultOnBackPressed() {
        activity.finish();
    }
}
