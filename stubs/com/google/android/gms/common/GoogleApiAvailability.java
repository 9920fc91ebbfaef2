// Stand-in for Play services' GoogleApiAvailability: the stand-ins in stubs/ provide the location
// and maps services, so they are available whenever a context is given.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return context != null ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }
}
