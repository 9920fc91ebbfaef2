/*
 * Sends this object's own run either to a new thread or, through AppUtils, to the main thread.
 */
package com.pelrinex.print.task;

import com.pelrinex.print.util.AppUtils;

public abstract class ThreadDispatcher implements Runnable {
    public enum ThreadMode {
        CURRENT_THREAD,
        MAIN_THREAD,
        NEW_THREAD;
    };

    protected void runOnNewThread() {
        Thread t = new Thread(this);
        t.start();
    }

    protected void runOnMainThread() {
        AppUtils.postToMainThread(this);
    }
}
