/*
 * Runs a Bluetooth LE control screen. onResume schedules startDiscovery, which either lets
 * BleManager reconnect or, once location permission is granted, starts a scan. BleManager
 * callbacks collect the devices found; when the scan times out they are filtered by name prefix,
 * and the fragment connects to a single match or offers a chooser. A GATT connection enables the
 * setup row, service discovery enables the other rows according to the characteristics present,
 * and those rows send UPDATE, DEBUG or RESET commands after a confirmation dialog. The shared
 * flags discoveryStarted, leavingForSetup and latestVersion tie this flow to the lifecycle and to
 * the update check.
 */
package com.pelrinex.android.view.zephyr;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelrinex.android.base.BaseFragment;
import com.pelrinex.android.base.BreezyApplication;
import com.pelrinex.print.R;
import com.pelrinex.print.api.ApiUrls;
import com.pelrinex.print.api.PrintApiService;
import com.pelrinex.print.permission.AndroidPermission;
import com.pelrinex.print.permission.PermissionManager;
import com.pelrinex.print.task.ThreadDispatcher;
import com.pelrinex.print.task.ValueTask;
import com.pelrinex.print.util.AppUtils;
import com.pelrinex.print.util.LogUtils;
import com.pelrinex.print.util.UiHelper;
import com.pelrinex.print.view.custom.CustomDialog;
import com.pelrinex.print.view.custom.MaterialProgressBar;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click handler for all five rows and as the listener for BleManager events; every
 * BleManager callback below returns early when the fragment is no longer attached.
 */
public class ZephyrFragment extends BaseFragment implements View.OnClickListener, BleManager.BleEventListener
{
    /** Interface **/
    public interface Callbacks
    {
        /**
         * Invoked when the setup row is tapped, which is possible only after onGattConnected has
         * enabled it; onAttach enforces that the host activity implements this interface.
         */
        void onSetupRequested();
        void onStatusRequested();
    }

    private CustomDialog factoryResetDialog;
    private CustomDialog remoteSupportDialog;
    private CustomDialog updateCheckDialog;
    private CustomDialog updateDialog;
    private CustomDialog bluetoothDialog;

    private BleManager bleManager;
    private Callbacks callbacks;
    private String latestVersion = "0.0.0.0";

    /**
     * The two tints that setLayoutEnabled applies to row icons (white when enabled, grey when
     * disabled). They are built once in onCreate, so rows must not be styled before then.
     */
    private PorterDuffColorFilter whiteFilter;
    private PorterDuffColorFilter greyFilter;

    private LinearLayout setupLayout;
    private LinearLayout checkUpdatesLayout;
    private LinearLayout viewStatusLayout;
    private LinearLayout remoteSupportLayout;
    private LinearLayout factoryResetLayout;

    /**
     * Devices reported by onDeviceFound during the current scan, without duplicates. The list is
     * null until the first device arrives and is cleared by onScanStarted, so it only ever
     * reflects one scan.
     */
    private List<BluetoothDevice> discoveredDevices;
    /**
     * Guard that makes startDiscovery request permission and start a scan only once. It is cleared
     * by onPause, by every retry path, by the setup click and by a successful enable-Bluetooth or
     * location-settings result.
     */
    private boolean discoveryStarted = false;
    /**
     * Set when the user leaves for setup so that onStop does not close the GATT connection; it is
     * reset in onStart on the way back.
     */
    private boolean leavingForSetup = false;
    /**
     * Request code for the enable-Bluetooth intent, matched in onActivityResult.
     */
    private int bluetoothRequestCode = 1234;

    @Override
    public boolean usesBackArrow()
    {
        return false;
    }

    @Override
    public boolean isPortraitOnly()
    {
        return true;
    }

    @Override
    public String getFragmentTitle()
    {
        return getString(R.string.zephyr_welcome);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            // Failing at attach time turns a wrongly hosted fragment into an immediate,
            // descriptive crash instead of a ClassCastException later in onClick.
            this.callbacks = (Callbacks) activity;
        }
        catch (ClassCastException classCastException)
        {
            throw new ClassCastException(
                    activity.toString() + " must implement ZephyrFragment.Callbacks");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        whiteFilter = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        greyFilter = new PorterDuffColorFilter(Color.parseColor("#BDBDBD"), PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Fetched again on every start with this fragment registered as the event listener, so
        // callbacks resume after the fragment returns to the foreground.
        bleManager = BleManager.getInstance(getContext(), BleManager.BleMode.HARDWARE_CONTROL, this);
        leavingForSetup = false;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Scanning stops whenever the fragment leaves the foreground; clearing the guard lets the
        // delayed startDiscovery in onResume begin a fresh scan.
        stopDiscovery();
        discoveryStarted = false;
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // The connection is kept open when the user is moving to the setup screen, and closed on
        // every other stop.
        if(bleManager != null && !leavingForSetup)
        {
            bleManager.closeGatt();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Discovery begins 500 ms after resume, posted on the base class handler rather than run
        // inline.
        getHandler().postDelayed(() -> startDiscovery(), 500);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_zephyr, container, false);

        setupLayout = (LinearLayout) view.findViewById(R.id.zephyr_setup);
        checkUpdatesLayout = (LinearLayout) view.findViewById(R.id.zephyr_check_updates);
        viewStatusLayout = (LinearLayout) view.findViewById(R.id.zephyr_view_status);
        remoteSupportLayout = (LinearLayout) view.findViewById(R.id.zephyr_enable_remote_support);
        factoryResetLayout = (LinearLayout) view.findViewById(R.id.zephyr_factory_reset);

        setClickListeners();
        // All rows start grey and unclickable, which also removes the listeners that
        // setClickListeners just attached; BLE callbacks enable them later.
        disableAllLayouts();

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Forwarding to PermissionManager is what lets the callback registered in startDiscovery
        // fire after the system permission prompt.
        PermissionManager.with(this).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void setClickListeners()
    {
        setupLayout.setOnClickListener(this);
        checkUpdatesLayout.setOnClickListener(this);
        viewStatusLayout.setOnClickListener(this);
        remoteSupportLayout.setOnClickListener(this);
        factoryResetLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        // Each row is identified by its own view id, so the rows need distinct ids in the layout.
        int id = v.getId();

        if(setupLayout.getId() == id)
        {
            // Both flags are set before the callback replaces this screen: onStop then keeps the
            // GATT connection open, and discovery runs again when the fragment resumes.
            leavingForSetup = true;
            discoveryStarted = false;
            callbacks.onSetupRequested();
        }
        else if(checkUpdatesLayout.getId() == id)
        {
            showUpdateCheck();
        }
        else if(viewStatusLayout.getId() == id)
        {
            callbacks.onStatusRequested();
        }
        else if(remoteSupportLayout.getId() == id)
        {
            showRemoteSupportDialog();
        }
        else if(factoryResetLayout.getId() == id)
        {
            showFactoryResetDialog();
        }
    }

    /**
     * Works for any row, despite the parameter name. It expects child 0 to be an ImageView and
     * child 1 a TextView, and a disabled row gets a null listener, so grey rows really ignore
     * taps.
     */
    private void setLayoutEnabled(boolean enabled, LinearLayout setupLayout)
    {
        ImageView setupIcon = (ImageView) setupLayout.getChildAt(0);
        setupIcon.setColorFilter(enabled ? whiteFilter : greyFilter);

        TextView setupText = (TextView) setupLayout.getChildAt(1);
        setupText.setTextColor(getContext().getResources().getColor(
                enabled ? android.R.color.white : R.color.dark_grey));

        setupLayout.setOnClickListener(enabled ? this : null);
    }

    private void disableAllLayouts()
    {
        setLayoutEnabled(false, setupLayout);
        setLayoutEnabled(false, checkUpdatesLayout);
        setLayoutEnabled(false, viewStatusLayout);
        setLayoutEnabled(false, remoteSupportLayout);
        setLayoutEnabled(false, factoryResetLayout);
    }

    private void showGatheringInformation()
    {
        // The cancel action stops the scan and drops the connection through
        // showGatheringCancelled, which then offers a retry.
        UiHelper.showErrorSnackbarWithAction(getView(),
                getString(R.string.zephyr_gathering_information),
                getString(R.string.cancel),
                v -> onGatheringCancelClicked(v));
    }

    private void onGatheringCancelClicked(View v)
    {
        showGatheringCancelled();
    }

    private void showGatheringCancelled()
    {
        UiHelper.showErrorSnackbarWithAction(getView(),
                getString(R.string.zephyr_gathering_information_cancelled),
                getString(R.string.retry),
                v -> onGatheringRetry(v));
        // Cancelling both halts an active scan and disconnects any device that was already
        // connected or connecting.
        stopDiscovery();
        disconnectDevice();
    }

    private void onGatheringRetry(View v)
    {
        // The guard has to be cleared, otherwise startDiscovery returns immediately on retry.
        discoveryStarted = false;
        startDiscovery();
    }

    private void showUpdateCheck()
    {
        // Only one update-check dialog can be open; a second tap while it is visible does nothing.
        if(updateCheckDialog != null && updateCheckDialog.isShowing())
        {
            return;
        }

        // A one-element array serves as a mutable flag that the lambdas and the anonymous
        // ValueTask can all capture. Each dialog gets its own flag, so a late result from an
        // earlier check cannot affect a newer one.
        final boolean[] cancelled = {false};

        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        int dialogLayoutResId = R.layout.zephyr_update_check_layout;
        View updateCheckLayout = layoutInflater.inflate(dialogLayoutResId, null, false);

        updateCheckDialog = new CustomDialog(getActivity()).setView(updateCheckLayout);
        updateCheckDialog.setNegativeButton(R.string.cancel, v -> cancelUpdateCheck(cancelled, v));
        updateCheckDialog.setOnCancelListener(() -> dismissUpdateCheck(cancelled));
        updateCheckDialog.show();

        // The result is delivered on the main thread, so the dialog and snackbars can be touched
        // directly. When the user has already cancelled, the result is dropped.
        PrintApiService.getInstance()
                .downloadFromS3(ApiUrls.getVersionUrl(), new ValueTask<String>(ThreadDispatcher.ThreadMode.MAIN_THREAD)
                {
                    @Override
                    public void onSuccess(String newVersion)
                    {
                        if(cancelled[0])
                        {
                            return;
                        }
                        updateCheckDialog.dismiss();

                        // A blank value on either side cannot be compared, so an error is shown
                        // instead.
                        if(AppUtils.isBlank(latestVersion) || AppUtils.isBlank(newVersion))
                        {
                            UiHelper.showSnackbar(getView(),
                                    getString(R.string.zephyr_update_information_error));
                            return;
                        }
                        else if(AppUtils.compareVersions(newVersion, latestVersion) > 0)
                        {
                            // Only a positive result from compareVersions, with the server value
                            // first, opens the update dialog; an equal or lower value reports that
                            // the device is up to date.
                            showUpdateAvailable();
                        }
                        else
                        {
                            UiHelper.showSnackbar(getView(),
                                    getString(R.string.zephyr_up_to_date));
                        }
                    }

                    @Override
                    public void onError(Exception ex)
                    {
                        if(cancelled[0])
                        {
                            return;
                        }

                        updateCheckDialog.dismiss();
                        UiHelper.showSnackbar(getView(),
                                getString(R.string.zephyr_update_information_error));
                    }

                    @Override
                    public void onCancelled()
                    {
                        // If the task itself is cancelled, the dialog is closed only when it is
                        // still on screen.
                        if(updateCheckDialog.isShowing())
                        {
                            updateCheckDialog.dismiss();
                        }
                    }
                });
    }

    private void cancelUpdateCheck(boolean[] cancelled, View v)
    {
        cancelled[0] = true;
        updateCheckDialog.dismiss();
    }

    private void dismissUpdateCheck(boolean[] cancelled)
    {
        cancelled[0] = true;
        updateCheckDialog.dismiss();
    }

    private void showUpdateAvailable()
    {
        if(updateDialog != null && updateDialog.isShowing())
        {
            return;
        }

        String title = getContext().getString(R.string.zephyr_update_available);
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        int dialogLayoutResId = R.layout.fragment_zephyr_update_dialog_layout;
        View updateDialogLayout = layoutInflater.inflate(dialogLayoutResId, null, false);

        ScrollView releaseNotesContainer = (ScrollView) updateDialogLayout
                .findViewById(R.id.zephyr_update_dialog_release_notes_container);
        MaterialProgressBar progressView = (MaterialProgressBar) updateDialogLayout
                .findViewById(R.id.progressBar);

        TextView releaseNotesTextView =
                (TextView) updateDialogLayout.findViewById(R.id.zephyr_update_dialog_release_notes);

        // A separate flag for this dialog, set by the cancel button or by dismissal while the
        // release notes are still loading.
        final boolean[] cancelled = {false};

        updateDialog = new CustomDialog(getContext());
        updateDialog.setTitle(title);
        updateDialog.setView(updateDialogLayout);
        updateDialog.setPositiveButton(R.string.zephyr_update, v -> onUpdateConfirmed(v));
        // The dialog opens in a loading state; the update button is already present, and the
        // negative button's text changes to "not now" once the notes arrive.
        updateDialog.showProgress();
        updateDialog.setNegativeButton(R.string.cancel, v -> cancelUpdateAvailable(cancelled, v));
        updateDialog.setOnCancelListener(() -> dismissUpdateAvailable(cancelled));
        updateDialog.show();

        PrintApiService.getInstance()
                .downloadFromS3(ApiUrls.getReleaseNotesUrl(), new ValueTask<String>(ThreadDispatcher.ThreadMode.MAIN_THREAD)
                {
                    @Override
                    public void onSuccess(String releaseNotes)
                    {
                        // The dialog is dismissed again here, so a late result never reopens or
                        // fills a dialog the user has closed.
                        if(cancelled[0])
                        {
                            updateDialog.dismiss();
                            return;
                        }

                        // Replaces the spinner with the release notes and ends the dialog's
                        // progress state.
                        progressView.setVisibility(View.GONE);
                        releaseNotesContainer.setVisibility(View.VISIBLE);
                        releaseNotesTextView.setText(releaseNotes);
                        updateDialog.hideProgress();
                        updateDialog.setNegativeButtonText(R.string.zephyr_update_not_now);
                    }

                    @Override
                    public void onError(Exception ex)
                    {
                        if(cancelled[0])
                        {
                            updateDialog.dismiss();
                            return;
                        }

                        // On failure the error is reported and the dialog is closed, so the user
                        // cannot confirm an update without having seen the notes.
                        UiHelper.showSnackbar(getView(),
                                getString(R.string.zephyr_update_information_error));
                        updateDialog.dismiss();
                    }

                    @Override
                    public void onCancelled()
                    {}
                });
    }

    private void onUpdateConfirmed(View v)
    {
        // The command is sent before the dialog is dismissed, so the confirmation snackbar appears
        // while the dialog closes.
        sendUpdateRequest();
        updateDialog.dismiss();
    }

    private void cancelUpdateAvailable(boolean[] cancelled, View v)
    {
        updateDialog.dismiss();
        cancelled[0] = true;
    }

    private void dismissUpdateAvailable(boolean[] cancelled)
    {
        cancelled[0] = true;
        updateDialog.dismiss();
    }

    private void showRemoteSupportDialog()
    {
        if(remoteSupportDialog != null && remoteSupportDialog.isShowing())
        {
            return;
        }

        String title = getContext().getString(R.string.zephyr_enable_remote_support);
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        int dialogLayoutResId = R.layout.zephyr_enable_remote_support_dialog_layout;
        View remoteSupportDialogLayout = layoutInflater.inflate(dialogLayoutResId, null, false);

        remoteSupportDialog = new CustomDialog(getContext());
        remoteSupportDialog.setTitle(title);
        remoteSupportDialog.setView(remoteSupportDialogLayout);
        remoteSupportDialog.setOnCancelListener(() -> cancelRemoteSupportDialog());
        remoteSupportDialog.setPositiveButton(R.string.yes, v -> onRemoteSupportConfirmed(v));
        remoteSupportDialog.setNegativeButton(R.string.no, v -> onRemoteSupportDeclined(v));
        remoteSupportDialog.setOnCancelListener(remoteSupportDialog::dismiss);
        remoteSupportDialog.show();
    }

    private void cancelRemoteSupportDialog()
    {
        remoteSupportDialog.dismiss();
    }

    private void onRemoteSupportConfirmed(View v)
    {
        sendRemoteSupportRequest();
        remoteSupportDialog.dismiss();
    }

    private void onRemoteSupportDeclined(View v)
    {
        remoteSupportDialog.dismiss();
    }

    private void showFactoryResetDialog()
    {
        if(factoryResetDialog != null && factoryResetDialog.isShowing())
        {
            return;
        }

        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        int dialogLayoutResId = R.layout.zephyr_factory_reset_dialog_layout;
        View factoryResetDialogLayout = layoutInflater.inflate(dialogLayoutResId, null, false);

        factoryResetDialog = new CustomDialog(getContext());
        factoryResetDialog.setTitle(getString(R.string.zephyr_factory_reset));
        factoryResetDialog.setView(factoryResetDialogLayout);
        factoryResetDialog.setPositiveButton(getString(R.string.zephyr_factory_reset_yes),
                v -> onFactoryResetConfirmed(v));
        factoryResetDialog.setNegativeButton(R.string.cancel, v -> onFactoryResetCancelled(v));
        factoryResetDialog.setOnCancelListener(() -> onFactoryResetDismissed());
        factoryResetDialog.show();
    }

    private void onFactoryResetConfirmed(View v)
    {
        sendFactoryResetRequest();
        factoryResetDialog.dismiss();
    }

    private void onFactoryResetCancelled(View v)
    {
        factoryResetDialog.dismiss();
    }

    private void onFactoryResetDismissed()
    {
        factoryResetDialog.dismiss();
    }

    /**
     * Each send method follows the same pattern: the command is sent only if a BleManager exists,
     * and the confirmation snackbar is shown in every case.
     */
    private void sendUpdateRequest()
    {
        if(bleManager != null)
        {
            bleManager.sendCommand(BleManager.PendingCommand.UPDATE);
        }
        UiHelper.showSnackbar(getView(), getString(R.string.zephyr_update_request_sent));
    }

    private void sendRemoteSupportRequest()
    {
        if(bleManager != null)
        {
            bleManager.sendCommand(BleManager.PendingCommand.DEBUG);
        }
        UiHelper.showSnackbar(getView(), getString(R.string.zephyr_remote_support_request_sent));
    }

    private void sendFactoryResetRequest()
    {
        if(bleManager != null)
        {
            bleManager.sendCommand(BleManager.PendingCommand.RESET);
        }
        UiHelper.showSnackbar(getView(), getString(R.string.zephyr_factory_reset_request_sent));
    }

    private void showDeviceList(List<BluetoothDevice> deviceList)
    {
        if(bluetoothDialog != null && bluetoothDialog.isShowing())
        {
            return;
        }

        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        int dialogLayoutResId = R.layout.zephyr_bluetooth_list_view;
        View bluetoothListView = layoutInflater.inflate(dialogLayoutResId, null, false);
        ListView bluetoothListViewList = (ListView) bluetoothListView.findViewById(R.id.bluetoothListView);

        // Tapping an entry connects to that device and closes the chooser.
        BleDeviceAdapter bleDeviceAdapter = new BleDeviceAdapter(getContext(), deviceList);
        bluetoothListViewList.setAdapter(bleDeviceAdapter);
        bleDeviceAdapter.setClickListener(device -> onDeviceSelected(device));

        bluetoothDialog = new CustomDialog(getContext());
        bluetoothDialog.setTitle(getString(R.string.zephyr_choose_your_device));
        bluetoothDialog.setView(bluetoothListView);
        bluetoothDialog.setNegativeButton(R.string.cancel, v -> onDeviceListCancelled(v));
        bluetoothDialog.setOnCancelListener(() -> onDeviceListDismissed());
        bluetoothDialog.show();
    }

    private void onDeviceSelected(BluetoothDevice device)
    {
        connectToDevice(device);
        bluetoothDialog.dismiss();
    }

    private void onDeviceListCancelled(View v)
    {
        // Cancelling the chooser counts as cancelling discovery, so the scan stops, any connection
        // is dropped and a retry is offered.
        bluetoothDialog.dismiss();
        showGatheringCancelled();
    }

    private void onDeviceListDismissed()
    {
        // Back or an outside tap is handled the same way as the cancel button.
        bluetoothDialog.dismiss();
        showGatheringCancelled();
    }

    private void startDiscovery()
    {
        LogUtils.log(Log.INFO, "ZephyrFragment", "startDiscovery");
        // When BleManager reports that reconnect() succeeded, no scan or permission request
        // happens and the guard stays untouched.
        if(bleManager.reconnect())
        {
            return;
        }

        // Discovery is already in progress
        if(discoveryStarted)
        {
            return;
        }

        // The guard is set before the asynchronous permission request, so repeated resumes cannot
        // stack several requests or scans.
        discoveryStarted = true;
        PermissionManager.with(this)
                .requestPermissions(new PermissionManager.PermissionCallback()
                {
                    @Override
                    public void onGranted()
                    {
                        LogUtils.log(Log.INFO, "Zephyr Fragment",
                                "Location Request Granted, starting BLE Discovery");

                        if(bleManager != null)
                        {
                            // The scan starts only once permission is granted; bleManager is
                            // null-checked because the grant can arrive later.
                            bleManager.startScan(true);
                        }
                    }

                    @Override
                    public String getRationale()
                    {
                        return getString(R.string.ble_location_permissions_rationale);
                    }

                    @Override
                    public View getSnackbarView()
                    {
                        return getView();
                    }
                }, AndroidPermission.LOCATION);
    }

    private void stopDiscovery()
    {
        LogUtils.log(Log.INFO, "ZephyrFragment", "stopDiscovery");
        if(bleManager != null)
        {
            bleManager.stopScan();
        }
    }

    private void disconnectDevice()
    {
        if(bleManager != null)
        {
            bleManager.disconnect();
        }
    }

    private void connectToDevice(BluetoothDevice device)
    {
        // The snackbar's cancel action drops the attempt and offers a retry against the same
        // device.
        UiHelper.showErrorSnackbarWithAction(getView(),
                "Connecting to : " + device.getName(),
                getString(R.string.cancel),
                v -> onConnectCancelled(device, v));
        // The outcome arrives through onGattConnected or onDisconnected rather than as a return
        // value.
        bleManager.connectDevice(device);
    }

    private void onConnectCancelled(BluetoothDevice device, View v)
    {
        UiHelper.showErrorSnackbarWithAction(getView(),
                "Connection to Breezy Zephyr is cancelled",
                getString(R.string.retry),
                v1 -> onConnectRetry(device, v1));
        // After disconnecting, all rows go grey again, since no device remains to receive
        // commands.
        disconnectDevice();
        disableAllLayouts();
    }

    private void onConnectRetry(BluetoothDevice device, View v)
    {
        connectToDevice(device);
    }

    private void requestLocationSettings()
    {
        // A new client is built from the application context on each call. connect() is
        // asynchronous, and the settings check is queued on the same client.
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(BreezyApplication.getInstance())
                .addApi(LocationServices.API)
                .build();
        googleApiClient.connect();

        /**
         * Now Creating the Request
         **/
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // The 10 s and 5 s intervals only describe the request being checked; this code never
        // subscribes to location updates.
        locationRequest.setInterval(10 * 1000);
        locationRequest.setFastestInterval(5 * 1000);

        LocationSettingsRequest.Builder builder;
        builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        // setAlwaysShow asks Play services to show the enable-location dialog itself instead of
        // only reporting that location is off.
        builder.setAlwaysShow(true);

        /**
         * Now finally completing the request in order to attach ResultCallback
         **/
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi
                .checkLocationSettings(googleApiClient, builder.build());

        /**
         * And finally attaching the callback
         */
        result.setResultCallback(locationSettingsResult -> handleLocationSettingsResult(locationSettingsResult));
    }

    private void handleLocationSettingsResult(LocationSettingsResult result)
    {
        Status status = result.getStatus();
        // Only three status codes are handled; any other code ends the method without feedback.
        switch (status.getStatusCode())
        {
            case LocationSettingsStatusCodes.SUCCESS:
            {
                LogUtils.log(Log.INFO, ZephyrSetupFragment.class.getSimpleName(), "Location is enabled");
                // Location is already on, so scanning starts directly, without going through the
                // permission request in startDiscovery.
                bleManager.startScan(true);
                break;
            }
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
            {
                LogUtils.log(Log.INFO, ZephyrSetupFragment.class.getSimpleName(), "Location is NOT Enabled, asking user to enable it now...");
                try
                {
                    // The system resolution dialog is launched with request code 155, and
                    // onActivityResult picks up its answer.
                    startIntentSenderForResult(status.getResolution().getIntentSender(), 155, null, 0, 0, 0, null);
                }
                catch (IntentSender.SendIntentException sendEx)
                {
                    LogUtils.logWithException(Log.INFO, ZephyrSetupFragment.class.getSimpleName(), "SendIntentException: Unable to Request for Location", sendEx);
                    UiHelper.showSnackbar(getView(), "Something went wrong. Please turn on location in order to scan Nearby Breezy Zephyr Devices");
                }
                break;
            }
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
            {
                LogUtils.log(Log.INFO, ZephyrSetupFragment.class.getSimpleName(), "Location settings are inadequate, and cannot be fixed here. Dialog not created");
                UiHelper.showSnackbar(getView(), "Something went wrong. Please turn on location in order to scan Nearby Breezy Zephyr Devices");
                break;
            }
        }
    }

    /**
     * RESULT_CANCELED means Bluetooth or location stays off. A success only resets the discovery
     * guard; discovery then restarts from onResume, which runs after this callback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Branch order matters: a cancelled Bluetooth request is caught first, the OK case is
        // shared by both request codes, and only then is a cancelled location request handled.
        if(requestCode == bluetoothRequestCode && resultCode == Activity.RESULT_CANCELED)
        {
            onBluetoothDisabled();
        }
        else if((requestCode == bluetoothRequestCode || requestCode == 155) &&
                resultCode == Activity.RESULT_OK)
        {
            discoveryStarted = false;
            super.onActivityResult(requestCode, resultCode, data);
        }
        else if(requestCode == 155 && resultCode == Activity.RESULT_CANCELED)
        {
            onLocationDisabled();
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns null when no device has been found at all; otherwise returns only the named devices
     * whose name starts with BleManager.DEVICE_NAME, so unnamed or differently named devices are
     * dropped.
     */
    private List<BluetoothDevice> filterBreezyDevices()
    {
        if(discoveredDevices == null)
        {
            return null;
        }

        List<BluetoothDevice> devices = new ArrayList<>();

        for(BluetoothDevice device : discoveredDevices)
        {
            if(device != null && device.getName() != null &&
                    device.getName().startsWith(BleManager.DEVICE_NAME))
            {
                devices.add(device);
            }
        }

        return devices;
    }

    @Override
    public void onSetupResult(boolean validated)
    {}

    @Override
    public void onBleUnsupported()
    {
        // Callbacks can arrive after detaching, when getView and getString are no longer usable,
        // so they stop here.
        if(!isAttachedToActivity())
        {
            return;
        }

        UiHelper.createSnackbar(getView(),
                getString(R.string.bluetooth_le_not_supported));
        disableAllLayouts();
    }

    @Override
    public void onBluetoothUnavailable()
    {
        if(!isAttachedToActivity())
        {
            return;
        }

        UiHelper.createSnackbar(getView(),
                getString(R.string.bluetooth_not_supported));
        disableAllLayouts();
    }

    @Override
    public void onBluetoothDisabled()
    {
        if(!isAttachedToActivity())
        {
            return;
        }

        // The enable action launches the system enable-Bluetooth request with
        // bluetoothRequestCode, and a refusal comes back here through onActivityResult.
        UiHelper.showSnackbarWithAction(getView(),
                getString(R.string.bluetooth_not_enabled),
                getString(R.string.enable),
                v -> requestBluetoothEnable(v));
        disableAllLayouts();
    }

    private void requestBluetoothEnable(View v)
    {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, bluetoothRequestCode);
    }

    @Override
    public void onLocationDisabled()
    {
        if(!isAttachedToActivity())
        {
            return;
        }

        // The enable action runs the location-settings check, and a refusal returns here through
        // onActivityResult with request code 155.
        UiHelper.showSnackbarWithAction(getView(),
                getString(R.string.location_not_enabled),
                getString(R.string.enable),
                v -> enableLocation(v));
        disableAllLayouts();
    }

    private void enableLocation(View v)
    {
        requestLocationSettings();
    }

    @Override
    public void onScanStarted()
    {
        if(!isAttachedToActivity())
        {
            return;
        }

        showGatheringInformation();

        // The list is emptied rather than replaced, so a new scan starts with no devices left from
        // the previous one.
        if(discoveredDevices != null)
        {
            discoveredDevices.clear();
        }
    }

    @Override
    public void onScanTimeout()
    {
        LogUtils.log(Log.INFO, "ZephyrFragment", "onBleDeviceDiscoveryFinished");
        if(!isAttachedToActivity())
        {
            return;
        }

        List<BluetoothDevice> devices = filterBreezyDevices();

        // With no matches a retry is offered, with exactly one the fragment connects without
        // asking, and with more a chooser opens. For example, three devices found with two of them
        // matching the prefix leads to a chooser with two entries.
        if(devices == null || devices.size() == 0)
        {
            UiHelper.showErrorSnackbarWithAction(getView(),
                    getString(R.string.no_ble_device_found),
                    getString(R.string.retry),
                    v -> onRetryDiscovery(v));
        }
        else if(devices.size() == 1)
        {
            connectToDevice(devices.get(0));
        }
        else
        {
            showDeviceList(devices);
        }
    }

    private void onRetryDiscovery(View v)
    {
        stopDiscovery();
        disconnectDevice();
        // The guard is cleared only after the scan and connection are torn down, so startDiscovery
        // runs in full; the rows are then disabled until a new connection forms.
        discoveryStarted = false;
        startDiscovery();
        disableAllLayouts();
    }

    @Override
    public void onDeviceFound(BluetoothDevice device)
    {
        LogUtils.log(Log.INFO, "BLE",
                "onBleDeviceFound : " + device.getName() + "   ---:---   " + device.getAddress());
        if(!isAttachedToActivity())
        {
            return;
        }

        if(discoveredDevices == null)
        {
            discoveredDevices = new ArrayList<>();
        }

        // BluetoothDevice equality compares hardware addresses, so repeated advertisements from
        // one device add only one entry.
        if(!discoveredDevices.contains(device))
        {
            discoveredDevices.add(device);
        }
    }

    @Override
    public void onGattConnected(BluetoothGatt gatt)
    {
        LogUtils.log(Log.INFO, "Zephyr Fragment",
                "Connected to Breezy Zephyr : " + gatt.getDevice().getAddress());

        if(!isAttachedToActivity())
        {
            return;
        }

        // Only the setup row is enabled on connection; the command rows wait until
        // onServiceDiscoveryComplete has checked the characteristics.
        setLayoutEnabled(true, setupLayout);
        UiHelper.showFixedSnackbar(getView(), getString(R.string.zephyr_connected));
    }

    @Override
    public void onDisconnected()
    {
        if(!isAttachedToActivity())
        {
            return;
        }

        disableAllLayouts();
        UiHelper.showErrorSnackbarWithAction(getView(),
                getString(R.string.zephyr_disconnected_try_again),
                getString(R.string.retry),
                v -> onDisconnectRetry(v));
    }

    private void onDisconnectRetry(View v)
    {
        stopDiscovery();
        // The retry clears the guard and starts discovery again, which may reconnect through
        // BleManager instead of scanning.
        discoveryStarted = false;
        startDiscovery();
    }

    @Override
    public void onServiceDiscoveryComplete()
    {
        if(!isAttachedToActivity())
        {
            return;
        }

        UiHelper.showSnackbar(getView(),
                getString(R.string.zephyr_service_discovery_finished));

        // Without the auth characteristic, no command row is enabled, whatever else the device
        // offers.
        if(!bleManager.hasAuthCharacteristic())
        {
            return;
        }

        if(bleManager.hasDebugCharacteristic())
        {
            setLayoutEnabled(true, remoteSupportLayout);
        }

        if(bleManager.hasFactoryResetCharacteristic())
        {
            setLayoutEnabled(true, factoryResetLayout);
        }

        // Checking for updates needs the version characteristic as well, because the check
        // compares the device's value with the server's.
        if(bleManager.hasUpdateCharacteristic() &&
                bleManager.hasVersionCharacteristic())
        {
            setLayoutEnabled(true, checkUpdatesLayout);
        }
    }

    @Override
    public void onValueRead(String version)
    {
        // The value read through BleManager becomes the device-side value that showUpdateCheck
        // compares against.
        this.latestVersion = version;
    }

    @Override
    public void onSetupReady()
    {
    }

    @Override
    public void onSetupCancelled()
    {
    }
}
