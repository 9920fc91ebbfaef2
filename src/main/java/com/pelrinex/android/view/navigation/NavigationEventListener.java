package com.pelrinex.android.view.navigation;

/**
 * notifyDrawerOpened calls onNavigationDrawerOpened, notifyDrawerClosed calls onNavigationDrawerClosed, and
 * notifyDrawerOpening calls onNavigationDrawerOpening.
 */
public interface NavigationEventListener {
    /**
     * Requests an update of user information.
     */
    void onNavigationDrawerOpened();
    void onNavigationDrawerClosed();
    void onNavigationDrawerOpening();
}
