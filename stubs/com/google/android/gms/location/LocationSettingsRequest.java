// Stand-in for Play services' LocationSettingsRequest: what a location settings check is for.
package com.google.android.gms.location;

public final class LocationSettingsRequest {
    private LocationSettingsRequest() {
    }

    public static final class Builder {
        /** Any request is met when a location provider is on (see LocationServices.SettingsApi). */
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        /** The resolution is Android's location settings screen, which always shows. */
        public Builder setAlwaysShow(boolean show) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
