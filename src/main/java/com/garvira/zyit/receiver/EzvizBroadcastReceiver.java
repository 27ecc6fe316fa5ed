/*
 * Declares a broadcast receiver that ignores every broadcast it gets, plus a public static
 * listener slot, null at start, whose interface has a single login callback.
 */
package com.garvira.zyit.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 萤石云
 */
public class EzvizBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "EzvizBroadcastReceiver";

    public static EZCallBackListener ezCallbakckListener = null;

    public interface EZCallBackListener {
        void ezLoginOK();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
