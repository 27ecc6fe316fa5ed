/*
 * Combines the permission-result callback with React Native's permission-request contract for
 * conference activities.
 */
package com.norterix.watt;

import androidx.core.app.ActivityCompat;

import com.facebook.react.modules.core.PermissionAwareActivity;

public interface ZYITWattActivityInterface
        extends ActivityCompat.OnRequestPermissionsResultCallback,
        PermissionAwareActivity {
}
