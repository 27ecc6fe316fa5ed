// Stand-in for HMS availability check: available on Huawei-made devices.
package com.huawei.hms.api;

import android.content.Context;
import android.os.Build;

public class HuaweiMobileServicesUtil {
    public static int isHuaweiMobileServicesAvailable(Context context) {
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER) ? 0 : 1;
    }
}
