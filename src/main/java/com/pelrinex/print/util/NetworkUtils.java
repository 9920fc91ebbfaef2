/*
 * Network helpers: an active-connection check, a Google Play services check, and a Wi-Fi multicast
 * lock shared through a static field. The lock is created on the first acquireMulticastLock call
 * and counts references, so each acquire needs a matching releaseMulticastLock before the lock is
 * actually let go.
 */
package com.pelrinex.print.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.pelrinex.print.base.BaseApplication;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class NetworkUtils {

    /**
     * Created once on first acquire and reused by every later acquire and release; it is never
     * reset to null.
     */
    private static WifiManager.MulticastLock multicastLock;

    /**
     * Checks whether an active network connection is available
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // The default network may be missing, giving null, so all three conditions must hold for
        // true.
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected();
    }

    public static boolean isGooglePlayServicesAvailable(Context context) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(context);
        LogUtils.log(Log.DEBUG, context.getClass().getSimpleName()
                , "Google Play API Availability Status : " + status);
        // The raw status is logged under the caller's class name; any value other than SUCCESS,
        // such as services missing or out of date, gives false.
        return status == ConnectionResult.SUCCESS;
    }

    /**
     * Acquires MULTICAST LOCK from WIFI
     */
    @SuppressLint("NewApi")
    public static void acquireMulticastLock() {
        if (multicastLock == null) {
            Context context = BaseApplication.getInstance().getApplicationContext();
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            multicastLock = manager.createMulticastLock("multicastLock");
            // With reference counting, two acquires followed by one release leave the lock held
            // until a second release.
            multicastLock.setReferenceCounted(true);
        }
        multicastLock.acquire();
    }

    /**
     * Release MULTICAST LOCK from WIFI
     */
    @SuppressLint("NewApi")
    public static void releaseMulticastLock() {
        // release is called only while the lock is held, because releasing an un-held counted lock
        // throws.
        if (multicastLock != null && multicastLock.isHeld())
            multicastLock.release();
    }
}
