package com.alnolor.client.session;

import android.util.Base64;

/**
 * Base64 codec of the client: keyhashes travel as 20 bytes and are shown as 28 characters.
 */
public class IotSession {
    public String encodeToString(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
