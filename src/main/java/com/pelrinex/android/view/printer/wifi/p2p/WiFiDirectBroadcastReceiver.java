/*
 * Turns Wi-Fi P2P system broadcasts into calls on the shared WiFiDirectManager instance. A state
 * broadcast sets the manager's connected flag. A peer-change broadcast asks the platform for the
 * peer list, with the manager as the listener. A connection broadcast either requests connection
 * info or reports that there are no peers.
 */
package com.pelrinex.android.view.printer.wifi.p2p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

import com.pelrinex.print.util.LogUtils;

/**
 * A BroadcastReceiver that notifies of important wifi p2p events.
 */
public class WiFiDirectBroadcastReceiver extends BroadcastReceiver {

    private static final String WIFI_P2P_BROADCAST_RECEIVER = "Wi-Fi Direct Broadcast Receiver";

    /**
     * Platform manager and channel passed in by WiFiDirectManager.register; the Context
     * constructor argument is not kept.
     */
    private WifiP2pManager wifiP2pManager;
    private WifiP2pManager.Channel channel;
    private WiFiDirectManager manager;

    public WiFiDirectBroadcastReceiver(WifiP2pManager manager, WifiP2pManager.Channel channel,
                                       Context context) {
        super();
        this.wifiP2pManager = manager;
        this.channel = channel;
        // Taken from the singleton rather than passed in, so every callback reaches the instance
        // whose register call built this receiver.
        this.manager = WiFiDirectManager.getInstance();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogUtils.log(Log.DEBUG, getClass().getSimpleName(), "onReceive Action : " + action);

        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // Check to see if p2p is available
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            LogUtils.log(Log.DEBUG, WIFI_P2P_BROADCAST_RECEIVER, "P2P state changed - " + state);
            // Any state other than enabled, including the -1 default when the extra is missing,
            // clears the connected flag and sends the peers callback a null list.
            if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                manager.setConnected(true);
            } else {
                manager.setConnected(false);
                manager.notifyNoPeers();
            }
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            LogUtils.log(Log.DEBUG, WIFI_P2P_BROADCAST_RECEIVER, "P2P peers changed");
            if (wifiP2pManager == null) {
                return;
            }
            // The result arrives later in WiFiDirectManager.onPeersAvailable.
            wifiP2pManager.requestPeers(channel, manager);
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            LogUtils.log(Log.DEBUG, WIFI_P2P_BROADCAST_RECEIVER, "P2P Connectivity Changed - ");
            if (wifiP2pManager == null) {
                return;
            }
            // Respond to new connection or disconnections
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            // A missing NetworkInfo extra counts as not connected. On connect, the info goes to
            // onConnectionInfoAvailable, which acts only after connect() has stored a printer and
            // a callback.
            if (networkInfo != null && networkInfo.isConnected()) {
                LogUtils.log(Log.DEBUG, WIFI_P2P_BROADCAST_RECEIVER, "P2P Connectivity Changed - CONNECTED");
                wifiP2pManager.requestConnectionInfo(channel, manager);
            } else {
                LogUtils.log(Log.DEBUG, WIFI_P2P_BROADCAST_RECEIVER, "P2P Connectivity Changed - NOT " +
                                "CONNECTED");
                // A disconnect is reported the same way as an empty peer result, not as a separate
                // event.
                manager.notifyNoPeers();
            }
        }
    }
}
