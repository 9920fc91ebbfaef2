// Stand-in for CrashlyticsCore (not served): logs, exceptions, user details and keys go to the
// Android log (tag "Crashlytics") instead of a crash server.
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {
    private static final String TAG = "Crashlytics";

    public void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public void log(int priority, String tag, String message) {
        Log.println(priority, tag == null ? TAG : tag, String.valueOf(message));
    }

    public void logException(Throwable throwable) {
        if (throwable != null) {
            Log.e(TAG, "Non-fatal exception", throwable);
        }
    }

    public void setUserEmail(String email) {
        Log.i(TAG, "User email: " + email);
    }

    public void setUserName(String name) {
        Log.i(TAG, "User name: " + name);
    }

    public void setUserIdentifier(String identifier) {
        Log.i(TAG, "User identifier: " + identifier);
    }

    public void setString(String key, String value) {
        Log.i(TAG, key + ": " + value);
    }
}
