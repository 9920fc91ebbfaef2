package com.pelrinex.android.gcm;

import com.pelrinex.print.gcm.GcmManager;

/**
 * Registers this device's push token with the server, as GcmManager does on a token refresh.
 */
public class GcmRegistrar {

    /**
     * Does nothing while no user is signed in; GcmManager fetches the token while it registers.
     */
    public void register() {
        new GcmManager().registerDevice();
    }
}
