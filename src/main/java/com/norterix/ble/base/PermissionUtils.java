/*
 * Static helpers for a BLE app: Android version checks, Bluetooth and location state, service data
 * lookup in scan results, toasts, a byte-range check, and flags kept in the default
 * SharedPreferences. The location-required flag is state shared between calls:
 * markLocationNotRequired writes it, and isLocationRequired reads it. When nothing has been
 * written, isLocationRequired falls back to whether the OS is Marshmallow or above. The public
 * string and int constants are shared keys, action names and codes for callers.
 */
package com.norterix.ble.base;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import java.util.UUID;

import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class PermissionUtils {
    private static final String APPLICATION_KEY_EXTRA = "APPLICATION_KEYS";
    public static final String APP_KEY_RESULT_KEY = "RESULT_APP_KEY";
    public static final String MODEL_NAME_EXTRA_KEY = "EXTRA_DATA_MODEL_NAME";
    public static final String MODEL_ID_EXTRA_KEY = "EXTRA_MODEL_ID";
    public static final String ELEMENT_ADDRESS_EXTRA_KEY = "EXTRA_ELEMENT_ADDRESS";
    public static final String PROVISIONING_SERVICE_EXTRA_KEY = "EXTRA_DATA_PROVISIONING_SERVICE";
    public static final String EXTRA_DATA_KEY = "EXTRA_DATA";
    //Actions
    public static final String PROVISIONING_COMPLETED_ACTION = "PROVISIONING_COMPLETED";
    public static final String COMPOSITION_DATA_COMPLETED_ACTION = "COMPOSITION_DATA_COMPLETED";
    public static final String APP_KEY_ADD_COMPLETED_ACTION = "APP_KEY_ADD_COMPLETED";
    //Constants
    public static final int CODE_0 = 0;
    public static final int CODE_1 = 1;
    public static final int CODE_2 = 2;
    public static final int CODE_3 = 3;
    public static final int REQUEST_CODE_PRIMARY = 2113;
    public static final int REQUEST_CODE_SECONDARY = 2112;
    private static final String PERMISSION_REQUESTED_PREF_KEY = "permission_requested";
    private static final String LOCATION_NOT_REQUIRED_PREF_KEY = "location_not_required";
    private static final String WRITE_STORAGE_PERMISSION_PREF_KEY = "write_storage_permission_requested";
    private static final String READ_STORAGE_PERMISSION_PREF_KEY = "read_storage_permission_requested";
    public static final String DEVICE_EXTRA_KEY = "EXTRA_DEVICE";
    /**
     * Holds the same text as APP_KEY_RESULT_KEY, so the two constants name one key.
     */
    public static final String APP_KEY_RESULT_EXTRA = "RESULT_APP_KEY";
    /**
     * Matches one or more hex digits in either case; because of the +, the empty string does not
     * match.
     */
    public static final String HEX_STRING_PATTERN = "^[0-9a-fA-F]+$";


    /**
     * Returns true if the Android Version is Oreo or above.
     *
     */
    public static boolean checkIfVersionIsOreoOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }



    /**
     * Returns the service data for the given UUID in the advertisement packet.
     *
     * @param result       scan result
     * @param serviceDataUuid service data Uuid to be looked for
     * @return byte array containing the service data
     */
    public static byte[] getServiceData(final ScanResult result, final UUID serviceDataUuid) {
        // result must not be null; only its scan record is consulted.
        final ScanRecord scanRecord = result.getScanRecord();
        if (scanRecord != null) {
            return scanRecord.getServiceData(new ParcelUuid(serviceDataUuid));
        }
        // Without a scan record there is no advertisement data to search, so null comes back, just
        // as when the UUID has no entry.
        return null;
    }

    public static boolean isBleEnabled() {
        boolean enabled = false;
        // getDefaultAdapter is null on hardware without Bluetooth, which leaves the result false.
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            enabled = adapter.isEnabled();
        }
        return enabled;
    }

    public static boolean isKitkatOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isLocationEnabled(final Context context) {
        if (isMarshmallowOrAbove()) {
            // Starts as OFF, so a missing setting reads as location disabled.
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                //Do nothing
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            // Before Marshmallow, BLE scanning does not depend on the location setting, so it
            // counts as on.
            return true;
        }
    }

    public static boolean isLocationRequired(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored value is read as "required". It is true by default on Marshmallow and above,
        // false below, and false once markLocationNotRequired has run; for example, on API 23 with
        // nothing stored the result is true.
        return preferences.getBoolean(LOCATION_NOT_REQUIRED_PREF_KEY, isMarshmallowOrAbove());
    }

    public static boolean isLollipopOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isMarshmallowOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static void markLocationNotRequired(final Context context) {
        // Writes false under the key that isLocationRequired reads, so later calls return false on
        // any version; apply() saves asynchronously.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putBoolean(LOCATION_NOT_REQUIRED_PREF_KEY, false).apply();
    }

    public static void markLocationPermissionRequested(final Context context) {
        // Persists a true flag; nothing here clears it.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putBoolean(PERMISSION_REQUESTED_PREF_KEY, true).apply();
    }

    public static void markWriteStoragePermissionRequested(final Context context) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putBoolean(WRITE_STORAGE_PERMISSION_PREF_KEY, true).apply();
    }

    public static void showToast(final Context context, final String message) {
        // Toast needs a thread with a Looper, normally the main thread.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns true if the bits above the lowest byte are all zeros or all ones
     * @param address value to check
     */
    public static boolean isValidUint8(final int address) {
        // Example: 0x7F masks to 0 and passes; 0x100 masks to 0x100 and fails; -1 (0xFFFFFFFF)
        // masks to 0xFFFFFF00 and passes, so every value from -256 to 255 is accepted.
        final int mask = 0xFFFFFF00;
        final int maskedBindAddress = address & mask;
        return maskedBindAddress == 0x00 || maskedBindAddress == 0xFFFFFF00;
    }
}
