/*
 * Each call answers by posting to the main looper, so listeners run only once a test idles that
 * looper. requestPeers reports a copy of PEERS taken at the moment of the call.
 */
package com.pelrinex.android.view.printer.wifi;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * The host's Wi-Fi Direct part: Robolectric's shadow leaves peer discovery out, so this one answers
 * discoverPeers, stopPeerDiscovery and requestPeers with the peers a test puts in range.
 */
@Implements(WifiP2pManager.class)
public class HostWifiP2pManager extends ShadowWifiP2pManager {

    /**
     * Static, so it outlives a test; WifiPrintingJobsTest clears it before each test.
     */
    static final ArrayList<WifiP2pDevice> PEERS = new ArrayList<>();

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onSuccess);
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        // A null listener is accepted and simply gets no answer.
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(listener::onSuccess);
        }
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
        // Copied here so that changes to PEERS after this call don't alter the answer already
        // posted.
        WifiP2pDeviceList peers = new WifiP2pDeviceList(new ArrayList<>(PEERS));
        new Handler(Looper.getMainLooper()).post(() -> listener.onPeersAvailable(peers));
    }
}
