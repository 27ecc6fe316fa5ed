package com.garvira.zyit.utils.finger;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes one SharedPreferences file of the app.
 */
public class SharePreferenceUtil {
    private final SharedPreferences sp;

    public SharePreferenceUtil(Context context, String fileName) {
        sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public boolean readBooleanValue(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    public void writeBooleanValue(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    public String readStringValue(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    public boolean writeStringValue(String key, String value) {
        return sp.edit().putString(key, value).commit();
    }

    public void removeKey(String key) {
        sp.edit().remove(key).apply();
    }
}
