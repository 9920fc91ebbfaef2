/*
 * Fans drawer opened, closed and opening events out to every registered NavigationEventListener.
 * Listeners are kept in a HashSet, so adding one twice registers it once, and the call order is
 * not fixed.
 */
package com.pelrinex.android.view.navigation;

import java.util.HashSet;
import java.util.Set;

public class NavigationEventDispatcher {
    private Set<NavigationEventListener> listeners;

    public NavigationEventDispatcher() {
        listeners = new HashSet<>();
    }

    public void addListener(NavigationEventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(NavigationEventListener listener) {
        listeners.remove(listener);
    }

    public void notifyDrawerOpened() {
        for (NavigationEventListener listener : listeners) {
            listener.onNavigationDrawerOpened();
        }
    }

    public void notifyDrawerClosed() {
        for (NavigationEventListener listener : listeners) {
            listener.onNavigationDrawerClosed();
        }
    }

    public void notifyDrawerOpening() {
        for (NavigationEventListener listener : listeners) {
            listener.onNavigationDrawerOpening();
        }
    }
}
