// Stand-in for HMS token issuing: the first request returns empty and the token comes by the REGISTRATION broadcast (older EMUI); later requests return it.
package com.huawei.hms.aaid;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class HmsInstanceId {
    private static HmsInstanceId instance;
    private Context context;
    private String token;

    private HmsInstanceId(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized HmsInstanceId getInstance(Context context) {
        if (instance == null) instance = new HmsInstanceId(context);
        instance.context = context.getApplicationContext();
        return instance;
    }

    public synchronized String getToken(String appId, String scope) throws Exception {
        if (appId == null || appId.isEmpty() || !"HCM".equals(scope)) throw new Exception("907135000: arguments invalid");
        if (token != null) return token;
        token = "HW" + UUID.randomUUID().toString().replace("-", "");
        context.sendBroadcast(new Intent("com.huawei.android.push.intent.REGISTRATION").setPackage(context.getPackageName())
                .putExtra("device_token", token.getBytes()));
        return "";
    }
}
