// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics, not served): a Fabric kit whose
// core writes what it is told to the Android log (tag "Crashlytics") instead of a crash server.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static Crashlytics fallback;

    public final CrashlyticsCore core = new CrashlyticsCore();

    /** The kit started through Fabric.with, or one of its own when Fabric was not started yet. */
    public static synchronized Crashlytics getInstance() {
        Crashlytics kit = Fabric.getKit(Crashlytics.class);
        if (kit != null) {
            return kit;
        }
        if (fallback == null) {
            fallback = new Crashlytics();
        }
        return fallback;
    }
}
