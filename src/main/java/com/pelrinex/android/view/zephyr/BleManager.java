/*
 * Drives a Bluetooth LE peripheral from Android: it scans for devices, connects over GATT, finds
 * one setup service and keeps its characteristics, then either writes Wi-Fi settings or sends
 * single hardware commands. One shared instance holds the connection, the characteristics found
 * and the write queues, and getInstance swaps in the caller's context, mode and listener on every
 * call. In setup mode the user picks an SSID and types a password in dialogs, and a token is then
 * fetched from the print API. The queues are written one item per completed write, in the order
 * auth, SSID, password, token. In control mode an auth write goes first, and its completion starts
 * the pending command.
 */
package com.pelrinex.android.view.zephyr;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrinex.android.base.DebouncedHandler;
import com.pelrinex.print.R;
import com.pelrinex.print.api.PrintApiService;
import com.pelrinex.print.task.ThreadDispatcher;
import com.pelrinex.print.task.ValueTask;
import com.pelrinex.print.util.AppUtils;
import com.pelrinex.print.util.LogUtils;
import com.pelrinex.print.util.SdkUtils;
import com.pelrinex.print.util.UiHelper;
import com.pelrinex.print.view.custom.CustomDialog;
import com.pelrinex.print.view.custom.MaterialEditText;
import com.pelrinex.print.view.custom.MaterialProgressBar;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * <p/>
 * This class will handle every interaction with the Bluetooth Adapter. The class will deliver events
 * to a specific listener dependent on the current mode that was set via getInstance.
 * <p/>
 * There are two main modes for the Ble Manager.
 * 1. BLE Mode is to configure Zephyr
 * 2. BLE Mode is to Interact with the Zephyr Hardware itself.
 * <p/>
 * The Class interacts with the activity or controller via the BleEventListener interface.
 * <p/>
 * Singleton
 */

public class BleManager {

    /**
     * Shared instance, created by the first getInstance call and reused after that.
     */
    private static BleManager instance;
    /**
     * Only characteristics under a service with this UUID are recorded during discovery; other
     * services are logged and skipped.
     */
    private static UUID serviceUuid = UUID.fromString(ZephyrUuids.SETUP_SERVICE_UUID);
    /**
     * Each UUID pairs a ZephyrUuids constant with the characteristic slot it fills in
     * discoverZephyrServices. For example, authUuid holds SCAN_CHARACTERISTIC_UUID, so the auth
     * queue writes to that characteristic. Trace by the constant, not by the field name.
     */
    private static UUID authUuid = UUID.fromString(ZephyrUuids.SCAN_CHARACTERISTIC_UUID);
    private static UUID oauthTokenUuid = UUID.fromString(ZephyrUuids.CONFIG_STATUS_UUID);
    private static UUID ssidUuid = UUID.fromString(ZephyrUuids.WIFI_SSID_UUID);
    private static UUID pskUuid = UUID.fromString(ZephyrUuids.WIFI_PASSWORD_UUID);
    private static UUID versionUuid = UUID.fromString(ZephyrUuids.CONTROL_UUID);
    private static UUID debugUuid = UUID.fromString(ZephyrUuids.DEVICE_NAME_UUID);
    private static UUID factoryResetUuid = UUID.fromString(ZephyrUuids.COMMAND_UUID);
    private static UUID updateUuid = UUID.fromString(ZephyrUuids.RESULT_UUID);
    /**
     * Used for listener notifications and delayed dialog steps, so these run from the handler
     * instead of inside GATT or click callbacks.
     */
    private DebouncedHandler handler;

    public static String DEVICE_NAME = "Breezy Z";

    /**
     * The four characteristics the setup flow needs; hasRequiredCharacteristics checks all four.
     * connectDevice clears them for a new device, and discovery fills them again.
     */
    private BluetoothGattCharacteristic authCharacteristic;
    private BluetoothGattCharacteristic oauthCharacteristic;
    private BluetoothGattCharacteristic ssidCharacteristic;
    private BluetoothGattCharacteristic pskCharacteristic;
    /**
     * Each queue holds the values still to write to one characteristic. The head is the value
     * being written, and it is removed only after its write succeeds. The type is Object because
     * the first entry is an Integer chunk count and the rest are String chunks.
     */
    private Queue<Object> authQueue;
    private Queue<Object> ssidQueue;
    private Queue<Object> pskQueue;
    private Queue<Object> oauthQueue;
    /**
     * Passed to loadReauthorizedToken as the client type id.
     */
    private static int zephyrClientTypeId = 8;
    /**
     * Kept in fields so the confirm and cancel steps, which run later through the handler, can
     * dismiss the same dialog.
     */
    private CustomDialog passwordDialog;
    private CustomDialog ssidDialog;
    /**
     * Views from the SSID dialog that WifiScanReceiver updates when scan results arrive.
     */
    private MaterialProgressBar ssidProgressBar;
    private TextView noDataTextView;
    private WifiManager wifiManager;
    private WifiNetworkAdapter wifiListAdapter;
    private WifiScanReceiver wifiScanReceiver;
    private Context context;

    /**
     * Optional characteristics for hardware control. The sendX methods return without writing when
     * theirs is null.
     */
    private BluetoothGattCharacteristic versionCharacteristic;
    private BluetoothGattCharacteristic debugCharacteristic;
    private BluetoothGattCharacteristic factoryResetCharacteristic;
    private BluetoothGattCharacteristic updateCharacteristic;
    /**
     * Command picked by sendCommand and run by executeCommand once the auth write completes. Each
     * send method resets it to NONE, so the next completed write disconnects.
     */
    private PendingCommand pendingCommand = PendingCommand.NONE;

    private BleEventListener listener;
    /**
     * True from a started scan until stopScan. It stops stopScan from calling into the scanner
     * when nothing is running.
     */
    private boolean scanning = false;
    private Handler scanTimeoutHandler;
    /**
     * A single Runnable instance, so removeCallbacks in stopScan matches exactly what startScan
     * posted.
     */
    private final Runnable scanTimeoutRunnable = () -> onScanTimeout();
    /**
     * Scan timeout in milliseconds (10 s), used only when startScan is called with timeout true.
     */
    private int scanTimeoutMs = 10000;
    private int connectionState = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * Used by connectDevice to spot a repeat connection to the same address, where the existing
     * gatt is reused; disconnect clears it.
     */
    private BluetoothDevice connectedDevice = null;
    /**
     * Decides what a successful characteristic write triggers: the next queued write in setup
     * mode, or executeCommand in control mode.
     */
    private BleMode mode;

    // Scan Callback for < Lollipop
    private BluetoothAdapter.LeScanCallback leScanCallback = (device, rssi, scanRecord) -> onLeScan(device, rssi, scanRecord);
    private ScanCallback scanCallback; // Scan Callback for >= Lollipop

    /**
     * The current GATT connection. closeGatt and releaseGatt set it to null, so connectDevice then
     * opens a new one.
     */
    private BluetoothGatt gatt;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * The Bluetooth manager and adapter come from the context of the first getInstance call only;
     * later contexts replace just the context field.
     */
    private BleManager(Context context) {
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        handler = new DebouncedHandler();
    }

    /**
     * Every call overwrites context, mode and listener on the shared instance. Events from a
     * connection opened earlier then go to whichever listener was set last.
     */
    public static BleManager getInstance(Context context,
                                         BleMode mode,
                                         BleEventListener listener) {
        if (instance == null) {
            instance = new BleManager(context);
        }
        instance.setContext(context);
        instance.setMode(mode);
        instance.setListener(listener);
        return instance;
    }

    private void setContext(Context context) {
        this.context = context;
    }

    private void setListener(BleEventListener listener) {
        this.listener = listener;
    }

    private void setMode(BleMode mode) {
        this.mode = mode;
    }

    /**
     * Called each time the SSID dialog opens. Registering again is harmless because
     * WifiScanReceiver.register returns early once registered.
     */
    private void initWifi() {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiScanReceiver = new WifiScanReceiver();
        wifiScanReceiver.register(context);
        // A Wi-Fi scan cannot produce results while Wi-Fi is off, so it is turned on before
        // showing the network list.
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }

    /**
     * Closes and drops the connection. Unlike disconnect, this ends the GATT client right away,
     * and no disconnect callback follows from this call.
     */
    public void closeGatt() {
        if (gatt == null) return;
        gatt.close();
        gatt = null;
    }

    /**
     * Does nothing when the SSID dialog was never opened, since wifiScanReceiver is only created
     * in initWifi.
     */
    public void unregisterWifiReceiver() {
        if (wifiScanReceiver != null) {
            wifiScanReceiver.unregister(context);
        }
    }

    private boolean isBluetoothReady() {
        return bluetoothManager != null && bluetoothAdapter != null;
    }

    private boolean supportsBle() {
        return context.getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    private boolean isBluetoothEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * On KitKat and later it reads LOCATION_MODE and treats any value other than LOCATION_MODE_OFF
     * as on; a missing setting counts as off. Older versions count location as on when the
     * allowed-providers string is non-empty.
     */
    private boolean isLocationEnabled() {
        if (SdkUtils.isKitKatOrLater()) {
            try {
                int locationMode = Settings.Secure.getInt(context.getContentResolver(),
                        Settings.Secure.LOCATION_MODE);
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            String locationProviders = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * The checks run in a fixed order: BLE support, adapter present, Bluetooth on, location on.
     * The first to fail reports its own listener event and no scan starts. With no listener or
     * adapter it returns without any event.
     */
    public void startScan(boolean timeout) {
        if (listener == null || bluetoothAdapter == null) return;

        if (!supportsBle()) {
            listener.onBleUnsupported();
            return;
        }

        if (!isBluetoothReady()) {
            listener.onBluetoothUnavailable();
            return;
        }

        if (!isBluetoothEnabled()) {
            listener.onBluetoothDisabled();
            return;
        }

        if (!isLocationEnabled()) {
            listener.onLocationDisabled();
            return;
        }

        // Stops any running scan before scanCallback is replaced. Otherwise the old callback
        // object would be lost and its scan could no longer be stopped.
        stopScan();

        if (SdkUtils.isLollipopOrLater()) {
            // A new callback on each start; every result goes straight to onDeviceFound with no
            // name or service filter, so the listener picks the device.
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    listener.onDeviceFound(result.getDevice());
                }
            };
            bluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
        } else {
            bluetoothAdapter.startLeScan(leScanCallback);
        }

        scanning = true;
        listener.onScanStarted();

        // Without a timeout the scan runs until stopScan is called. With one, onScanTimeout stops
        // it after scanTimeoutMs.
        if (timeout) {
            scanTimeoutHandler = new Handler();
            scanTimeoutHandler.postDelayed(scanTimeoutRunnable, scanTimeoutMs);
        }
    }

    /**
     * Runs from the handler created in startScan. It stops the scan first, so the listener sees
     * scanning already finished.
     */
    private void onScanTimeout() {
        stopScan();
        listener.onScanTimeout();
    }

    /**
     * The pending timeout is removed even when no scan is running, so a late timeout cannot fire
     * after a manual stop.
     */
    public void stopScan() {
        if (scanTimeoutHandler != null) {
            scanTimeoutHandler.removeCallbacks(scanTimeoutRunnable);
        }
        if (!scanning || bluetoothAdapter == null) return;
        scanning = false;

        if (SdkUtils.isLollipopOrLater()) {
            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
        } else {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    /**
     * Returns false when there was never a connection or disconnect has cleared connectedDevice.
     * Otherwise it reports gatt.connect's result and marks the state as connecting on success.
     */
    public boolean reconnect() {
        if (gatt == null || connectedDevice == null) return false;
        boolean reconnected = gatt.connect();
        if (reconnected) {
            connectionState = BluetoothProfile.STATE_CONNECTING;
        }
        return reconnected;
    }

    private void notifyConnected() {
        listener.onGattConnected(gatt);
    }

    /**
     * Reconnecting to the same address reuses the gatt and keeps the characteristics found before.
     * Any other device, or a failed gatt.connect on the same one, clears all characteristics and
     * opens a new connection.
     */
    public void connectDevice(BluetoothDevice device) {
        if (device == null) {
            LogUtils.log(Log.ERROR, BleManager.class.getSimpleName(), "Requested Bluetooth Device is Null");
            return;
        }

        // Check if we are trying to reconnect to a previously
        // Connected Bluetooth Device.
        if (gatt != null && connectedDevice != null &&
                connectedDevice.getAddress().equals(device.getAddress())) {
            // Trying to reconnect to the device
            if (gatt.connect()) {
                // On this reuse path the listener hears onGattConnected at once, and services are
                // discovered again, which refreshes the stored characteristics.
                connectedDevice = device;
                connectionState = BluetoothProfile.STATE_CONNECTING;
                gatt.discoverServices();
                handler.post(() -> notifyReconnected());
                return;
            }
        }

        // Trying to interact with a new device
        authCharacteristic = null;
        oauthCharacteristic = null;
        ssidCharacteristic = null;
        pskCharacteristic = null;
        versionCharacteristic = null;
        debugCharacteristic = null;
        factoryResetCharacteristic = null;
        updateCharacteristic = null;
        // autoConnect is false, so Android makes a direct connection attempt. Results come through
        // gattCallback, and because the characteristics were cleared above,
        // hasRequiredCharacteristics stays false until discovery on this device finishes.
        gatt = device.connectGatt(context, false, gattCallback);
        connectedDevice = device;
        connectionState = BluetoothProfile.STATE_CONNECTING;
    }

    private void notifyReconnected() {
        listener.onGattConnected(gatt);
    }

    /**
     * Only asks the stack to disconnect. The gatt is closed later in onConnectionStateChange when
     * STATE_DISCONNECTED arrives.
     */
    public void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
        }
        connectedDevice = null;
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
    }

    /**
     * Needs service discovery to have finished on the current device. If any of the four setup
     * characteristics is missing, the listener gets onSetupResult(false) and nothing is written.
     */
    public void startSetup() {
        if (!hasRequiredCharacteristics()) {
            LogUtils.log(Log.ERROR, "BLE-Manager", "Acme Zephyr didn't advertise " +
                    "all of the Required Setup Configuration Characteristics");
            LogUtils.log(Log.ERROR, "BLE-Manager", "Ignoring Acme Zephyr Setup Configuration Step");
            handler.post(() -> notifySetupSkipped());
            return;
        }
        handler.post(() -> notifySetupReady());
        // The auth queue is filled now, but nothing is written until the SSID, password and token
        // have all been gathered.
        initAuthQueue();
        scheduleSsidPrompt();
    }

    private void notifySetupSkipped() {
        listener.onSetupResult(/*isSuccess:*/false);
    }

    private void notifySetupReady() {
        listener.onSetupReady();
    }

    /**
     * Runs after each successful write in control mode. The first call, after the auth write,
     * sends the pending command, which resets it to NONE. The call after that command's write
     * finds NONE and disconnects.
     */
    private void executeCommand() {
        if (pendingCommand == PendingCommand.DEBUG) {
            sendDebug();
        } else if (pendingCommand == PendingCommand.RESET) {
            sendFactoryReset();
        } else if (pendingCommand == PendingCommand.UPDATE) {
            sendUpdate();
        } else {
            // Disconnecting otherwise
            disconnect();
        }
    }

    /**
     * The written characteristic tells which queue's head to drop. The method then writes the head
     * of the first non-empty queue, so exactly one write is in flight at a time. Example: SSID
     * "HomeNet" queues [1, "HomeNet"]; after the auth write, 1 is written, then "HomeNet", then
     * the password chunks.
     */
    private void writeNextInQueue(BluetoothGattCharacteristic writtenCharacteristic) {
        if (writtenCharacteristic != null) {
            if (authUuid.equals(writtenCharacteristic.getUuid())) {
                if (authQueue != null && !authQueue.isEmpty()) {
                    authQueue.poll();
                }
            } else if (ssidUuid.equals(writtenCharacteristic.getUuid())) {
                if (ssidQueue != null && !ssidQueue.isEmpty()) {
                    ssidQueue.poll();
                }
            } else if (pskUuid.equals(writtenCharacteristic.getUuid())) {
                if (pskQueue != null && !pskQueue.isEmpty()) {
                    pskQueue.poll();
                }
            } else if (oauthTokenUuid.equals(writtenCharacteristic.getUuid())) {
                if (oauthQueue != null && !oauthQueue.isEmpty()) {
                    oauthQueue.poll();
                }
            }
        }

        // A queue is only used if its characteristic was found; otherwise that queue is skipped
        // and never drained. The fixed order auth, SSID, PSK, token is the order the device
        // receives the settings.
        if (authQueue != null && !authQueue.isEmpty() && authCharacteristic != null) {
            LogUtils.log(Log.INFO, "BLE", "Writing to AUTH Queue");
            LogUtils.log(Log.INFO, "BLE", "Value : " + authQueue.peek());
            writeValue(authCharacteristic, authQueue.peek());
            return;
        }

        if (ssidQueue != null && !ssidQueue.isEmpty() && ssidCharacteristic != null) {
            LogUtils.log(Log.INFO, "BLE", "Writing to SSID Queue");
            LogUtils.log(Log.INFO, "BLE", "Value : " + ssidQueue.peek());
            writeValue(ssidCharacteristic, ssidQueue.peek());
            return;
        }

        if (pskQueue != null && !pskQueue.isEmpty() && pskCharacteristic != null) {
            LogUtils.log(Log.INFO, "BLE", "Writing to PSK Queue");
            // Password and token values are logged as hidden, unlike the SSID.
            LogUtils.log(Log.INFO, "BLE", "Value : <hidden>");
            writeValue(pskCharacteristic, pskQueue.peek());
            return;
        }

        if (oauthQueue != null && !oauthQueue.isEmpty() && oauthCharacteristic != null) {
            LogUtils.log(Log.INFO, "BLE", "Writing to OAuth Token Queue");
            LogUtils.log(Log.INFO, "BLE", "Value : <hidden>");
            writeValue(oauthCharacteristic, oauthQueue.peek());
            return;
        }

        // All queues have been written, so
        // let the caller know that we're done configuring Zephyr
        LogUtils.log(Log.INFO, "BLE", "Writing to BLE Device Configuration is DONE");
        // Reached only when every queue is empty or has no characteristic, which means the whole
        // configuration has been written.
        handler.post(() -> notifyConfigWritten());
    }

    private void notifyConfigWritten() {
        listener.onSetupResult(/*isSuccess:*/true);
    }

    /**
     * One fixed value, the same one sendCommand writes before a control command.
     */
    private void initAuthQueue() {
        authQueue = new LinkedList<>();
        authQueue.add("foo");
    }

    /**
     * The token request runs with MAIN_THREAD dispatch for its result. On success the token is
     * chunked into oauthQueue before the callback starts the writes.
     */
    private void fetchOAuthToken(OAuthTokenListener callback) {
        PrintApiService.getInstance()
                .loadReauthorizedToken(zephyrClientTypeId, new ValueTask<String>(ThreadDispatcher.ThreadMode.MAIN_THREAD) {
                    @Override
                    public void onSuccess(String result) {
                        oauthQueue = new LinkedList<>(splitIntoChunks(result));
                        if (callback != null) {
                            callback.onOAuthTokenFetched();
                        }
                    }

                    @Override
                    public void onError(Exception ex) {
                        // A failed token request ends setup with onSetupResult(false), and the
                        // queues filled so far are never written.
                        LogUtils.logWithException(Log.ERROR, "BLE-MANAGER", "Reading OAuth Token Data Failed", ex);
                        if (listener != null) {
                            listener.onSetupResult(/*isSuccess:*/false);
                        }
                    }

                    @Override
                    public void onCancelled() {
                        // Do nothing if the result was cancelled
                    }
                });
    }

    /**
     * The typed password goes to queuePassword only after the dialog is confirmed with a non-empty
     * value.
     */
    private void promptPassword() {
        showPasswordDialog(password -> queuePassword(password));
    }

    /**
     * Opens the password dialog 1 s after the SSID step, giving the SSID dialog time to close
     * first.
     */
    private void schedulePasswordPrompt() {
        handler.postDelayedReplacing(() -> promptPassword(), 1000L);
    }

    /**
     * The token is fetched only after the password, so the writes can start once everything is
     * known.
     */
    private void queuePassword(String password) {
        LogUtils.log(Log.INFO, "BLE", "Password : <hidden>");
        pskQueue = new LinkedList<>(splitIntoChunks(password));
        // Null marks a fresh start with nothing to drop, so the first write is the head of
        // authQueue.
        fetchOAuthToken(() -> writeNextInQueue(null));
    }

    /**
     * Returns if the dialog is already showing, so a second prompt cannot stack a second dialog.
     */
    private void showPasswordDialog(WifiPasswordListener listener) {
        if (passwordDialog != null && passwordDialog.isShowing()) return;

        View dialogView = LayoutInflater.from(context).
                inflate(R.layout.zephyr_fragment_password_dialog, null, false);

        MaterialEditText inputView = (MaterialEditText) dialogView
                .findViewById(R.id.passwordInput);
        ImageView showPasswordButton = (ImageView) dialogView
                .findViewById(R.id.showPassword);

        passwordDialog = new CustomDialog(context);
        passwordDialog.setTitle("Enter Wifi Network Password");
        passwordDialog.setView(dialogView);
        passwordDialog.setPositiveButton(context.getString(R.string.ok), v -> onPasswordConfirm(inputView, listener, v));
        passwordDialog.setNegativeButton(context.getString(R.string.cancel), v -> onPasswordCancel(inputView, v));
        passwordDialog.show();
        showPasswordButton.setOnClickListener(v -> togglePasswordVisibility(inputView, v));
    }

    /**
     * An empty password keeps the dialog open with an error; otherwise the keyboard is hidden
     * before the delayed submit.
     */
    private void onPasswordConfirm(MaterialEditText inputView,
                                   WifiPasswordListener listener,
                                   View view) {
        String password = inputView.getText().toString();
        if (password.isEmpty()) {
            inputView.setError("Required for Acme Zephyr Configuration");
            return;
        }
        UiHelper.hideKeyboard(context, inputView);
        // The submit runs 500 ms later, after the keyboard has gone.
        handler.postDelayedReplacing(() -> submitPassword(listener, inputView), 500L);
    }

    /**
     * Reads the field again when the delayed submit runs, so text typed during the delay is
     * included.
     */
    private void submitPassword(WifiPasswordListener listener,
                                MaterialEditText editText) {
        listener.onWifiPasswordEntered(editText.getText().toString());
        passwordDialog.dismiss();
    }

    /**
     * Cancelling ends setup through onSetupCancelled, and no queue is written.
     */
    private void onPasswordCancel(MaterialEditText inputView,
                                  View view) {
        UiHelper.hideKeyboard(context, inputView);
        handler.postDelayedReplacing(() -> cancelPasswordDialog(), 500L);
    }

    private void cancelPasswordDialog() {
        listener.onSetupCancelled();
        passwordDialog.dismiss();
    }

    /**
     * Switches between masked and plain text. The cursor is then moved back to the end, because
     * changing the transformation can move it.
     */
    private static void togglePasswordVisibility(MaterialEditText editText, View view) {
        if (editText.getTransformationMethod() instanceof PasswordTransformationMethod) {
            editText.setTransformationMethod(null);
        } else {
            editText.setTransformationMethod(new PasswordTransformationMethod());
        }
        editText.setSelection(editText.getText().length());
    }

    private void promptSsid() {
        showSsidDialog(ssid -> queueSsid(ssid));
    }

    private void scheduleSsidPrompt() {
        handler.postDelayedReplacing(() -> promptSsid(), 1000L);
    }

    /**
     * Logs the SSID in plain text, then moves on to the password prompt.
     */
    private void queueSsid(String ssid) {
        LogUtils.log(Log.INFO, "BLE", "SSID : " + ssid);
        ssidQueue = new LinkedList<>(splitIntoChunks(ssid));
        schedulePasswordPrompt();
    }

    /**
     * Calls initWifi each time the dialog opens, which registers the scan receiver and turns Wi-Fi
     * on. The network list stays empty until WifiScanReceiver gets results.
     */
    private void showSsidDialog(WifiSsidListener listener) {
        initWifi();
        String title = context.getString(R.string.title_zephyr_wifi_ssid);

        View dialogView = LayoutInflater.from(context).
                inflate(R.layout.zephyr_fragment_ssid_layout, null, false);

        ListView wifiList = (ListView) dialogView.
                findViewById(R.id.ssidListView);

        ssidProgressBar = (MaterialProgressBar) dialogView.
                findViewById(R.id.ssidProgressBar);

        noDataTextView = (TextView) dialogView.
                findViewById(R.id.noDataTextView);

        wifiListAdapter = new WifiNetworkAdapter();
        wifiList.setAdapter(wifiListAdapter);

        ssidDialog = new CustomDialog(context);
        ssidDialog.setTitle(title);
        ssidDialog.setView(dialogView);
        ssidDialog.setNegativeButton(R.string.cancel, v -> onSsidDialogCancel(v));
        ssidDialog.show();

        // Tapping a network submits its SSID after a 500 ms delay, then the dialog is dismissed.
        wifiListAdapter.setClickListener(ssid -> scheduleSsidSelection(listener, ssid));

        // Results arrive later through WifiScanReceiver; the boolean returned here is only logged.
        boolean scanStatus = wifiManager.startScan();
        LogUtils.log(Log.INFO, "Wifi Scan", "Wifi Scan " + (scanStatus ? "Started Successfully " : "Couldn't be Started"));
    }

    /**
     * Cancelling the SSID step ends setup through onSetupCancelled after a 500 ms delay.
     */
    private void onSsidDialogCancel(View view) {
        handler.postDelayedReplacing(() -> cancelSsidDialog(), 500L);
    }

    private void cancelSsidDialog() {
        listener.onSetupCancelled();
        ssidDialog.dismiss();
    }

    private void scheduleSsidSelection(WifiSsidListener listener, String text) {
        handler.postDelayedReplacing(() -> submitSsid(listener, text), 500L);
    }

    private void submitSsid(WifiSsidListener listener, String ssid) {
        listener.onWifiSsidSelected(ssid);
        ssidDialog.dismiss();
    }

    /**
     * An Integer, the chunk count, is written as one unsigned byte at offset 0, and a String as
     * its text. Any other value type is not written, and the log shows false. Completion arrives
     * in onCharacteristicWrite.
     */
    private void writeValue(BluetoothGattCharacteristic characteristic,
                            Object value) {
        int formatType = BluetoothGattCharacteristic.FORMAT_UINT8;
        boolean writeResult = false;

        if (value instanceof Integer) {
            characteristic.setValue((int) value, formatType, /*offset: */0);
            writeResult = gatt.writeCharacteristic(characteristic);
        } else if (value instanceof String) {
            characteristic.setValue((String) value);
            writeResult = gatt.writeCharacteristic(characteristic);
        }
        LogUtils.log(Log.INFO, "BLE-MANAGER", "Sending write Request : isSuccess : " + writeResult);
    }

    // The first element is the chunk count, followed by chunks of at most 20 characters
    private ArrayList<Object> splitIntoChunks(String source) {
        ArrayList<Object> chunks = new ArrayList<>();
        // A blank source gives an empty list, so that queue is empty and writeNextInQueue moves
        // past that characteristic.
        if (AppUtils.isBlank(source)) return chunks;
        int chunkSize = 20;
        // Worked example for 45 characters: total = 45 / 20 + 1 = 3. The chunks are [0,20),
        // [20,40) and [40,45), giving the list [3, c0, c1, c2]. The last chunk always ends at
        // source.length().
        final int total = source.length() / chunkSize + 1;
        chunks.add(total);
        for (int i = 0; i < total; i++) {
            chunks.add(source.substring(i * chunkSize, (i == total - 1) ? source.length() : (i + 1) * chunkSize));
        }
        return chunks;
    }

    /**
     * All four must exist for startSetup to run; a device missing any one is skipped.
     */
    private boolean hasRequiredCharacteristics() {
        return authCharacteristic != null &&
                oauthCharacteristic != null &&
                ssidCharacteristic != null &&
                pskCharacteristic != null;
    }

    /**
     * Android calls these methods on its own binder thread. That is why listener notifications are
     * mostly posted through handler instead of called directly.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            LogUtils.log(Log.INFO, "onConnectionStateChange", "Status: " + status);

            // The new state is stored before the switch, so states other than connected and
            // disconnected are also recorded.
            connectionState = newState;

            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    LogUtils.log(Log.INFO, "gattCallback", "STATE_CONNECTED");
                    // Discovery starts as soon as the link is up. Its results arrive later in
                    // onServicesDiscovered.
                    gatt.discoverServices();
                    handler.post(() -> notifyGattConnected(gatt));
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    LogUtils.log(Log.ERROR, "gattCallback", "STATE_DISCONNECTED");
                    handler.post(() -> notifyDisconnected());
                    // onDisconnected called, therefore gatt should be cleaned
                    if (gatt == BleManager.this.gatt) {
                        // When the disconnected gatt is the current one, releaseGatt closes it and
                        // sets the field to null, so the next connectDevice opens a new
                        // connection. A stale gatt from an earlier connection is only closed.
                        releaseGatt();
                    } else {
                        gatt.close();
                    }
                    break;
                default:
                    LogUtils.log(Log.ERROR, "gattCallback", "STATE_OTHER");
            }
        }

        private void notifyGattConnected(BluetoothGatt gatt) {
            listener.onGattConnected(gatt);
        }

        private void notifyDisconnected() {
            listener.onDisconnected();
        }

        // The status is not checked. Whatever services are present are scanned for the setup
        // service.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            discoverZephyrServices(gatt);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            LogUtils.log(Log.INFO, "onCharacteristicRead", characteristic.getUuid().toString());
            // Only the version characteristic is reported. Its read is started during discovery,
            // and a failed read produces no event.
            if (versionUuid.equals(characteristic.getUuid())) {
                if (listener != null && status == BluetoothGatt.GATT_SUCCESS) {
                    listener.onValueRead(characteristic.getStringValue(0));
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            LogUtils.log(Log.INFO, "onCharacteristicWrite", characteristic.getUuid().toString());

            // A failed write is logged and reported as onSetupResult(false) in both modes. The
            // queue head is not removed and nothing further is written, so the chain stops here.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                LogUtils.log(Log.ERROR, "BLE-MANAGER", "Write Operation Failed, Status : " + status);
                LogUtils.log(Log.ERROR, "BLE-MANAGER", "Write Operation Failed, Service : " + characteristic.getService().getUuid().toString());
                LogUtils.log(Log.ERROR, "BLE-MANAGER", "Write Operation Failed, Characteristic : " + characteristic.getUuid().toString());
                LogUtils.log(Log.ERROR, "BLE-MANAGER", "Write Operation Failed, String Value : " + characteristic.getStringValue(0));
                LogUtils.log(Log.ERROR, "BLE-MANAGER", "Write Operation Failed, Integer Value : " + characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));

                handler.post(() -> notifyWriteFailed());
                return;
            }
            if (mode == BleMode.SETUP_CONFIGURATION) {
                writeNextInQueue(characteristic);
            } else if (mode == BleMode.HARDWARE_CONTROL) {
                executeCommand();
            }
        }

        private void notifyWriteFailed() {
            listener.onSetupResult(/*isSuccess: */false);
        }
    };

    /**
     * The listener gets onServiceDiscoveryComplete only when the setup service is present. Without
     * it the characteristics stay null and no completion event is sent.
     */
    private void discoverZephyrServices(BluetoothGatt gatt) {
        for (BluetoothGattService service : gatt.getServices()) {
            LogUtils.log(Log.INFO, "onServicesDiscovered", "Service UUID : " + service.getUuid().toString());
            if (serviceUuid.equals(service.getUuid())) {
                LogUtils.log(Log.INFO, "onServicesDiscovered", "We found the Zephyr Service UUID : " + service.getUuid().toString());
                // Discover Service Characteristics
                for (BluetoothGattCharacteristic character : service.getCharacteristics()) {
                    LogUtils.log(Log.INFO, "onServicesDiscovered", "Service Characteristic UUID : " + character.getUuid().toString());
                    if (authUuid.equals(character.getUuid())) {
                        LogUtils.log(Log.INFO, "BLE Manager", "Found AUTH Characteristic");
                        authCharacteristic = character;
                        continue;
                    }
                    if (oauthTokenUuid.equals(character.getUuid())) {
                        LogUtils.log(Log.INFO, "BLE Manager", "Found OAUTH TOKEN Characteristic");
                        oauthCharacteristic = character;
                        continue;
                    }
                    if (pskUuid.equals(character.getUuid())) {
                        LogUtils.log(Log.INFO, "BLE Manager", "Found PSK Characteristic");
                        pskCharacteristic = character;
                        continue;
                    }
                    if (ssidUuid.equals(character.getUuid())) {
                        LogUtils.log(Log.INFO, "BLE Manager", "Found SSID Characteristic");
                        ssidCharacteristic = character;
                        continue;
                    }
                    if (versionUuid.equals(character.getUuid())) {
                        LogUtils.log(Log.INFO, "BLE Manager", "Found VERSION Characteristic");
                        versionCharacteristic = character;
                        // The version value is read right away through the current gatt field; the
                        // result arrives in onCharacteristicRead.
                        this.gatt.readCharacteristic(character);
                        continue;
                    }
                    if (debugUuid.equals(character.getUuid())) {
                        LogUtils.log(Log.INFO, "BLE Manager", "Found DEBUG Characteristic");
                        debugCharacteristic = character;
                        continue;
                    }
                    if (factoryResetUuid.equals(character.getUuid())) {
                        LogUtils.log(Log.INFO, "BLE Manager", "Found FACTORY RESET Characteristic");
                        factoryResetCharacteristic = character;
                        continue;
                    }
                    if (updateUuid.equals(character.getUuid())) {
                        LogUtils.log(Log.INFO, "BLE Manager", "Found UPDATE Characteristic");
                        updateCharacteristic = character;
                        continue;
                    }
                }
                LogUtils.log(Log.INFO, "BLE Manager", "Service Discovery Finished");
                handler.post(() -> notifyServiceDiscoveryComplete());
            }
        }
    }

    private void notifyServiceDiscoveryComplete() {
        listener.onServiceDiscoveryComplete();
    }

    /**
     * Older-API scan callback; results go to the listener unfiltered, the same as the newer
     * callback.
     */
    private void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        listener.onDeviceFound(device);
    }

    /**
     * Used by the disconnect callback; it sets the field to null so later calls see no connection.
     */
    private void releaseGatt() {
        if (gatt == null) {
            return;
        }
        gatt.close();
        gatt = null;
    }

    /**
     * Writes the auth value first and stores the command. The command itself is written only after
     * the auth write completes, in executeCommand, and only in HARDWARE_CONTROL mode.
     */
    public void sendCommand(PendingCommand command) {
        if (authCharacteristic == null) {
            LogUtils.log(Log.ERROR, "BLE Manager", "Auth Characteristic is null, ignoring the Write Command");
            return;
        }

        pendingCommand = command;
        writeValue(authCharacteristic, "foo");
    }

    /**
     * Writes the update value and resets pendingCommand, so the completion of this write leads
     * executeCommand to disconnect.
     */
    public void sendUpdate() {
        if (gatt == null || updateCharacteristic == null) {
            return;
        }
        writeValue(updateCharacteristic, "update");
        pendingCommand = PendingCommand.NONE;
    }

    /**
     * Same pattern as sendUpdate, using the factory-reset characteristic and its value.
     */
    public void sendFactoryReset() {
        if (gatt == null || factoryResetCharacteristic == null) {
            return;
        }
        writeValue(factoryResetCharacteristic, "reset");
        pendingCommand = PendingCommand.NONE;
    }

    /**
     * Same pattern as sendUpdate, using the debug characteristic and its value.
     */
    public void sendDebug() {
        if (gatt == null || debugCharacteristic == null) {
            return;
        }
        writeValue(debugCharacteristic, "debug");
        pendingCommand = PendingCommand.NONE;
    }

    /**
     * Lets callers check which characteristics the last discovery found before offering a command.
     */
    public boolean hasAuthCharacteristic() {
        return authCharacteristic != null;
    }

    public boolean hasVersionCharacteristic() {
        return versionCharacteristic != null;
    }

    public boolean hasDebugCharacteristic() {
        return debugCharacteristic != null;
    }

    public boolean hasFactoryResetCharacteristic() {
        return factoryResetCharacteristic != null;
    }

    public boolean hasUpdateCharacteristic() {
        return updateCharacteristic != null;
    }

    // WiFi Scan Receiver that will receive the results from the wifiManager
    // when the WiFi scan was successful
    public class WifiScanReceiver extends BroadcastReceiver {

        /**
         * Guards both directions, because unregistering a receiver that is not registered throws
         * IllegalArgumentException.
         */
        private boolean registered = false;

        public void register(Context context) {
            if (registered) return;
            context.registerReceiver(this, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            registered = true;
        }

        public void unregister(Context context) {
            if (!registered) return;
            context.unregisterReceiver(this);
            registered = false;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                List<android.net.wifi.ScanResult> scanResults = wifiManager.getScanResults();
                if (wifiListAdapter != null) wifiListAdapter.setResults(scanResults);
                // We can now hide the ProgressBar
                if (scanResults != null && scanResults.size() > 0 && ssidProgressBar != null) {
                    ssidProgressBar.setVisibility(View.GONE);
                }
                if (scanResults == null || scanResults.size() == 0) {
                    // Show the noDataTextView
                    noDataTextView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Chosen in getInstance; it decides how onCharacteristicWrite continues after a successful
     * write.
     */
    public enum BleMode {
        SETUP_CONFIGURATION, // BLE Manager was summoned for the purpose of configuring WiFi
        HARDWARE_CONTROL // BLE Manager was summoned for the purpose of interacting with the Hardware UUIDs
    }

    /**
     * Callbacks for scan, connection, discovery, setup and environment events.
     */
    public interface BleEventListener {
        void onScanStarted();

        void onDeviceFound(BluetoothDevice device);

        void onScanTimeout();

        void onGattConnected(BluetoothGatt gatt);

        void onServiceDiscoveryComplete();

        void onValueRead(String value);

        void onSetupResult(boolean success);

        void onSetupCancelled();

        void onDisconnected();

        void onLocationDisabled();

        void onBluetoothUnavailable();

        void onBleUnsupported();

        void onBluetoothDisabled();

        void onSetupReady();
    }

    /**
     * Signals that the token has been chunked into oauthQueue and the writes can start.
     */
    private interface OAuthTokenListener {
        void onOAuthTokenFetched();
    }

    private interface WifiSsidListener {
        void onWifiSsidSelected(String ssid);
    }

    private interface WifiPasswordListener {
        void onWifiPasswordEntered(String password);
    }

    /**
     * NONE is the resting value, and executeCommand treats it as a request to disconnect.
     */
    public enum PendingCommand {
        RESET,
        UPDATE,
        DEBUG,
        NONE,
    }

}
