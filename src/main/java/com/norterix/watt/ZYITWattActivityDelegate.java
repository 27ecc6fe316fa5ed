package com.norterix.watt;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.PermissionListener;

/**
 * Hands the activity callbacks of a Watt activity on to the JS side and keeps the pending
 * permission request.
 */
public class ZYITWattActivityDelegate {
    private static PermissionListener permissionListener;

    /**
     * None of the SDK's native modules waits for an activity result.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /**
     * The JS side decides: it gets the back press and finishes the activity if it leaves it unhandled.
     */
    public static void onBackPressed() {
        ReactInstanceManagerHolder.emitEvent("hardwareBackPress", null);
    }

    public static void onNewIntent(Intent intent) {
        if (intent.getData() != null) {
            WritableMap map = Arguments.createMap();
            map.putString("url", intent.getData().toString());
            ReactInstanceManagerHolder.emitEvent("url", map);
        }
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode, PermissionListener listener) {
        permissionListener = listener;
        activity.requestPermissions(permissions, requestCode);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionListener listener = permissionListener;
        if (listener != null && listener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            permissionListener = null;
        }
    }
}
