// Stand-in for Play services Maps' BitmapDescriptor: the image of a marker (a drawable resource).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
