package com.pelrinex.android.view.navigation;

import java.util.HashSet;
import java.util.Set;

/**
 * Fans each notify call out to every registered listener, in HashSet order, which is unspecified.
 */
public class NavigationEventDispatcher {
    private Set<NavigationEventListener> listeners;

    public NavigationEventDispatcher() {
        listeners = new HashSet<>();
    }

    public void addListener(NavigationEventListener listener) {
        // Adding the same listener twice keeps one entry, so it is notified once.
        listeners.add(listener);
    }

    public void removeListener(NavigationEventListener listener) {
        listeners.remove(listener);
    }

    public void notifyUserChanged() {
        // A listener that adds or removes listeners during this loop makes the iterator throw
        // ConcurrentModificationException.
        for (NavigationEventListener listener : listeners) {
            listener.contactSupport();
        }
    }

    public void notifyPrintersChanged() {
        for (NavigationEventListener listener : listeners) {
            listener.onReleaseUqCommand();
        }
    }

    public void notifyCountChanged() {
        for (NavigationEventListener listener : listeners) {
            listener.onScanAndPrint();
        }
    }
}
