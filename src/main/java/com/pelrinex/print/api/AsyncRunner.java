/*
 * Runs tasks on a single static cached thread pool that all instances and the static methods
 * share. Each entry point wraps a task in a runnable. That runnable reports success or a result
 * value to the callback, or on failure logs any exception that is not a NetworkException and
 * passes it to the callback. An ApiException with error code "403.1.1" also triggers a local
 * token-invalidation broadcast. Every run closes the RealmStore instance in a finally block and
 * then calls finish (plain tasks) or cancel (value tasks) on the callback, after success as well
 * as failure.
 */
package com.pelrinex.print.api;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pelrinex.print.base.BaseApplication;
import com.pelrinex.print.store.RealmStore;
import com.pelrinex.print.error.ApiException;
import com.pelrinex.print.error.NetworkException;
import com.pelrinex.print.task.CallbackTask;
import com.pelrinex.print.task.ReturningTask;
import com.pelrinex.print.task.Task;
import com.pelrinex.print.task.ValueTask;
import com.pelrinex.print.util.AppUtils;
import com.pelrinex.print.util.LogUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public abstract class AsyncRunner {

    /**
     * Static, so the pool outlives any one AsyncRunner and is reached by both instance and static
     * submissions.
     */
    private static ExecutorService executor;

    public AsyncRunner() {
        // The constructor replaces a pool that was stopped by shutdownExecutor, not just a missing
        // one.
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newCachedThreadPool();
        }
    }

    public static ExecutorService getExecutor() {
        // Only a null pool is replaced here; a pool stopped by shutdownExecutor is kept, and only
        // the constructor replaces it.
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
        return executor;
    }

    public void execute(final Task task, final CallbackTask callback) {
        // The callback runs on the pool thread, not on the caller's thread.
        final Runnable runnable = () -> runTask(task,  callback);
        getExecutor().submit(runnable);
    }

    private static void runTask(Task task, CallbackTask callback) {
        try {
            task.call();
            if (callback != null) {
                callback.succeed();
            }
        } catch (Exception e) {
            // The interruption is replaced by a plain Exception, so callbacks see the message
            // "Operation is Interrupted" rather than an InterruptedException.
            if (e instanceof InterruptedException) {
                e = new Exception("Operation is Interrupted");
            }
            // Network failures are passed on to the callback without being logged.
            if (!(e instanceof NetworkException)) {
                LogUtils.logException(e);
            }
            if (isTokenInvalid(e)) {
                broadcastTokenInvalidation();
            }
            if (callback != null) {
                callback.fail(e);
            }
        } finally {
            // Runs on the same worker thread that ran the task, whatever the outcome, and before
            // finish is called.
            RealmStore.getInstance().close();
            if (callback != null) {
                callback.finish();
            }
        }
    }

    /**
     * Stops new submissions and waits up to 5 seconds for running tasks; an interrupt while
     * waiting is only printed.
     */
    public static void shutdownExecutor() {
        getExecutor().shutdown();
        try {
            getExecutor().awaitTermination(5L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public <T> void executeWithResult(final ReturningTask<T> task, final ValueTask<T> callback) {
        final Runnable runnable = () -> runResultTask(task, callback);
        getExecutor().submit(runnable);
    }

    /**
     * Same flow as runTask, but the task's return value goes to complete, and the finally block
     * calls cancel instead of finish, also after success.
     */
    private static <T> void runResultTask(ReturningTask<T> task, ValueTask<T> callback) {
        try {
            T value = task.call();
            if (callback != null) {
                callback.complete(value);
            }
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                e = new Exception("Operation is Interrupted");
            }
            if (!(e instanceof NetworkException)) {
                LogUtils.logException(e);
            }
            if (isTokenInvalid(e)) {
                broadcastTokenInvalidation();
            }
            if (callback != null) {
                callback.fail(e);
            }
        } finally {
            RealmStore.getInstance().close();
            if (callback != null) {
                callback.cancel();
            }
        }
    }

    public static <T> void submitWithResult(final ReturningTask<T> task, final ValueTask<T> callback) {
        final Runnable runnable = () -> runResultTaskSafely(task, callback);
        getExecutor().submit(runnable);
    }

    /**
     * Same steps as runResultTask, reachable without an instance.
     */
    private static <T> void runResultTaskSafely(ReturningTask<T> task, ValueTask<T> callback) {
        try {
            T value = task.call();
            if (callback != null) {
                callback.complete(value);
            }
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                e = new Exception("Operation is Interrupted");
            }
            if (!(e instanceof NetworkException)) {
                LogUtils.logException(e);
            }
            if (isTokenInvalid(e)) {
                broadcastTokenInvalidation();
            }
            if (callback != null) {
                callback.fail(e);
            }
        } finally {
            RealmStore.getInstance().close();
            if (callback != null) {
                callback.cancel();
            }
        }
    }

    public static void submit(final Task task, final CallbackTask callback) {
        final Runnable runnable = () -> runTaskSafely(task, callback);
        getExecutor().submit(runnable);
    }

    /**
     * Same steps as runTask, reachable without an instance.
     */
    private static void runTaskSafely(Task task, CallbackTask callback) {
        try {
            task.call();
            if (callback != null) {
                callback.succeed();
            }
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                e = new Exception("Operation is Interrupted");
            }
            if (!(e instanceof NetworkException)) {
                LogUtils.logException(e);
            }
            if (isTokenInvalid(e)) {
                broadcastTokenInvalidation();
            }
            if (callback != null) {
                callback.fail(e);
            }
        } finally {
            RealmStore.getInstance().close();
            if (callback != null) {
                callback.finish();
            }
        }
    }

    /**
     * Receivers must register with LocalBroadcastManager for this exact action string to hear
     * about an invalid token.
     */
    private static void broadcastTokenInvalidation() {
        Context context = BaseApplication.getInstance().getApplicationContext();
        Intent intent = new Intent();
        intent.setAction("Breezy_Print_Token_Invalidation_Action");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static boolean isTokenInvalid(Exception e) {
        if (e instanceof ApiException) {
            String errorCode = ((ApiException) e).getErrorCode();
            // A null or blank error code counts as valid; only an ApiException whose code is
            // exactly "403.1.1" triggers the broadcast.
            return !AppUtils.isBlank(errorCode) && errorCode.equals("403.1.1");
        }
        return false;
    }

}
