// Stand-in for Play services Maps' Marker: a marker the stand-in GoogleMap keeps (position, title,
// icon, whether its info window shows, whether it was removed).
package com.google.android.gms.maps.model;

public final class Marker {
    /** The map of the marker: told when its info window shows and when it is removed. */
    public interface Owner {
        void onShowInfoWindow(Marker marker);

        void onRemoved(Marker marker);
    }

    private final Owner owner;
    private final LatLng position;
    private final String title;
    private BitmapDescriptor icon;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options, Owner owner) {
        this.owner = owner;
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
        owner.onShowInfoWindow(this);
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        infoWindowShown = false;
        owner.onRemoved(this);
    }
}
