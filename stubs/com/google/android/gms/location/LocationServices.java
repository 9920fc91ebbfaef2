// Stand-in for Play services' LocationServices (Play services can't run here): the fused location
// API answers from Android's LocationManager (GPS, else network provider), and the settings API
// checks that provider is on, offering Android's location settings screen when it is off.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final SettingsApi SettingsApi = new SettingsApi();

    private LocationServices() {
    }

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The provider a request is served from: GPS when on, else the network provider, else none. */
    private static String provider(LocationManager manager) {
        if (manager == null) return null;
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) return LocationManager.GPS_PROVIDER;
        if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) return LocationManager.NETWORK_PROVIDER;
        return null;
    }

    public static final class FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> active = new HashMap<>();

        /** The newest last known fix of the GPS and network providers, or null. */
        public Location getLastLocation(GoogleApiClient client) {
            checkConnected(client);
            LocationManager manager = manager(client);
            if (manager == null) return null;
            Location best = null;
            for (String name : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location fix = manager.getLastKnownLocation(name);
                if (fix != null && (best == null || fix.getTime() > best.getTime())) best = fix;
            }
            return best;
        }

        /**
         * Returns nothing here, while Play services returns a PendingResult of Status for this
         * call.
         */
        public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            checkConnected(client);
            LocationManager manager = manager(client);
            String provider = provider(manager);
            // With neither GPS nor the network provider on, nothing is registered and the listener
            // never hears back; Play services keeps the request.
            if (provider == null) return;
            removeLocationUpdates(client, listener);
            android.location.LocationListener forward = new android.location.LocationListener() {
                private int left = request.numUpdates;

                @Override
                public void onLocationChanged(Location location) {
                    if (--left <= 0) {
                        synchronized (FusedLocationProviderApi.this) {
                            active.remove(listener);
                        }
                        manager.removeUpdates(this);
                    }
                    listener.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String name, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String name) {
                }

                @Override
                public void onProviderDisabled(String name) {
                }
            };
            active.put(listener, forward);
            // The request's priority is never read: the provider depends only on which one is on,
            // and the distance filter is fixed at zero.
            manager.requestLocationUpdates(provider, request.interval, 0f, forward, Looper.getMainLooper());
        }

        public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forward = active.remove(listener);
            LocationManager manager = manager(client);
            if (forward != null && manager != null) manager.removeUpdates(forward);
        }

        private static void checkConnected(GoogleApiClient client) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
        }
    }

    public static final class SettingsApi {
        /**
         * The request argument is ignored: any enabled provider gives SUCCESS, whatever the
         * request asks.
         */
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
            LocationManager manager = manager(client);
            Status status;
            if (manager == null) {
                status = new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE, null);
            } else if (provider(manager) != null) {
                status = new Status(LocationSettingsStatusCodes.SUCCESS, null);
            } else {
                Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                status = new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
                        PendingIntent.getActivity(client.getContext(), 0, settings, PendingIntent.FLAG_IMMUTABLE));
            }
            return new PendingResult<>(new LocationSettingsResult(status));
        }
    }
}
