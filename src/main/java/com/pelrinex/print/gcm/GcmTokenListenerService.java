/*
 * Firebase calls onTokenRefresh when the instance token changes; each call builds a fresh
 * GcmManager, which also recreates the channel, and registers the device again.
 */
package com.pelrinex.print.gcm;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class GcmTokenListenerService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        new GcmManager().registerDevice();
    }

}
