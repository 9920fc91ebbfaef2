// Stand-in for Play services' ConnectionResult (Play services can't run here): the outcome of a
// GoogleApiClient connection or an availability check.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
