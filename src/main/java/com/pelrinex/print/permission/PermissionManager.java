/*
 * Requests Android runtime permissions for an Activity, a platform Fragment or a support Fragment,
 * through one shared instance. with() stores the host as a weak reference. requestPermissions
 * calls onGranted at once when everything is held; otherwise it asks for the missing permissions.
 * The host must pass the result to onRequestPermissionsResult, which then calls onGranted, shows a
 * rationale dialog that can ask again, or shows a snackbar leading to the app settings screen.
 * Before Marshmallow every check reports granted. Because the instance, callback and denied list
 * are shared, a new request replaces the state of an earlier one.
 */
package com.pelrinex.print.permission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.pelrinex.print.R;
import com.pelrinex.print.util.SdkUtils;
import com.pelrinex.print.util.UiHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class PermissionManager {

    private static PermissionManager instance;
    /**
     * Set by each requestPermissions call; onRequestPermissionsResult does nothing while it is
     * null.
     */
    public PermissionCallback callback;
    /**
     * onRequestPermissionsResult ignores its requestCode argument, so the host decides which
     * results to forward.
     */
    private final int requestCode = 10;
    /**
     * Weak, so the static shared instance does not keep a finished Activity or Fragment in memory.
     */
    private WeakReference<Object> parent;
    /**
     * Permissions still missing from the last request; requestPendingPermissions removes any that
     * were granted since.
     */
    private ArrayList<String> deniedPermissions;

    /**
     * getSnackbarView gives the view for the denied snackbar; getRationale gives the dialog text,
     * and a null rationale means no dialog is shown.
     */
    public interface PermissionCallback {
        void onGranted();

        View getSnackbarView();

        String getRationale();
    }

    private PermissionManager() {
    }

    /**
     * Any other type throws before assignment, so the previous host stays in place.
     */
    private void setParent(Object parent) {
        if (parent instanceof Activity ||
                parent instanceof Fragment ||
                parent instanceof android.support.v4.app.Fragment) {
            this.parent = new WeakReference<>(parent);
        } else {
            throw new IllegalStateException("No Activity or Fragment Set. Object parent must be either instance of Activity OR Fragment");
        }
    }

    /**
     * Each call replaces the stored host, so call with() just before every use on the current
     * screen.
     */
    public static PermissionManager with(@NonNull Object parent) {
        if (instance == null) {
            instance = new PermissionManager();
        }
        instance.setParent(parent);
        return instance;
    }

    /**
     * An empty argument list returns true; the first permission not granted ends the loop with
     * false.
     */
    public boolean hasPermissions(@NonNull AndroidPermission... permissions) {
        if (SdkUtils.isMarshmallowOrLater()) {
            Activity activity = parent.get() instanceof Activity ? (Activity) parent.get() :
                    parent.get() instanceof Fragment ? ((Fragment) parent.get()).getActivity() : ((android.support.v4.app.Fragment) parent.get()).getActivity();
            for (AndroidPermission permission : permissions)
                if (ActivityCompat.checkSelfPermission(activity, permission.getValue()) != PackageManager.PERMISSION_GRANTED)
                    return false;
        }
        return true;
    }

    /**
     * Same check as hasPermissions, but by raw permission names, as held in deniedPermissions.
     */
    public boolean hasPermissionNames(@NonNull String... permissionNames) {
        if (!SdkUtils.isMarshmallowOrLater()) return true;

        Activity activity = parent.get() instanceof Activity ? (Activity) parent.get() :
                parent.get() instanceof Fragment ? ((Fragment) parent.get()).getActivity() : ((android.support.v4.app.Fragment) parent.get()).getActivity();
        for (String permission : permissionNames)
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        return true;
    }

    /**
     * Returns true when Android would show a rationale for any of the names, which happens after a
     * denial without "don't ask again". Null or empty input returns false.
     */
    public boolean hasAnyPermission(@NonNull String... permissionNames) {
        if (permissionNames == null || permissionNames.length < 1)
            return false;

        Activity activity = parent.get() instanceof Activity ? (Activity) parent.get() :
                parent.get() instanceof Fragment ? ((Fragment) parent.get()).getActivity() : ((android.support.v4.app.Fragment) parent.get()).getActivity();
        for (String permission : permissionNames)
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
                return true;

        return false;
    }

    /**
     * The platform requestPermissions calls need API 23. Below that, hasPermissions is true, so
     * the method returns through onGranted before reaching them.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void requestPermissions(PermissionCallback callback, @NonNull AndroidPermission... permissions) {
        // With no live host, the request is dropped and the callback is not stored.
        if (parent == null || parent.get() == null) return;
        if (callback == null)
            return;

        // Stored before the check so that a later result is routed to this callback.
        this.callback = callback;
        if (hasPermissions(permissions)) {
            this.callback.onGranted();
            return;
        }

        // Build Array of Permissions Needed from Permission enum
        deniedPermissions = new ArrayList<>();
        // Each permission is checked on its own so that only the missing ones are requested; for
        // example, with camera granted and storage denied, the array holds only storage.
        for (AndroidPermission permission2 : permissions) {
            if (!hasPermissions(permission2)) {
                deniedPermissions.add(permission2.getValue());
            }
        }

        String[] array = new String[deniedPermissions.size()];
        array = deniedPermissions.toArray(array);
        // The request goes through the host's own type, so Android delivers the result to that
        // host.
        if (parent.get() instanceof Activity) {
            ((Activity) parent.get()).requestPermissions(array, requestCode);
        } else if (parent.get() instanceof Fragment) {
            ((Fragment) parent.get()).requestPermissions(array, requestCode);
        } else if (parent.get() instanceof android.support.v4.app.Fragment) {
            ((android.support.v4.app.Fragment) parent.get()).requestPermissions(array, requestCode);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestPendingPermissions() {
        if (parent == null || parent.get() == null) return;
        if (callback == null)
            return;

        // Build Array of Permissions Needed from Permission enum still to be granted
        if (deniedPermissions == null || deniedPermissions.isEmpty()) return;

        // remove already granted permissions
        Iterator<String> iterator = deniedPermissions.iterator();
        while (iterator.hasNext()) {
            if (hasPermissionNames(iterator.next()))
                iterator.remove();
        }

        // Holds only names still denied after the trim above.
        String[] array = new String[deniedPermissions.size()];
        array = deniedPermissions.toArray(array);
        if (parent.get() instanceof Activity) {
            ((Activity) parent.get()).requestPermissions(array, requestCode);
        } else if (parent.get() instanceof Fragment) {
            ((Fragment) parent.get()).requestPermissions(array, requestCode);
        } else if (parent.get() instanceof android.support.v4.app.Fragment) {
            ((android.support.v4.app.Fragment) parent.get()).requestPermissions(array, requestCode);
        }
    }

    /**
     * An empty result array, as delivered when a request is interrupted, counts as not granted.
     */
    public boolean allGranted(@NonNull int[] grantResults) {
        if (grantResults.length == 0)
            return false;

        for (int res : grantResults)
            if (res != PackageManager.PERMISSION_GRANTED)
                return false;

        return true;
    }

    /**
     * A null view shows nothing.
     */
    public void showPermissionDeniedSnackbar(View view) {
        if (view == null) return;

        Activity activity = parent.get() instanceof Activity ? (Activity) parent.get() :
                parent.get() instanceof Fragment ? ((Fragment) parent.get()).getActivity() : ((android.support.v4.app.Fragment) parent.get()).getActivity();
        showSettingsSnackbar(activity, view);
    }

    /**
     * Static, so callers can show it without a PermissionManager; the action button opens this
     * app's settings screen.
     */
    public static void showSettingsSnackbar(@NonNull Activity activity, @NonNull View view) {
        Snackbar snackbar = Snackbar.make(view, activity.getString(R.string.permission_denied_go_to_settings), Snackbar.LENGTH_LONG);
        snackbar.setAction(activity.getString(R.string.application_settings), (v) -> openAppSettings(activity, v));
        snackbar.show();
    }

    private static void openAppSettings(@NonNull Activity activity, View view) {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package: URI selects this app's details screen in system settings.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * A null rationale shows nothing at all, so the user gets neither the dialog nor the snackbar.
     */
    private void showRationaleDialog(String rationale) {
        if (rationale == null) return;

        Activity activity = parent.get() instanceof Activity ? (Activity) parent.get() :
                parent.get() instanceof Fragment ? ((Fragment) parent.get()).getActivity() : ((android.support.v4.app.Fragment) parent.get()).getActivity();
        // OK asks again only for the still-missing permissions; Cancel does nothing, and the
        // callback is never called.
        UiHelper.showOkCancelDialog(activity,
                activity.getString(R.string.run_time_permissions_window_title),
                rationale,
                this::retryPendingPermissions,
                PermissionManager::doNothing);
    }

    private static void doNothing() {
    }

    private void retryPendingPermissions() {
        requestPendingPermissions();
    }

    /**
     * Order of outcomes: all granted calls onGranted; otherwise a permission that still warrants a
     * rationale shows the dialog; otherwise the settings snackbar appears. For example, empty
     * arrays from an interrupted request fail both checks and lead to the snackbar.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (this.callback == null)
            return;

        if (allGranted(grantResults)) {
            this.callback.onGranted();
        } else if (hasAnyPermission(permissions)) {
            showRationaleDialog(callback.getRationale());
        } else {
            showPermissionDeniedSnackbar(callback.getSnackbarView());
        }
    }

}
