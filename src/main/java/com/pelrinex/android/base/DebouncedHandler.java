/*
 * Runs only the most recently posted runnable, because each post first cancels everything still
 * pending on an internal handler.
 */
package com.pelrinex.android.base;

import android.os.Handler;

public class DebouncedHandler extends Handler {

    private Handler handler = new Handler();

    public void postDelayedReplacing(Runnable runnable, long duration) {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(runnable, duration);
    }

}
