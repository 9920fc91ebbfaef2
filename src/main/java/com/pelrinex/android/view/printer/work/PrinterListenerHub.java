/*
 * Fans out start, resume, pause and stop events to every registered PrinterLifecycleListener.
 * Listeners are kept in a HashSet, so adding the same listener twice registers it once and the
 * dispatch order is not defined. No method removes a listener.
 */
package com.pelrinex.android.view.printer.work;

import java.util.HashSet;
import java.util.Set;

public class PrinterListenerHub {
  private Set<PrinterLifecycleListener> listeners;

  public PrinterListenerHub() {
    this.listeners = new HashSet<>();
  }

  public void addListener(PrinterLifecycleListener printerLifecycleListener) {
    this.listeners.add(printerLifecycleListener);
  }

  public void dispatchStart() {
    for (PrinterLifecycleListener listener : listeners) {
      listener.onStart();
    }
  }

  public void dispatchResume() {
    for (PrinterLifecycleListener listener : listeners) {
      listener.onResume();
    }
  }

  public void dispatchStop() {
    for (PrinterLifecycleListener listener : listeners) {
      listener.onStop();
    }
  }

  public void dispatchPause() {
    for (PrinterLifecycleListener listener : listeners) {
      listener.onPause();
    }
  }
}
