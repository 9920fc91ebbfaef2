// Stand-in for Play services Maps' GoogleMap (the Maps SDK before 17 isn't served, and it draws
// through Play services, which can't run here). It records the camera, markers and listeners:
// camera changes take effect at once and the idle listener hears of them on the main thread
// afterwards (after the duration of an animation); the map reports loaded right away. It draws
// nothing. getMarkers, clickMarker and clickInfoWindow let a run act as the user on the map.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        void onCameraMoveStarted(int reason);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final Marker.Owner markerOwner = new Marker.Owner() {
        @Override
        public void onShowInfoWindow(Marker marker) {
            if (infoWindowAdapter != null && infoWindowAdapter.getInfoWindow(marker) == null) {
                infoWindowAdapter.getInfoContents(marker);
            }
        }

        @Override
        public void onRemoved(Marker marker) {
            markers.remove(marker);
        }
    };
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private Runnable pendingIdle;
    private CancelableCallback pendingCallback;
    private boolean myLocationEnabled;
    private OnCameraIdleListener cameraIdleListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.mapWidth(), view.mapHeight());
    }

    public void moveCamera(CameraUpdate update) {
        move(update, 0, null);
    }

    public void animateCamera(CameraUpdate update) {
        move(update, 0, null);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        move(update, durationMs, callback);
    }

    /** The camera moves at once; a move still pending is finished early (its callback cancelled). */
    private void move(CameraUpdate update, int durationMs, CancelableCallback callback) {
        camera = update.applyTo(camera);
        if (pendingIdle != null) {
            handler.removeCallbacks(pendingIdle);
        }
        if (pendingCallback != null) {
            CancelableCallback cancelled = pendingCallback;
            pendingCallback = null;
            cancelled.onCancel();
        }
        pendingCallback = callback;
        pendingIdle = () -> {
            pendingIdle = null;
            CancelableCallback finished = pendingCallback;
            pendingCallback = null;
            if (finished != null) finished.onFinish();
            if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
        };
        handler.postDelayed(pendingIdle, Math.max(0, durationMs));
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markerOwner);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        for (Marker marker : new ArrayList<>(markers)) marker.remove();
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (callback != null) handler.post(callback::onMapLoaded);
    }

    // ---- for runs: the user's actions on the map ----

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** A tap on the marker: the listener decides, else the map centres on it and shows its info window. */
    public void clickMarker(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) return;
        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        marker.showInfoWindow();
    }

    public void clickInfoWindow(Marker marker) {
        if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
    }
}
