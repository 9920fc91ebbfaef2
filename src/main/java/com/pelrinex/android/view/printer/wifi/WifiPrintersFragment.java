package com.pelrinex.android.view.printer.wifi;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrinex.android.base.BaseFragment;
import com.pelrinex.android.view.printer.wifi.discovery.PrinterDiscovery;
import com.pelrinex.android.view.printer.wifi.p2p.WiFiDirectManager;
import com.pelrinex.print.R;
import com.pelrinex.print.models.ConnectionType;
import com.pelrinex.print.models.Printer;
import com.pelrinex.print.util.LogUtils;
import com.pelrinex.print.util.UiHelper;
import com.pelrinex.print.view.custom.BreezySwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Lists plain Wi-Fi printers and Wi-Fi Direct peers from two discovery sources in one list keyed
 * by display name. The chosen printer goes to the host activity through Callbacks once it is
 * usable.
 */
public class WifiPrintersFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        PrinterListAdapter.OnPrinterClickListener, WiFiDirectManager.PeersCallback {

    /**
     * declare the class interface for the callbacks
     */
    public interface Callbacks {

        /**
         * Called when a Printer is selected
         *
         * @param printer The Printer that was selected
         */
        void onPrinterConnected(Printer printer);
    }


    // region Private member variables

    private BreezySwipeRefreshLayout mSwipeRefreshLayout;
    private PrinterListAdapter mAdapter;
    /**
     * Stays null until the first non-empty batch arrives. The adapter keeps a reference to this
     * same list, not a copy, so every change must be followed by updatePrinters to refresh the
     * rows.
     */
    private List<Printer> mPrinters;
    private TextView mNoDataTextView;
    private CoordinatorLayout coordinatorLayout;
    private ListView mListView;

    private Callbacks mCallbacks;
    /**
     * Holds only the latest connection attempt's snackbar. A new attempt replaces it, while the
     * callbacks of each attempt act on that attempt's own snackbar.
     */
    private Snackbar mConnectionSnackbar;
    private final Runnable mStartListeningRunnable = this::startListening;
    /**
     * Set each time Wi-Fi Direct discovery stops. It prompts the user to enable Wi-Fi Direct from
     * the system settings.
     */
    private Snackbar mP2pSnackbar;

    // endregion

    // region Class Methods

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFragmentTitle() {

        return getString(R.string.wifi_printer);
    }

    /**
     * Called when the Fragment is visible to the user.  This is generally
     * tied to {@link Activity#onResume() Activity.onResume} of the containing
     * Activity's lifecycle.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Registers this fragment for peer results before discovery starts, so results from this
        // round reach onPeersFound.
        WiFiDirectManager.getInstance().register(WifiPrintersFragment.this);
        startDiscovery();
    }

    /**
     * Called when the Fragment is no longer resumed.  This is generally
     * tied to {@link Activity#onPause() Activity.onPause} of the containing
     * Activity's lifecycle.
     */
    @Override
    public void onPause() {
        super.onPause();
        WiFiDirectManager.getInstance().unregister();
        stopDiscovery();
    }

    /**
     * Stores the containing activity as the callbacks receiver
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Make sure that the container activity has implemented the callback interface
        try {

            // A host activity that does not implement Callbacks fails here, at attach time,
            // instead of on the first printer selection.
            mCallbacks = (Callbacks) getActivity();

        } catch (ClassCastException e) {

            throw new ClassCastException(activity.toString() + " must implement WifiPrintersFragment.Callbacks");
        }
    }

    /**
     * Sets up the list adapter when the fragment is started
     */
    @Override
    public void onStart() {
        super.onStart();
        // Runs after onCreateView has found mListView. mPrinters may still be null here, which the
        // adapter reports as zero rows.
        mAdapter = new PrinterListAdapter(getActivity(), mPrinters);
        mListView.setAdapter(mAdapter);
        mAdapter.setListener(this);
    }

    /**
     * Creates the view
     *
     * @param inflater           The layout inflater
     * @param container          The parent view container
     * @param savedInstanceState The saved instance state
     * @return The view object
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.fragment_printer_list, container, false);

        // Find the views
        mListView = layout.findViewById(R.id.listView);
        mSwipeRefreshLayout = layout.findViewById(R.id.swipe_container);
        mNoDataTextView = layout.findViewById(R.id.noDataTextView);
        coordinatorLayout = layout.findViewById(R.id.parentCoordinatorView);

        // Setup the swipe refresh layout
        setupSwipeRefresh();

        // Return the new view
        return layout;
    }


    /**
     * Setup the swipe refresh layout
     */
    private void setupSwipeRefresh() {

        // Set the color
        mSwipeRefreshLayout.setColorSchemeResources(R.color.yale_blue_gradient_start, R.color.login_red);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setSoundEffectsEnabled(true);
        // A true result blocks the pull-to-refresh gesture, so a refresh starts only when the list
        // is at its very top.
        mSwipeRefreshLayout.setOnChildScrollUpListener(() -> canChildScrollUp());
        mSwipeRefreshLayout.setEnabled(true);
    }


    /**
     * Checks the status of the List Data and Main Body Content List
     * to see if scrolling is possible
     *
     * @return True if position is > 0 in either the List Data content
     * or the Main Body List
     */
    private boolean canChildScrollUp() {

        // An empty or missing list cannot scroll, so pulling always refreshes. Otherwise the list
        // counts as scrolled when the first visible row is past 0, the first child is not laid
        // out, or it sits partly above the top edge.
        if (mListView == null || mListView.getCount() == 0) {

            return false;
        }

        // Check main body with first visible position and top of child
        return mListView.getFirstVisiblePosition() > 0 || mListView.getChildAt(0) == null || mListView.getChildAt(0).getTop() < 0;
    }

    /**
     * Handles the callback when the user taps on a printer to be used for printing
     */
    @Override
    public void onPrinterSelected(Printer printer) {

        // Wi-Fi Direct printers need a peer connection first, while plain Wi-Fi printers go
        // straight to the host. Any other type is ignored.
        if (printer.getPrintTargetType() == ConnectionType.WIFI_DIRECT) {
            // If already connected then fetch the connection info for the selected printer
            if (isAlreadyConnected(printer)) {
                // A peer already in the CONNECTED state only needs its connection info, not a new
                // connect request.
                connectToPrinter(printer);
            } else {

                connectNewPrinter(printer);
            }

        } else if (printer.getPrintTargetType() == ConnectionType.WIFI) {
            mCallbacks.onPrinterConnected(printer);
        }

    }

    /**
     * Restarts the printer discovery when a refresh is requested
     */
    @Override
    public void onRefresh() {
        // Both discovery sources are stopped and then started again after the usual delay.
        stopDiscovery();
        startDiscovery();
    }


    /**
     * Enables the refreshing indicator to show that a new search is
     * running in the background
     */
    private void showRefreshing() {

        mSwipeRefreshLayout.setRefreshing(true);
    }

    /**
     * Disables the refreshing indicator
     */
    private void hideRefreshing() {
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Execute the update of the List View
     */
    @Override
    public void onPeersFound(final ArrayList<Printer> printers) {

        // Merge first, then rebind, because addPrinters may create mPrinters as a list the adapter
        // has not been given yet.
        addPrinters(printers);
        mAdapter.updatePrinters(mPrinters);

        // If the list is empty/null, display the message
        if (mPrinters == null || mPrinters.size() == 0) {

            // The no-data message appears only when nothing has been found at all. In that case
            // the refresh indicator keeps spinning.
            mNoDataTextView.setVisibility(View.VISIBLE);
            mNoDataTextView.setText(R.string.no_wifi_printers_found);
        } else {

            // List is not empty. Make sure texts are invisible
            mNoDataTextView.setVisibility(View.GONE);
            hideRefreshing();

            if (WiFiDirectManager.getInstance().isConnected()
                    && mP2pSnackbar != null
                    && mP2pSnackbar.isShown()) {

                mP2pSnackbar.dismiss();
            }
        }

    }

    // endregion

    // region  Private Helper Methods

    /**
     * Start the printer discovery process
     */
    private void startDiscovery() {

        // The indicator starts at once, but both listeners are registered only 500 ms later on the
        // fragment's handler.
        showRefreshing();

        // Start searching after a short delay
        getHandler().postDelayed(mStartListeningRunnable, 500);
    }

    /**
     * Register the listeners for the printer discovery
     */
    private void startListening() {
        registerPrinterListener();
        registerP2pListener();
    }

    /**
     * Stop the printer discovery process
     */
    private void stopDiscovery() {
        // Stops both sources. Each startDiscovery registers new listeners again.
        getHandler().removeCallbacks(mStartListeningRunnable);
        PrinterDiscovery.getInstance(getActivity()).stop();
        WiFiDirectManager.getInstance().stopDiscovery(null);
    }

    /**
     * Removes the discovered peers from list i.e. Printers which went offline
     *
     * @param printers The printers to remove
     */
    private void removePrinters(ArrayList<Printer> printers) {

        // Nothing is removed when either list is null or empty, and the adapter is then not
        // refreshed.
        if (printers == null || printers.size() == 0 || mPrinters == null || mPrinters.size() == 0) {
            return;
        }

        // Removal goes through the iterator because removing from mPrinters inside a for-each
        // would throw ConcurrentModificationException. Matching is by display name, ignoring case,
        // the same key addPrinters uses.
        Iterator<Printer> iterator = mPrinters.iterator();
        while (iterator.hasNext()) {
            Printer existingPrinter = iterator.next();
            for (Printer printer : printers) {
                if (printer.getDisplayName().equalsIgnoreCase(existingPrinter.getDisplayName())) {
                    iterator.remove();
                    break;
                }
            }
        }

        mAdapter.updatePrinters(mPrinters);

    }

    /**
     * Adds the discovered peers in the list
     */
    private void addPrinters(ArrayList<Printer> printers) {

        // A null or empty batch changes nothing and leaves mPrinters null if it was null.
        if (printers == null || printers.size() == 0) {
            return;
        }

        if (mPrinters == null) {
            mPrinters = new ArrayList<>();
        }

        // The first batch is taken as it is, with no name check, so two entries with the same name
        // inside one batch both stay.
        if (mPrinters.size() == 0) {
            mPrinters.addAll(printers);
            return;
        }

        // New peers are collected first and appended after the scan, so mPrinters is not modified
        // while it is iterated. For example, "Office" and "OFFICE" count as one printer, and the
        // entry seen first is kept.
        List<Printer> newPrinters = new ArrayList<>();
        for (Printer peer : printers) {

            boolean alreadyAdded = false;
            for (Printer existingPeers : mPrinters) {
                if (peer.getDisplayName().equalsIgnoreCase(existingPeers.getDisplayName())) {
                    alreadyAdded = true;
                    break;
                }
            }
            if (!alreadyAdded) {
                newPrinters.add(peer);
            }
        }
        mPrinters.addAll(newPrinters);

    }

    /**
     * Checks if already connected
     *
     * @param printer The printer to check
     * @return true if connected
     */
    private boolean isAlreadyConnected(Printer printer) {

        if (printer == null) {
            return false;
        }

        // Only the CONNECTED P2P status counts. INVITED, AVAILABLE and the rest take the
        // new-connection path.
        boolean isConnected = printer.getDeviceStatus() == WifiP2pDevice.CONNECTED;
        return isConnected;
    }

    /**
     * Requests the connection info of an already connected printer
     *
     * @param printer The connected printer
     */
    private void connectToPrinter(final Printer printer) {

        // The host receives the printer handed back by the callback, whose parameter shadows the
        // one selected here.
        WiFiDirectManager.getInstance().fetchConnectionInfo(printer, new WiFiDirectManager.ConnectionCallback() {
            @Override
            public void onPrinterConnected(Printer printer) {
                mCallbacks.onPrinterConnected(printer);
            }

            @Override
            public void onConnectionFailed(String error) {
                LogUtils.log(Log.DEBUG, "Wi-Fi Direct", "Wi-Fi Direct Connection Info Request for Already Connected Printer Failed : " + error);
                if (mConnectionSnackbar != null && mConnectionSnackbar.isShown()) {
                    mConnectionSnackbar.dismiss();
                }

                UiHelper.showErrorSnackbar(coordinatorLayout, error);
            }
        });


    }


    /**
     * Connect to a new printer
     *
     * @param printer The printer to connect to
     */
    private void connectNewPrinter(Printer printer) {
        // Only Wi-Fi Direct printers can be connected through this path, and null is ignored.
        if (printer == null || printer.getPrintTargetType() != ConnectionType.WIFI_DIRECT) {
            return;
        }

        String connecting = getString(R.string.connecting_to_wifi_printer) + printer.getDisplayName();
        // Stored in a field so either connection callback can reach it. Its Cancel action
        // disconnects the same printer.
        final Snackbar snackbar = UiHelper.showSnackbarWithAction(coordinatorLayout,
                connecting,
                getString(R.string.cancel), (v) -> disconnectPrinter(printer, v));
        mConnectionSnackbar = snackbar;


        WiFiDirectManager.getInstance().connect(printer, new WiFiDirectManager.ConnectionCallback() {
            @Override
            public void onPrinterConnected(Printer printer) {
                LogUtils.log(Log.DEBUG, "Wi-Fi Direct", "onConnected");
                if (snackbar != null && snackbar.isShown()) {
                    snackbar.dismiss();
                }

                mCallbacks.onPrinterConnected(printer);

            }


            @Override
            public void onConnectionFailed(String error) {
                LogUtils.log(Log.DEBUG, "Wi-Fi Direct", "onFailure");

                if (snackbar != null && snackbar.isShown()) {
                    snackbar.dismiss();
                }

                UiHelper.showErrorSnackbar(coordinatorLayout, error);
            }
        });
    }

    /**
     * Disconnect the printer
     *
     * @param printer The printer to disconnect
     * @param v       The clicked view
     */
    private void disconnectPrinter(Printer printer, View v) {
        WiFiDirectManager.getInstance().disconnect(printer, new WiFiDirectManager.DisconnectCallback() {
            @Override
            public void onDisconnected() {
                UiHelper.showSnackbar(coordinatorLayout, "Disconnected");
            }

            @Override
            public void onDisconnectFailed(String error) {

                UiHelper.showErrorSnackbar(coordinatorLayout, error);
            }
        });
    }


    /**
     * Register P2P device discovery (listener for available P2P devices)
     */
    private void registerP2pListener() {

        // This callback carries no peers, since found devices reach onPeersFound. It only reports
        // a failed start or a stop.
        WiFiDirectManager.getInstance().startDiscovery(new WiFiDirectManager.DiscoveryCallback() {
            @Override
            public void onDiscoveryStarted() {

            }

            @Override
            public void onDiscoveryFailed(String error) {

                if (mPrinters == null || mPrinters.size() == 0) {

                    mNoDataTextView.setVisibility(View.VISIBLE);
                    mNoDataTextView.setText(R.string.no_wifi_printers_found);
                }

                // A failure ends the spinner even when printers from the other source are already
                // listed.
                hideRefreshing();

                UiHelper.showErrorSnackbar(coordinatorLayout, error);
            }

            @Override
            public void onStopped() {
                // Each stop shows a new settings prompt and replaces the stored one.
                mP2pSnackbar = UiHelper.showSnackbarWithAction(coordinatorLayout,
                        getString(R.string.wifi_direct_enable_p2p_from_settings),
                        getString(R.string.enable), this::openWirelessSettings);

                if (mPrinters == null || mPrinters.size() == 0) {

                    mNoDataTextView.setVisibility(View.VISIBLE);
                    mNoDataTextView.setText(R.string.no_wifi_printers_found);
                }

            }

            private void openWirelessSettings(View view) {
                startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
            }
        });

    }

    /**
     * Register peer available listener (for Wi-Fi printer discovery)
     */
    private void registerPrinterListener() {

        PrinterDiscovery.getInstance(getActivity()).start(new PrinterDiscovery.PrinterListener() {
            @Override
            public void onPrintersAdded(final ArrayList<Printer> printerList) {

                // Wi-Fi results go through the same merge path as Wi-Fi Direct peers.
                WifiPrintersFragment.this.onPeersFound(printerList);
            }

            @Override
            public void onPrintersRemoved(final ArrayList<Printer> printers) {

                WifiPrintersFragment.this.removePrinters(printers);
            }
        });
    }

    /**
     * Reading connection status as text
     *
     * @param status The Wi-Fi P2P device status
     * @return The status text
     */
    public static String getConnectionStatusText(int status) {
        // Maps WifiP2pDevice status constants to row labels. Any other value reads "Unknown".
        switch (status) {
            case WifiP2pDevice.AVAILABLE:
                return "Available";
            case WifiP2pDevice.INVITED:
                return "Invited";
            case WifiP2pDevice.CONNECTED:
                return "Connected";
            case WifiP2pDevice.FAILED:
                return "Failed";
            case WifiP2pDevice.UNAVAILABLE:
                return "Unavailable";
            default:
                return "Unknown";

        }
    }

    // endregion

    // region  Inherited Methods

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean usesBackArrow() {

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPortraitOnly() {

        return true;
    }

    // endregion

}
