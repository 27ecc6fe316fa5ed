// Stand-in for AppGallery Connect's config: reads values by path from assets/agconnect-services.json.
package com.huawei.agconnect.config;

import android.content.Context;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

public class AGConnectServicesConfig {
    private JSONObject json;

    public static AGConnectServicesConfig fromContext(Context context) {
        AGConnectServicesConfig c = new AGConnectServicesConfig();
        try (InputStream in = context.getAssets().open("agconnect-services.json"); Scanner s = new Scanner(in, "UTF-8")) {
            c.json = new JSONObject(s.useDelimiter("\\A").next());
        } catch (Exception e) {
            c.json = new JSONObject();
        }
        return c;
    }

    public String getString(String path) {
        JSONObject o = json;
        String[] parts = path.split("/");
        for (int i = 0; i < parts.length - 1 && o != null; i++) o = o.optJSONObject(parts[i]);
        return o == null ? null : o.optString(parts[parts.length - 1], null);
    }
}
