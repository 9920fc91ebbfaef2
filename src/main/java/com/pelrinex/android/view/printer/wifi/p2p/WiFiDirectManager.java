/*
 * Wraps the platform Wi-Fi P2P service in a lazily created singleton that finds printer peers,
 * connects to one, and resolves its address for IPP printing. register installs
 * WiFiDirectBroadcastReceiver, which calls back into this instance. startDiscovery works only
 * after a state broadcast has set the connected flag, and peer lists return through
 * onPeersAvailable to the PeersCallback. connect stores the chosen printer and callback once the
 * platform accepts the request; onConnectionInfoAvailable later fills in the group owner's
 * address. Results reach callers through the nested callback interfaces, with platform reason
 * codes turned into localized messages.
 */
package com.pelrinex.android.view.printer.wifi.p2p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

import com.pelrinex.android.base.BreezyApplication;
import com.pelrinex.print.R;
import com.pelrinex.print.api.AsyncRunner;
import com.pelrinex.print.models.ConnectionType;
import com.pelrinex.print.models.Printer;
import com.pelrinex.print.util.LogUtils;

import java.util.ArrayList;

public class WiFiDirectManager extends AsyncRunner implements WifiP2pManager.ConnectionInfoListener,
        WifiP2pManager.PeerListListener {

    private static final String WIFI_P2P_DISCOVERY = "Wi-Fi Direct Discovery";

    private WifiP2pManager wifiP2pManager;
    private WifiP2pManager.Channel channel;
    /**
     * Holds the receiver from the most recent register call; unregister removes that one.
     */
    private BroadcastReceiver receiver = null;
    /**
     * Shared instance, created on the first getInstance call; the private constructor leaves
     * getInstance as the only way to obtain one.
     */
    private static WiFiDirectManager instance;
    private final IntentFilter intentFilter = new IntentFilter();
    /**
     * Receives peer results; cleared by unregister so later results go nowhere.
     */
    private PeersCallback peersCallback;
    /**
     * Starts false and is set only by the receiver's state broadcast; startDiscovery refuses to
     * run while it is false.
     */
    private boolean connected = false;

    /**
     * This field and connectedPrinter are set only when connect succeeds, and are cleared on
     * connect failure and on disconnect. onConnectionInfoAvailable ignores info while either is
     * null.
     */
    private ConnectionCallback connectionCallback = null;
    private Printer connectedPrinter = null;

    private WiFiDirectManager() {
        super();


        //  Indicates a change in the Wi-Fi P2P status.
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);

        // Indicates a change in the list of available peers.
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);

        // Indicates the state of Wi-Fi P2P connectivity has changed.
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);

        // Indicates this device's details have changed.
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

        // The service and channel are obtained once, with the application context and main looper,
        // so platform listener callbacks run on the main thread.
        wifiP2pManager = (WifiP2pManager) BreezyApplication.getInstance().getSystemService(Context
                .WIFI_P2P_SERVICE);

        channel = wifiP2pManager.initialize(BreezyApplication.getInstance(), BreezyApplication.getInstance()
                .getMainLooper(), null);
    }


    /**
     * Creates a fresh receiver bound to the same service and channel and registers it for the four
     * filtered actions. Only then does it store the callback, so results can be sent to it.
     */
    public void register(PeersCallback peersCallback) {
        receiver = new WiFiDirectBroadcastReceiver(wifiP2pManager, channel,
                BreezyApplication.getInstance());
        BreezyApplication.getInstance().registerReceiver(receiver, intentFilter);
        setPeersCallback(peersCallback);

    }

    /**
     * Dropping the peers callback means peer results that arrive after unregistering are
     * discarded.
     */
    public void unregister() {

        BreezyApplication.getInstance().unregisterReceiver(receiver);
        setPeersCallback(null);

    }

    public static WiFiDirectManager getInstance() {
        if (null == instance) {
            instance = new WiFiDirectManager();
        }

        return instance;
    }

    public void setPeersCallback(PeersCallback peersCallback) {
        this.peersCallback = peersCallback;
    }

    public void setConnected(boolean isConnected) {
        this.connected = isConnected;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Reuses the empty-list path of onPeersAvailable, so the callback receives null.
     */
    public void notifyNoPeers() {
        onPeersAvailable(null);
    }

    @Override
    public void onPeersAvailable(WifiP2pDeviceList peers) {

        // A null list, a missing device list and an empty one all give the callback null rather
        // than an empty list. If peers exist but none pass the filter below, the callback gets an
        // empty list instead: three peers with none matching gives a list of size zero.
        if (null == peers || null == peers.getDeviceList() || 0 == peers.getDeviceList().size()) {

            if (null != peersCallback) {
                peersCallback.onPeersFound(null);
            }
            return;

        }

        ArrayList<Printer> matchedPeers = new ArrayList<>();

        for (WifiP2pDevice wifiP2pDevice : peers.getDeviceList()) {

            // Keeps only peers whose primary device type string begins with "3"; every other peer
            // is skipped without logging.
            if (!wifiP2pDevice.primaryDeviceType.startsWith("3")) {
                continue;
            }

            LogUtils.log(Log.DEBUG, WIFI_P2P_DISCOVERY, "onPeersAvailable : " + wifiP2pDevice.deviceName +
                    " : " + wifiP2pDevice.deviceAddress + " : " + wifiP2pDevice.status);

            LogUtils.log(Log.DEBUG, WIFI_P2P_DISCOVERY, "onPeersAvailable : " + wifiP2pDevice.toString());

            // Each kept peer becomes a Printer carrying its address, name (used again as the
            // display name), P2P status and WIFI_DIRECT type. disconnect later uses that status to
            // pick how to tear down.
            Printer printer = new Printer();

            printer.setDeviceAddress(wifiP2pDevice.deviceAddress);
            printer.setDeviceName(wifiP2pDevice.deviceName);
            printer.setDeviceStatus(wifiP2pDevice.status);
            printer.setPrintTargetType(ConnectionType.WIFI_DIRECT);
            printer.setDisplayName(wifiP2pDevice.deviceName);
            matchedPeers.add(printer);
        }

        if (null != peersCallback) {
            peersCallback.onPeersFound(matchedPeers);
        }

    }

    /**
     * Only the BUSY, ERROR and P2P_UNSUPPORTED codes have messages; any other code yields an empty
     * string.
     */
    private String getFailureMessage(int reasonCode) {

        String message = "";

        if (reasonCode == WifiP2pManager.BUSY) {
            message = BreezyApplication.getInstance().getString(R.string.wifi_p2p_manager_busy);
        } else if (reasonCode == WifiP2pManager.ERROR) {
            message = BreezyApplication.getInstance().getString(R.string.wifi_p2p_manager_error);
        } else if (reasonCode == WifiP2pManager.P2P_UNSUPPORTED) {
            message = BreezyApplication.getInstance().getString(R.string.wifi_p2p_manager_p2p_unsupported);
        }

        return message;
    }


    /**
     * When the connected flag is false, the callback gets onStopped at once and the platform is
     * not called. onSuccess only means the request was accepted; the peers arrive later through
     * the PEERS_CHANGED broadcast, requestPeers and onPeersAvailable.
     */
    public void startDiscovery(DiscoveryCallback callback) {

        if (!connected) {

            if (null != callback) {
                callback.onStopped();
            }

            return;
        }

        wifiP2pManager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {

                LogUtils.log(Log.DEBUG, WIFI_P2P_DISCOVERY, "Discovery Started");

                if (null != callback) {
                    callback.onDiscoveryStarted();
                }

            }

            @Override
            public void onFailure(int reasonCode) {

                LogUtils.log(Log.DEBUG, WIFI_P2P_DISCOVERY, "Could not Start the Discovery : Reason : " +
                        reasonCode);

                if (null != callback) {
                    callback.onDiscoveryFailed(getFailureMessage(reasonCode));
                }

            }
        });
    }


    /**
     * With no platform service the method returns without notifying the callback.
     */
    public void stopDiscovery(StopDiscoveryCallback callback) {

        if (null == wifiP2pManager) {
            return;
        }

        wifiP2pManager.stopPeerDiscovery(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {

                LogUtils.log(Log.DEBUG, WIFI_P2P_DISCOVERY, "Discovery Stopped");
                if (null != callback) {
                    callback.onDiscoveryStopped();
                }

            }

            @Override
            public void onFailure(int reasonCode) {

                LogUtils.log(Log.DEBUG, WIFI_P2P_DISCOVERY, "Could not stop the Peer Discovery : Reason " +
                        ": " + reasonCode);

                if (null != callback) {
                    callback.onStopDiscoveryFailed(getFailureMessage(reasonCode));
                }
            }
        });
    }


    /**
     * The stored printer and callback are cleared before the null checks, so even a call that
     * returns early stops onConnectionInfoAvailable from reporting a pending connection.
     */
    public void disconnect(Printer printer, DisconnectCallback callback) {

        connectedPrinter = null;
        connectionCallback = null;

        if (null == wifiP2pManager || null == printer) {
            return;
        }

        // CONNECTED removes the whole P2P group. INVITED or AVAILABLE cancels the pending connect.
        // Any other status stored on the Printer does nothing, and the callback is never called.
        if (printer.getDeviceStatus() == WifiP2pDevice.CONNECTED) {

            wifiP2pManager.removeGroup(channel,
                    new WifiP2pManager.ActionListener() {

                        @Override
                        public void onFailure(int reasonCode) {
                            LogUtils.log(Log.DEBUG, WIFI_P2P_DISCOVERY, "Disconnect failed. Reason : " +
                                    reasonCode);
                            if (null != callback) {
                                callback.onDisconnectFailed(getFailureMessage(reasonCode));
                            }
                        }

                        @Override
                        public void onSuccess() {
                            LogUtils.log(Log.DEBUG, WIFI_P2P_DISCOVERY, "Connection Aborted");
                            if (null != callback) {
                                callback.onDisconnected();
                            }
                        }
                    });

        } else if (printer.getDeviceStatus() == WifiP2pDevice.INVITED || printer.getDeviceStatus()
                == WifiP2pDevice.AVAILABLE) {

            wifiP2pManager.cancelConnect(channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    LogUtils.log(Log.DEBUG, WIFI_P2P_DISCOVERY, "Connection Aborted");
                    if (null != callback) {
                        callback.onDisconnected();
                    }
                }

                @Override
                public void onFailure(int reason) {
                    LogUtils.log(Log.DEBUG, WIFI_P2P_DISCOVERY, "Disconnect failed. Reason : " + reason);
                    if (null != callback) {
                        callback.onDisconnectFailed(getFailureMessage(reason));
                    }
                }
            });
        }


    }

    /**
     * A one-off query that does not touch connectedPrinter or connectionCallback; the answer is
     * passed to notifyConnectionInfo with the given printer and callback.
     */
    public void fetchConnectionInfo(final Printer printer, ConnectionCallback callback) {

        wifiP2pManager.requestConnectionInfo(channel, wifiP2pInfo -> {

            notifyConnectionInfo(callback, printer, wifiP2pInfo);

        });
    }

    private static void notifyConnectionInfo(ConnectionCallback callback, Printer printer,
                                             WifiP2pInfo wifiP2pInfo) {

        // No info, or info without a group owner address, is reported as a failure with a fixed
        // message.
        if (null == wifiP2pInfo || null == wifiP2pInfo.groupOwnerAddress) {
            if (null != callback) {
                callback.onConnectionFailed("Could not establish connection to selected printer");
            }

            return;
        }

        LogUtils.log(Log.DEBUG, WIFI_P2P_DISCOVERY, "onConnectionInfoAvailable : " + wifiP2pInfo.toString());
        LogUtils.log(Log.DEBUG, WIFI_P2P_DISCOVERY, "onConnectionInfoAvailable : GroupOwnerAddress : " +
                wifiP2pInfo.groupOwnerAddress);

        LogUtils.log(Log.DEBUG, WIFI_P2P_DISCOVERY, "onConnectionInfoAvailable : Connected Printer : " +
                printer.getDeviceAddress());

        printer.setIpAddress(wifiP2pInfo.groupOwnerAddress.getHostAddress());
        printer.setSupportedPrinterUri("ipp/print");

        if (null != callback) {
            callback.onPrinterConnected(printer);
        }

    }

    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo wifiP2pInfo) {

        if (null == connectionCallback || null == connectedPrinter) {
            return;
        }

        LogUtils.log(Log.DEBUG, WIFI_P2P_DISCOVERY, "onConnectionInfoAvailable : " + wifiP2pInfo.toString());
        LogUtils.log(Log.DEBUG, WIFI_P2P_DISCOVERY, "onConnectionInfoAvailable : GroupOwnerAddress : " +
                wifiP2pInfo.groupOwnerAddress);

        LogUtils.log(Log.DEBUG, WIFI_P2P_DISCOVERY, "onConnectionInfoAvailable : Connected Printer : " +
                connectedPrinter.getDeviceAddress());

        connectedPrinter.setIpAddress(wifiP2pInfo.groupOwnerAddress.getHostAddress());
        connectedPrinter.setSupportedPrinterUri("ipp/print");

        if (null != connectionCallback) {
            connectionCallback.onPrinterConnected(connectedPrinter);
        }

    }

    public void connect(final Printer printer, ConnectionCallback callback) {

        // The printer's MAC-style device address from discovery identifies the peer, and WPS
        // push-button setup is requested.
        WifiP2pConfig config = new WifiP2pConfig();

        config.deviceAddress = printer.getDeviceAddress();
        config.wps.setup = WpsInfo.PBC;

        wifiP2pManager.connect(channel, config, new WifiP2pManager.ActionListener() {

            // Success only means the request was accepted. The printer and callback are stored for
            // onConnectionInfoAvailable, and discovery is stopped without a listener.
            @Override
            public void onSuccess() {
                WiFiDirectManager.this.connectedPrinter = printer;
                WiFiDirectManager.this.connectionCallback = callback;
                WiFiDirectManager.this.wifiP2pManager.stopPeerDiscovery(
                        WiFiDirectManager.this.channel,
                        null);
            }

            @Override
            public void onFailure(int reason) {

                // On failure both stored fields are cleared so a stray connection-info callback
                // cannot report this printer.
                WiFiDirectManager.this.connectedPrinter = null;
                WiFiDirectManager.this.connectionCallback = null;
                LogUtils.log(Log.DEBUG, WIFI_P2P_DISCOVERY, "Connect failed. Reason : " + reason);
                if (null != callback) {
                    callback.onConnectionFailed(getFailureMessage(reason));
                }

            }
        });

    }


    /**
     * Gets null when there are no peers, or a list, possibly empty, of peers that passed the
     * device-type filter.
     */
    public interface PeersCallback {
        void onPeersFound(ArrayList<Printer> printers);
    }

    /**
     * onStopped is used only when startDiscovery runs before P2P is enabled.
     */
    public interface DiscoveryCallback {
        void onDiscoveryStarted();

        void onDiscoveryFailed(String reason);

        void onStopped();
    }

    /**
     * Shared by connect and fetchConnectionInfo; onPrinterConnected receives the printer with its
     * IP and URI already set.
     */
    public interface ConnectionCallback {
        void onPrinterConnected(Printer printer);

        void onConnectionFailed(String reason);
    }


    /**
     * Neither method is called when the printer's status matches no teardown branch.
     */
    public interface DisconnectCallback {
        void onDisconnected();

        void onDisconnectFailed(String reason);
    }

    public interface StopDiscoveryCallback {
        void onDiscoveryStopped();

        void onStopDiscoveryFailed(String reason);
    }

}
