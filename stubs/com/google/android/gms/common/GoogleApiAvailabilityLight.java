// Stand-in for Google Play services' availability check: services count as present.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailabilityLight {
    private static final GoogleApiAvailabilityLight instance = new GoogleApiAvailabilityLight();

    public static GoogleApiAvailabilityLight getInstance() { return instance; }

    public int isGooglePlayServicesAvailable(Context context) { return ConnectionResult.SUCCESS; }

    public boolean isUserResolvableError(int errorCode) { return errorCode == ConnectionResult.SERVICE_MISSING; }
}
