/*
 * Callback base that delivers a typed result, an error or a cancellation on the thread chosen at
 * construction. Current-thread mode calls the handler at once. The other modes store the state
 * under the object's lock and let the synchronized run pick which handler to call.
 */
package com.pelrinex.print.task;

public abstract class ValueTask<T> extends ThreadDispatcher {
    private boolean cancelled = false;
    private boolean resultReady = false;
    private Exception error;
    private T result;
    private ThreadMode threadMode;

    public ValueTask() {
        this.threadMode = ThreadMode.CURRENT_THREAD;
    }

    public ValueTask(ThreadMode mode) {
        this.threadMode = mode;
    }

    public void complete(T result) {
        synchronized (this) {
            this.result = result;
            this.resultReady = true;
        }

        if (threadMode == ThreadMode.MAIN_THREAD) {
            runOnMainThread();
        } else if (threadMode == ThreadMode.NEW_THREAD) {
            runOnNewThread();
        } else {
            // Passes the argument rather than the field, so onSuccess gets this call's result even
            // if another call replaces the field meanwhile.
            onSuccess(result);
        }
    }

    public void fail(Exception err) {
        synchronized (this) {
            this.error = err;
        }

        if (threadMode == ThreadMode.MAIN_THREAD) {
            runOnMainThread();
        } else if (threadMode == ThreadMode.NEW_THREAD) {
            runOnNewThread();
        } else {
            onError(err);
        }
    }

    public void cancel() {
        synchronized (this) {
            cancelled = true;
        }
        if (threadMode == ThreadMode.MAIN_THREAD) {
            runOnMainThread();
        } else if (threadMode == ThreadMode.NEW_THREAD) {
            runOnNewThread();
        } else {
            onCancelled();
        }
    }

    @Override
    public synchronized void run() {
        // An error wins over a ready result, which wins over cancellation. Each flag is cleared
        // when handled, so each queued run delivers at most one outcome.
        if (error != null) {
            onError(error);
            error = null;
        } else if (resultReady) {
            resultReady = false;
            onSuccess(result);
        } else if (cancelled) {
            cancelled = false;
            onCancelled();
        }
    }

    public abstract void onSuccess(T result);
    public abstract void onError(Exception error);
    public abstract void onCancelled();
}
