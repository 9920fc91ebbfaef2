/*
 * Shows nearby partner printers as markers on a map, lets the user open one printer's details in a
 * sliding panel, and passes the chosen printer to the host activity once any required terms of
 * service are accepted. A location client fetches one fix, which centers the camera. Each time the
 * camera goes idle, the visible region decides whether a new search is sent, and the results
 * become markers mapped to their printers. Tapping a marker selects it and shows its info window,
 * and tapping the info window opens the details panel. The print button then checks stored terms
 * acceptance for the user's email before calling back. The map arrives asynchronously, so camera
 * moves asked for earlier are skipped and the location is applied again when the map is ready.
 */
package com.pelrinex.android.view.printer.network;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrinex.android.base.BaseActivity;
import com.pelrinex.android.base.BaseFragment;
import com.pelrinex.android.view.toolbar.BreezyToolbar;
import com.pelrinex.print.R;
import com.pelrinex.print.api.PrintApiService;
import com.pelrinex.print.models.Printer;
import com.pelrinex.print.models.TermsResponse;
import com.pelrinex.print.models.User;
import com.pelrinex.print.models.UserPrinters;
import com.pelrinex.print.store.RealmStore;
import com.pelrinex.print.task.ThreadDispatcher;
import com.pelrinex.print.task.ValueTask;
import com.pelrinex.print.util.AppUtils;
import com.pelrinex.print.util.LogUtils;
import com.pelrinex.print.util.PreferenceUtils;
import com.pelrinex.print.view.custom.CustomDialog;
import com.pelrinex.print.view.custom.DarkBackgroundProgressBar;
import com.pelrinex.print.view.custom.MaterialProgressBar;
import com.pelrinex.print.view.custom.NetworkPrinterDetailScrollView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class PrinterNetworkFragment extends
    BaseFragment
    implements View.OnClickListener, BreezyToolbar.PrinterNetworkCallbacks, NetworkPrinterDetailScrollView.OverScrollListener
    ,GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener
    , GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveStartedListener
{

    /**
     * Implemented by the host activity; onAttach casts the activity to it and stores it so the
     * chosen printer can be reported.
     */
    public static interface PrinterSelectionListener
    {
        void onPartnerPrinterSelected(Printer printer);
    } // End of interface PrinterSelectionListener

    /**
     * Preference store name under which each user email maps to a set of accepted terms ids, kept
     * as decimal strings.
     */
    private static final String BREEZY_TOS_ID_STORE = "BREEZY_TOS_ID_STORE";

    /**
     * Bundle from onCreate, passed to the map view's onCreate in onCreateView, because the map
     * view only exists after inflation there.
     */
    private Bundle savedState;

    private MapView mapView;


    /**
     * True while the details panel is slid in. Back presses, map taps and overscroll close the
     * panel only while this is set.
     */
    private boolean detailsVisible = false;



    private GoogleMap googleMap;

    private  BreezyToolbar toolbar;

    private CameraPosition savedCameraPosition;

    private NetworkPrinterDetailScrollView detailsContainer;

    private PrinterSelectionListener callbacks;

    private Context hostActivity;

    private Button printButton;

    /**
     * Marker last tapped; it carries the pressed icon, and the print button uses it to look up the
     * printer. Reset to null when markers are cleared.
     */
    private Marker selectedMarker = null;

    /**
     * Maps each marker on the map to the printer it stands for. A new map replaces it on each
     * successful search, and it is null before the first.
     */
    private HashMap<Marker, Printer> markerPrinters;

    private DarkBackgroundProgressBar mapLoadingBar;

    private TextView addressText, openingHoursText, phoneText, infoText;

    private RelativeLayout addressParent, openingHoursParent, phoneParent;


    /**
     * Latest location fix; searches are skipped while it is null.
     */
    private Location userLocation = null;

    /**
     * Set when a search starts; while it is set, camera idle events do not start another search.
     */
    private boolean searchInProgress = false;

    /**
     * Radius in meters of the last search, taken as the distance from the visible region's
     * northeast corner to its center.
     */
    private int searchRadius;

    /**
     * Visible center at the last search. It is null until the first search, which makes the moved
     * distance count as zero.
     */
    private Location lastSearchCenter;

    /**
     * Fraction of the last search radius that the camera center must move, or the radius must
     * change by, before a new search is sent.
     */
    private final double radiusRatio = .5;

    /**
     * Email of the stored user, used as the key for accepted terms. It stays null if no managed
     * user was found.
     */
    private String userEmail;


    private LocationRequest locationRequest;

    private GoogleApiClient googleApiClient;

    public PrinterNetworkFragment()
    {
        /* Empty Default Constructor */
    }

    @Override
    public String getFragmentTitle()
    {
        // Returns an empty title while the fragment is hidden, so a hidden fragment never sets
        // one.
        return isVisible() ? getString(R.string.printer_network_title) : "";
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // The cast fails at attach time, so a host that cannot receive the selection is caught
            // before any printer is tapped.
            this.callbacks = (PrinterSelectionListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException("Parent Activity must implement Callbacks Interface from "
                + this.getClass().getSimpleName());
        }

        // Kept as the context for toasts and dialogs.
        hostActivity = activity;

    } // End of onAttach(Activity) of PrinterNetworkFragment

    @Override
    public boolean onBackPressed()
    {
        // Returns true only when the back press closed the details panel; otherwise the host
        // handles it.
        boolean back = false;
        if(detailsVisible)
        {
            deselectPrinter(selectedMarker);
            back = true;
        }
        return back;
    } // End of onBackPressed() of PrinterNetworkFragment

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;

        // Requires the host to be a BaseActivity. The toolbar belongs to the activity, and its
        // title changes on select and deselect.
        this.toolbar = ((BaseActivity) getActivity()).getToolbar();

        User user = RealmStore.getInstance().findFirst(User.class);

        // Without a managed user the email stays null, so terms acceptance is never stored and the
        // dialog appears on every print that has terms.
        if(user == null || !user.isManaged())
        {
            LogUtils.log(Log.DEBUG, getClass().getSimpleName(), "Cannot Read User from Database");
        }
        else
        {
            userEmail = user.getEmail();
        }

        // The client is connected in onResume and disconnected once the single fix arrives, or on
        // pause.
        googleApiClient = new GoogleApiClient.Builder(getActivity()).addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this).addApi(LocationServices.API).build();

        toolbar.setPrinterNetworkCallbacks(this);

        // Starts the repeating waiting toast; setUserLocation or a connection failure removes it.
        getHandler().post(locationWaitRunnable);

        // One high-accuracy update is enough, and onLocationChanged stops updates after it.
        locationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .setNumUpdates(1);

    } // End of onCreate(Bundle) of PrinterNetworkFragment

    @Override
    public void onResume()
    {
        super.onResume();
        // The map view needs each lifecycle call forwarded by the fragment that hosts it.
        mapView.onResume();

        if (googleApiClient != null)
        {
            // Connecting on every resume restarts the fix request, since onPause disconnects the
            // client.
            googleApiClient.connect();
        }

    } // End of onResume() of PrinterNetworkFragment

    @Override
    public void onPause()
    {
        super.onPause();
        mapView.onPause();
        // Also disconnects the client when it is connected.
        stopLocationUpdates();


    } // End of onPause() of PrinterNetworkFragment

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (this.mapView != null)
        {
            this.mapView.onDestroy();
        }
    } // End of onDestroy() of PrinterNetworkFragment

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        this.mapView.onLowMemory();
    } // End of onLowMemory() of PrinterNetworkFragment


    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        // Only the print button is routed through this listener.
        if(printButton.getId() == id)
        {
            onPrintClicked();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_printer_network, container, false);

        mapLoadingBar = (DarkBackgroundProgressBar) view.findViewById(R.id.mapLoadingBar);

        detailsContainer = (NetworkPrinterDetailScrollView) view.findViewById(R.id.printerDetailsContainer);

        addressText = (TextView) view.findViewById(R.id.printer_network_details_printer_address);

        openingHoursText = (TextView) view.findViewById(R.id.printer_network_details_printer_opening_hours);

        phoneText = (TextView) view.findViewById(R.id.printer_network_details_printer_phone_number);

        infoText = (TextView) view.findViewById(R.id.printer_network_details_info_text);

        addressParent = (RelativeLayout) view.findViewById(R.id.printer_network_details_printer_address_parent);

        openingHoursParent = (RelativeLayout) view.findViewById(R.id.printer_network_details_printer_opening_hours_parent);

        phoneParent = (RelativeLayout) view.findViewById(R.id.printer_network_details_printer_phone_number_parent);

        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) detailsContainer.getLayoutParams();

        // Pushing the bottom margin down by the panel's full height hides the panel below the
        // screen edge; setDetailsVisible animates from and back to this value. Example: a 600 px
        // panel starts at margin -600.
        params.bottomMargin = -params.height;

        detailsContainer.requestLayout();

        printButton = (Button) view.findViewById(R.id.network_printers_print_button);

        // Initializes the maps library before the map view is used.
        MapsInitializer.initialize(getActivity());

        mapView = (MapView) view.findViewById(R.id.mapView);
        // Must run before getMapAsync, which initMap calls next.
        mapView.onCreate(savedState);

        initMap(mapView);

        setListeners();

        return view;
    } // End of onCreateView(LayoutInflater, ViewGroup, Bundle) of PrinterNetworkFragment

    private void setListeners()
    {
        printButton.setOnClickListener(this);
        detailsContainer.setOverScrollListener(this);
    }

    @Override
    public void onOverScroll(int scrollX, int scrollY, boolean clampedX, boolean clampedY)
    {
        // A horizontal scroll of 0 with a vertical overscroll below -30 closes the open panel, so
        // dragging the panel beyond its top edge by more than 30 pixels dismisses it.
        if(scrollX == 0 && scrollY < -30)
        {
            if(detailsVisible && selectedMarker != null)
            {
                deselectPrinter(selectedMarker);
            }
        }
    }

    private void initMap(final MapView mapView)
    {
        // The callback arrives later on the main thread. Until then googleMap is null and
        // moveCameraTo does nothing.
        mapView.getMapAsync(googleMap -> onMapReady(googleMap));
    }

    private void onMapReady(GoogleMap googleMap)
    {
        this.googleMap = googleMap;

        setupMap();

        // A fix that arrived before the map was ready moved no camera, so it is applied here.
        if(userLocation != null)
        {
            moveCameraTo(userLocation);
        }
    }

    /**
     * Registers every map listener and UI setting, with the camera idle listener registered last.
     */
    private void setupMap()
    {
        setupInfoWindow();

        setupInfoWindowClicks();

        setupMarkerClicks();

        setupMapLoaded();

        setupMapClicks();

        setupUiSettings();

        setupIdleListener();

    }

    /**
     * Called for the cached last location and again for the fresh fix, so the camera may move
     * twice.
     */
    public void setUserLocation(Location location)
    {
        this.userLocation = location;
        moveCameraTo(this.userLocation);
        // Stops the waiting toast once any location is known.
        getHandler().removeCallbacks(locationWaitRunnable);
    }

    // Keeps reminding the user until a location arrives.
    private Runnable locationWaitRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            Toast.makeText(hostActivity, R.string.waiting_user_location, Toast.LENGTH_SHORT).show();
            // Reposts itself every 2000 ms until removed, so a toast appears about every two
            // seconds.
            getHandler().postDelayed(this, 2000);
        }
    };

    @Override
    public void onConnected(Bundle bundle)
    {
        // The last known location, if any, moves the camera at once, or once the map is ready. The
        // fresh fix requested next moves it again when it arrives.
        Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

        if(lastLocation != null)
        {
            setUserLocation(lastLocation);
        }

        // Asks for the single fresh fix, with this fragment as the listener.
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int i)
    {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        // Stops the reminder, because no fix will come through this client.
        getHandler().removeCallbacks(locationWaitRunnable);
        Toast.makeText(hostActivity, "Location is not Granted", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onLocationChanged(Location location)
    {
        setUserLocation(location);
        // Also disconnects, so the next resume reconnects and asks for a fix again.
        stopLocationUpdates();
    }

    private void stopLocationUpdates()
    {
        // This guard lets the method run from both onPause and onLocationChanged without touching
        // a client that is already disconnected.
        if(googleApiClient == null || !googleApiClient.isConnected())
        {
            return;
        }
        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        googleApiClient.disconnect();
    }

    @Override
    public void onCameraIdle()
    {
        LogUtils.log(Log.DEBUG, getClass().getSimpleName(), "onCameraIdle");

        // Below zoom 10 the view is animated back to zoom 10 around its current center instead of
        // searching; the idle event that follows runs these checks again.
        if(googleMap.getCameraPosition().zoom < 10)
        {
            zoomToUserLocation();
        }

        else if(detailsVisible)
        {
            // No search while the details panel is open, so the selected marker is not cleared
            // from under it.
            return;
        }
        else if(searchInProgress)
        {
            // Only one search runs at a time.
            return;
        }
        else if(needsReload())
        {
            loadNearbyPrinters();
        }
    }

    // Reload once the view moved or zoomed by more than half of the last search radius.
    private boolean needsReload()
    {
        // Distance the visible center has moved since the last search; it is zero before the first
        // search.
        long translatedDistance = lastSearchCenter == null ? 0 : distanceBetween(getVisibleCenter(), lastSearchCenter);
        int halfSearchRadius = (int) (searchRadius * radiusRatio);
        // Compares the current visible radius with the last search radius. Example: a last radius
        // of 4000 m gives a threshold of 2000 m. A 2500 m pan, or zooming out until the radius is
        // 6500 m, triggers a reload, while a 1500 m pan does not. Before any search, searchRadius
        // is 0, so any positive visible radius reloads.
        int zoomDelta = Math.abs(getSearchRadius() - searchRadius);
        return  translatedDistance > halfSearchRadius
            || zoomDelta > halfSearchRadius;
    }

    @Override
    public void onCameraMoveStarted(int i)
    {
        LogUtils.log(Log.DEBUG, getClass().getSimpleName(), "onCameraMovedStarted + reason = " + i);
    }

    private void setupIdleListener()
    {
        googleMap.setOnCameraIdleListener(this);
    }

    private void setupUiSettings()
    {
        this.googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        this.googleMap.getUiSettings().setZoomControlsEnabled(true);
        this.googleMap.getUiSettings().setZoomGesturesEnabled(true);
        // Shows the user's position dot and the my-location button.
        this.googleMap.setMyLocationEnabled(true);
    } // End of setupUiSettings() of PrinterNetworkFragment

    private void setupMapLoaded()
    {
        // Hides the loading bar once the map has first loaded.
        googleMap.setOnMapLoadedCallback(() -> hideMapLoading());
    }

    private void hideMapLoading()
    {
        mapLoadingBar.setVisibility(View.GONE);
    }

    /**
     * Keeps the current visible center and animates the zoom to level 10.
     */
    private void zoomToUserLocation()
    {
        Location location = getVisibleCenter();
        CameraUpdate update = CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(),
            location.getLongitude()));
        googleMap.moveCamera(update);
        CameraUpdate zoom = CameraUpdateFactory.zoomTo(10);
        googleMap.animateCamera(zoom);
    }

    /**
     * Ignored until the map exists, since onMapReady repeats the move. Otherwise it centers
     * instantly, then animates to zoom 14.
     */
    private void moveCameraTo(Location location)
    {
        if(googleMap == null)
        {
            return;
        }
        CameraUpdate update = CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(),
            location.getLongitude()));
        googleMap.moveCamera(update);
        CameraUpdate zoom = CameraUpdateFactory.zoomTo(14);
        googleMap.animateCamera(zoom);
    }

    /**
     * Every printer marker starts with the normal location icon; handleMarkerClick swaps in the
     * pressed one.
     */
    private Marker addPrinterMarker(LatLng placePosition, String placeName)
    {
        return googleMap.addMarker(new MarkerOptions().position(placePosition)
            .title(placeName).icon(BitmapDescriptorFactory.fromResource(R.drawable.symbol_icon_location)));
    }

    /**
     * The marker position is projected to the screen and back before the camera update, so the
     * camera ends centered on the marker after a 200 ms animation.
     */
    private void focusMarker(Marker marker)
    {

        Projection projection = googleMap.getProjection();

        LatLng position = marker.getPosition();

        Point absPosition = projection.toScreenLocation(position);

        LatLng centerLatLng = projection.fromScreenLocation(absPosition);

        Point centerPosition = googleMap.getProjection().toScreenLocation(centerLatLng);

        Point newPoint = new Point(centerPosition.x, centerPosition.y);

        CameraUpdate update = CameraUpdateFactory.newLatLng(googleMap.getProjection().fromScreenLocation(newPoint));

        googleMap.animateCamera(update, 200, null);
    }

    // Centers the marker in the part of the map left visible above the details panel.
    private void focusMarkerOffset(Marker marker)
    {
        Projection projection = googleMap.getProjection();

        LatLng position = marker.getPosition();

        Point absPosition = projection.toScreenLocation(position);

        LatLng centerLatLng = projection.fromScreenLocation(absPosition);

        Point centerPosition = googleMap.getProjection().toScreenLocation(centerLatLng);

        // Setting the camera target half the panel height below the marker shows the marker that
        // far above the map center. Example: a 600 px panel puts the marker 300 px above center,
        // in the middle of the map area the panel leaves uncovered.
        Point newPoint = new Point(centerPosition.x, centerPosition.y + detailsContainer.getHeight()/2);

        CameraUpdate update = CameraUpdateFactory.newLatLng(googleMap.getProjection().fromScreenLocation(newPoint));

        googleMap.animateCamera(update, 200, null);
    }

    /**
     * Detaches the idle listener for the given number of milliseconds, so camera moves made by the
     * fragment itself do not start a search, then reattaches it.
     */
    private void suppressCameraIdle(int delay)
    {
        googleMap.setOnCameraIdleListener(null);
        getHandler().postDelayed(() -> enableCameraIdle(), delay);

    }

    private void enableCameraIdle()
    {
        googleMap.setOnCameraIdleListener(this);
    }

    private void setupMarkerClicks()
    {
        googleMap.setOnMarkerClickListener(marker -> handleMarkerClick(marker));
    }

    private boolean handleMarkerClick(Marker marker)
    {
        // The 200 ms camera animations below finish within this one-second window, so they trigger
        // no reload.
        suppressCameraIdle(1000);

        marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_pressed));

        // With the panel already open, a tap switches it to the new printer; otherwise only the
        // info window appears.
        if(detailsVisible)
        {
            focusMarkerOffset(marker);
            showPrinterDetails(markerPrinters.get(marker));
        }
        else
        {
            focusMarker(marker);
            marker.showInfoWindow();
        }

        // Tapping the selected marker again keeps it selected with its pressed icon.
        if(selectedMarker != null && selectedMarker.equals(marker))
        {
            return true;
        }

        // The previous marker gets its normal icon back, so only one marker looks pressed.
        if(selectedMarker != null)
        {
            selectedMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.symbol_icon_location));
        }

        selectedMarker = marker;

        // Returning true tells the map the click was handled, so its default centering and info
        // window behavior does not run.
        return true;

    }

    private void showPrinterDetails(Printer printer)
    {
        // The printer's location is read by its location id from the store that the last search
        // filled.
        com.pelrinex.print.models.Location location = RealmStore.getInstance().findFirstWhereIntEquals("locationId",
            printer.getLocationId(), com.pelrinex.print.models.Location.class);

        // The address row is shown when AppUtils.anyNotBlank returns true, and hidden otherwise.
        if(AppUtils.anyNotBlank(location.getAddressLine1(), location.getAddressLine2(), location.getCity(),
            location.getState(), location.getCountry(), location.getZip()))
        {
            addressParent.setVisibility(View.VISIBLE);
            // Format: "line1 line2. city, state, country, zip", leaving out blank parts.
            String[] parts = {location.getAddressLine1(), location.getAddressLine2(), location.getCity(),
                location.getState(), location.getCountry(), location.getZip()};
            // Each separator goes before the part at the same index, and only when something was
            // already appended, so the first non-blank part never gets a leading separator.
            // Example: line1 "L1", city "C" and zip "Z", with the rest blank, give "L1. C, Z";
            // only line2 "L2" and city "C" give "L2. C".
            String[] separators = {"", " ", ". ", ", ", ", ", ", "};
            StringBuffer address = new StringBuffer();
            for(int i = 0; i < parts.length; i++)
            {
                if(!AppUtils.isBlank(parts[i]))
                {
                    address.append(address.length() > 0 ? separators[i] : "").append(parts[i]);
                }
            }

            addressText.setText(address.toString());
        }
        else
        {
            addressParent.setVisibility(View.GONE);
        }

        // The opening hours and phone rows each hide when their text is blank.
        if(AppUtils.isBlank(location.getAvailability()))
        {
            openingHoursParent.setVisibility(View.GONE);
        }
        else
        {
            openingHoursParent.setVisibility(View.VISIBLE);
            openingHoursText.setText(location.getAvailability());
        }

        if(AppUtils.isBlank(location.getPhone()))
        {
            phoneParent.setVisibility(View.GONE);
        }
        else
        {
            phoneParent.setVisibility(View.VISIBLE);
            phoneText.setText(location.getPhone());
        }

        // Clears any info text left by a previous printer.
        infoText.setText("");

        // The toolbar shows the location name while the panel is open.
        toolbar.setTitle(location.getName());
    }

    private void setupInfoWindow()
    {
        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter()
        {
            @Override
            public View getInfoWindow(Marker marker)
            {
                // A fresh view is inflated for each call, and returning it from getInfoWindow
                // replaces the whole default window frame.
                View view = getActivity().getLayoutInflater()
                        .inflate(R.layout.printer_network_info_window, null, false);
                TextView locationTitle = (TextView) view.findViewById(R.id.locationTitle);
                locationTitle.setText(marker.getTitle());
                ImageView partnerIcon = (ImageView) view.findViewById(R.id.partnerIcon);
                // Titles with this prefix show the partner logo in place of the title text.
                if(marker.getTitle().startsWith("Fedex"))
                {
                    partnerIcon.setVisibility(View.VISIBLE);
                    partnerIcon.setImageResource(R.drawable.fedex_office_logo);
                    locationTitle.setVisibility(View.GONE);
                }
                else
                {
                    partnerIcon.setVisibility(View.GONE);
                    locationTitle.setVisibility(View.VISIBLE);
                }
                return view;
            }

            @Override
            public View getInfoContents(Marker marker)
            {
                // The map uses this only when getInfoWindow returns null, which it does not here.
                return null;
            }

        });
    }

    /**
     * Removes the markers from the map only. markerPrinters keeps its entries until a successful
     * search replaces it.
     */
    private void clearMarkers()
    {
        if(markerPrinters == null)
        {
            return;
        }

        for(Marker marker : markerPrinters.keySet())
        {
            marker.remove();
        }
        // A removed marker can no longer stay selected.
        selectedMarker = null;
    }

    private void loadNearbyPrinters()
    {
        // No search is sent until a location fix arrives.
        if(userLocation == null)
        {
            return;
        }

        Location location = getVisibleCenter();
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();

        this.searchRadius = getSearchRadius();
        int radiusInMeters = this.searchRadius;

        savedCameraPosition = googleMap.getCameraPosition();
        lastSearchCenter = getVisibleCenter();
        // Blocks further searches from camera idle; onCancelled clears this flag and hides the
        // loading bar.
        searchInProgress = true;
        mapLoadingBar.setVisibility(View.VISIBLE);
        // Old markers go before the request is sent, so stale printers do not show while loading.
        clearMarkers();

        // The callbacks run on the main thread, so they can touch the map and views directly.
        ValueTask<UserPrinters> printersLocationsTask = new ValueTask<UserPrinters>(ThreadDispatcher.ThreadMode.MAIN_THREAD)
        {
            @Override
            public void onSuccess(UserPrinters value)
            {
                markerPrinters = new HashMap<>();

                // Replaces all stored locations with those in the response before the markers look
                // them up.
                RealmStore.getInstance().replaceAll(com.pelrinex.print.models.Location.class, value.getLocations());

                for(Printer printer : value.getPrinters())
                {
                    // Each printer gets its own marker at its location's coordinates, titled with
                    // the location name, so two printers at one location give two markers at the
                    // same point.
                    com.pelrinex.print.models.Location location = RealmStore.getInstance().findFirstWhereIntEquals
                            ("locationId", printer.getLocationId(),
                                    com.pelrinex.print.models.Location.class);
                    Marker marker = addPrinterMarker(new LatLng(location.getLatitude(),
                            location.getLongitude()), location.getName());
                    markerPrinters.put(marker, printer);
                }
            }

            @Override
            public void onError(Exception ex)
            {
                String errorMessage = ex.getMessage();
                Toast.makeText(hostActivity, errorMessage, Toast.LENGTH_LONG).show();
                // Removes every marker and overlay from the map, not just the ones in
                // markerPrinters.
                googleMap.clear();
            }

            @Override
            public void onCancelled()
            {
                searchInProgress = false;
                mapLoadingBar.setVisibility(View.GONE);
            }
        };

        // Sends the visible center and the radius in meters; the result comes back through the
        // task above.
        PrintApiService.getInstance().loadPartnerPrinters(latitude, longitude, radiusInMeters, printersLocationsTask);
    }

    /**
     * Returns the straight distance in meters from the visible bounds' northeast corner to their
     * center, truncated to an int, which is half the diagonal. Example: bounds about 6 km wide and
     * 8 km tall give roughly 5000.
     */
    private int getSearchRadius()
    {
        VisibleRegion visibleRegion = googleMap.getProjection().getVisibleRegion();
        Location NE = new Location("North East");
        NE.setLatitude(visibleRegion.latLngBounds.northeast.latitude);
        NE.setLongitude(visibleRegion.latLngBounds.northeast.longitude);
        Location center = new Location("Center");
        center.setLatitude(visibleRegion.latLngBounds.getCenter().latitude);
        center.setLongitude(visibleRegion.latLngBounds.getCenter().longitude);
        return (int) NE.distanceTo(center);
    }

    /**
     * Center of the visible latitude and longitude bounds, taken from the projection rather than
     * the camera position.
     */
    private Location getVisibleCenter()
    {
        VisibleRegion visibleRegion = googleMap.getProjection().getVisibleRegion();
        Location center = new Location("Center");
        center.setLatitude(visibleRegion.latLngBounds.getCenter().latitude);
        center.setLongitude(visibleRegion.latLngBounds.getCenter().longitude);
        return center;
    }

    private long distanceBetween(Location A, Location B)
    {
        // Truncates the distance to whole meters.
        return (long) A.distanceTo(B);
    }

    /**
     * Slides the panel out, recenters on the marker without the offset and restores the fragment
     * title. The marker stays selected and keeps its pressed icon.
     */
    private void deselectPrinter(Marker marker)
    {
        setDetailsVisible(false);
        focusMarker(marker);
        toolbar.setTitle(getFragmentTitle());
    }

    /**
     * Slides the panel in, centers the marker above it and fills the panel from the marker's
     * printer.
     */
    private void selectPrinter(Marker marker)
    {
        setDetailsVisible(true);
        focusMarkerOffset(marker);
        toolbar.setTitle(marker.getTitle());
        showPrinterDetails(markerPrinters.get(marker));
    }


    private void setupMapClicks()
    {
        googleMap.setOnMapClickListener(latLng -> onMapClicked(latLng));
    }

    private void onMapClicked(LatLng latLng)
    {
        // A tap on empty map closes the panel while it is open.
        if(detailsVisible && selectedMarker != null)
        {
            deselectPrinter(selectedMarker);
        }
    }

    private void setupInfoWindowClicks()
    {
        googleMap.setOnInfoWindowClickListener(marker -> onInfoWindowClicked(marker));
    }

    private void onInfoWindowClicked(Marker marker)
    {
        // The info window is hidden because the panel now shows the details.
        marker.hideInfoWindow();
        selectPrinter(marker);
    }


    // Slides the details panel in or out by animating its bottom margin.
    private void setDetailsVisible(boolean visible)
    {
        // Set before the animation, so events during its 200 ms already see the new state.
        detailsVisible = visible;

        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) detailsContainer.getLayoutParams();

        // The margin animates from -height to 0 when showing and back when hiding. Example: a 600
        // px panel goes from -600 to 0 over 200 ms.
        int current = params.height;

        int start = visible ? -current : 0;

        int end = visible ? 0 : -current;

        ValueAnimator marginAnimation = ValueAnimator.ofInt(start, end);
        marginAnimation.setDuration(200);
        marginAnimation.addUpdateListener(animation -> applyAnimatedMargin(params, animation));
        marginAnimation.start();
    }

    private void applyAnimatedMargin(RelativeLayout.LayoutParams params, ValueAnimator animation)
    {
        // Each frame writes the margin into the shared layout params and asks for a new layout.
        params.bottomMargin = (int) animation.getAnimatedValue();
        detailsContainer.requestLayout();
    }

    private void onPrintClicked()
    {
        Printer printer = markerPrinters.get(selectedMarker);
        int tosId = printer.getTermsOfServiceId();

        // A terms id of 0 skips the check. In that case, or when this user already accepted these
        // terms, the printer is passed on at once; otherwise the terms dialog opens.
        if(tosId == 0 || !needsTermsAcceptance(tosId))
        {
            callbacks.onPartnerPrinterSelected(markerPrinters.get(selectedMarker));
        }
        else
        {
            showTermsDialog(tosId);
        }

    }

    private boolean needsTermsAcceptance(int tosId)
    {
        // Without an email nothing can be stored, so the terms are always asked for.
        if(AppUtils.isBlank(userEmail))
        {
            return true;
        }
        // Ids are stored as strings in a set under the user's email.
        HashSet<String> storedTosIds = (HashSet<String>) PreferenceUtils.getPreference(BREEZY_TOS_ID_STORE, userEmail, new HashSet<String>());

        if(storedTosIds == null || storedTosIds.size() == 0)
        {
            return true;
        }

        // Example: with {"3","7"} stored, tosId 7 needs no acceptance, while tosId 5 does.
        return !storedTosIds.contains(Integer.toString(tosId));
    }

    private void showTermsDialog(int tosId)
    {
        // A holder shared with the button handlers; onTermsAccepted reads its text to tell whether
        // loading has finished.
        final TermsResponse terms = new TermsResponse();
        View view = getActivity().getLayoutInflater().inflate(R.layout.terms_of_service_dialog_view, null, false);
        final TextView textView = (TextView) view.findViewById(R.id.tosTextView);
        final MaterialProgressBar progressBar = (MaterialProgressBar) view.findViewById(R.id.materialProgressBar);
        progressBar.setVisibility(View.VISIBLE);
        final CustomDialog dialog = new CustomDialog(hostActivity);
        dialog.setContentView(view);
        dialog.setTitle(getString(R.string.terms_of_service));
        dialog.setPositiveButton(getString(R.string.accept), (view1) -> onTermsAccepted(terms, dialog, tosId, view1));
        dialog.setNegativeButton(getString(R.string.decline), (view1) -> onTermsDeclined(dialog, view1));
        dialog.show();
        dialog.setOnDismissListener(() -> onTermsDismissed(dialog));

        ValueTask<TermsResponse> tosTask = new ValueTask<TermsResponse>(ThreadDispatcher.ThreadMode.MAIN_THREAD)
        {
            @Override
            public void onSuccess(TermsResponse value)
            {
                // A late response for a dialog that is already closed is dropped.
                if(!dialog.isShowing())
                {
                    return;
                }
                progressBar.setVisibility(View.GONE);
                textView.setText(value.getTermsOfService());
                terms.setTermsOfService(value.getTermsOfService());
            }

            @Override
            public void onError(Exception ex)
            {
                if(!dialog.isShowing())
                {
                    return;
                }
                // An error closes the dialog and shows the message, leaving the user free to tap
                // print again.
                String message = ex.getMessage();
                dialog.dismiss();
                Toast.makeText(hostActivity, message, Toast.LENGTH_SHORT).show();
                terms.setTermsOfService(null);
            }

            @Override
            public void onCancelled()
            {

            }
        };

        // The terms request goes out one second after the dialog shows, with the progress bar
        // visible meanwhile.
        getHandler().postDelayed(() -> fetchTermsOfService(tosId, tosTask), 1000);
    }



    private void onTermsAccepted(TermsResponse terms, CustomDialog dialog, int tosId, View view)
    {
        // Accepting is ignored until the terms text has been loaded.
        if(AppUtils.isBlank(terms.getTermsOfService()))
        {
            return;
        }

        // The dialog closes after 100 ms, and after 300 ms the acceptance is stored and the
        // printer is passed on.
        getHandler().postDelayed(() -> dismissDialog(dialog), 100);

        getHandler().postDelayed(() -> proceedAfterTerms(tosId), 300);
    }

    private static void dismissDialog(CustomDialog dialog)
    {
        dialog.dismiss();
    }


    private void proceedAfterTerms(int tosId)
    {
        storeTermsAcceptance(tosId);
    }

    private void onTermsDeclined(CustomDialog dialog, View view)
    {
        getHandler().postDelayed(() -> hideDialog(dialog), 100);
    }

    private static void hideDialog(CustomDialog dialog)
    {
        dialog.dismiss();
    }

    private void onTermsDismissed(CustomDialog dialog)
    {
        getHandler().postDelayed(() -> closeDialog(dialog), 100);
    }

    private static void closeDialog(CustomDialog dialog)
    {
        dialog.dismiss();
    }

    /**
     * Sends the terms request; the result arrives through the task passed in.
     */
    private static void fetchTermsOfService(int tosId, ValueTask task)
    {
        PrintApiService.getInstance().loadTermsOfService(tosId, task);

    }

    /**
     * With no email the printer is passed on without storing anything, so the next print asks
     * again.
     */
    private void storeTermsAcceptance(int id)
    {
        if(AppUtils.isBlank(userEmail))
        {
            callbacks.onPartnerPrinterSelected(markerPrinters.get(selectedMarker));
            return;
        }

        // A new set holding the earlier ids plus this id is stored for the email.
        Set<String> acceptedTos = new HashSet<>(PreferenceUtils.getPreference(BREEZY_TOS_ID_STORE, userEmail, new HashSet<String>()));
        acceptedTos.add(Integer.toString(id));
        PreferenceUtils.putPreference(BREEZY_TOS_ID_STORE, userEmail, acceptedTos);
        // The listener receives the printer of whichever marker is selected at this moment.
        callbacks.onPartnerPrinterSelected(markerPrinters.get(selectedMarker));
    }

    @Override
    public boolean usesBackArrow()
    {
        return true;
    }

    @Override
    public boolean isPortraitOnly()
    {
        return true;
    }
} // End of PrinterNetworkFragment
