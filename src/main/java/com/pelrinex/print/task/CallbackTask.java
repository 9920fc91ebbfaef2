/*
 * Callback base that delivers success, failure or completion on the thread chosen at construction.
 * In current-thread mode the handler is called at once. Otherwise the flag or error is stored, and
 * run, dispatched through ThreadDispatcher, picks the handler from that state.
 */
package com.pelrinex.print.task;

public abstract class CallbackTask extends ThreadDispatcher {
    private boolean finished = false;
    private boolean succeeded = false;
    private ThreadMode threadMode;
    private Exception error;

    public CallbackTask() {
        this.threadMode = ThreadMode.CURRENT_THREAD;
    }

    public CallbackTask(ThreadMode mode) {
        this.threadMode = mode;
    }

    public void succeed() {
        succeeded = true;

        if (threadMode == ThreadMode.MAIN_THREAD) {
            runOnMainThread();
        } else if (threadMode == ThreadMode.NEW_THREAD) {
            runOnNewThread();
        } else {
            onSuccess();
        }
    }

    public void fail(Exception err) {
        this.error = err;

        if (threadMode == ThreadMode.MAIN_THREAD) {
            runOnMainThread();
        } else if (threadMode == ThreadMode.NEW_THREAD) {
            runOnNewThread();
        } else {
            onError(err);
        }
    }

    public void finish() {
        finished = true;

        if (threadMode == ThreadMode.MAIN_THREAD) {
            runOnMainThread();
        } else if (threadMode == ThreadMode.NEW_THREAD) {
            runOnNewThread();
        } else {
            onFinished();
        }
    }

    @Override
    public synchronized void run() {
        // Checks the error first, then success, then finish, clearing each one as it is handled,
        // so each dispatched run delivers one outcome. For example, with fail and finish both
        // queued, the first run calls onError and the second calls onFinished.
        if (error != null) {
            onError(error);
            error = null;
        } else if (succeeded) {
            succeeded = false;
            onSuccess();
        } else if (finished) {
            finished = false;
            onFinished();
        }
    }

    public abstract void onSuccess();
    public abstract void onError(Exception err);
    public abstract void onFinished();
}
