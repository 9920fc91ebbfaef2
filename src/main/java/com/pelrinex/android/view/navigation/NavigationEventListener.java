package com.pelrinex.android.view.navigation;

/**
 * notifyUserChanged calls contactSupport, notifyPrintersChanged calls onReleaseUqCommand, and
 * notifyCountChanged calls onScanAndPrint.
 */
public interface NavigationEventListener {
    /**
     * Requests an update of user information.
     */
    void contactSupport();
    void onReleaseUqCommand();
    void onScanAndPrint();
}
