package com.pelrinex.android.view.printer.work;

/**
 * Listener for the lifecycle events dispatched by {@link PrinterListenerHub}
 */
public interface PrinterLifecycleListener {

  /**
   * The hub calls each method on every registered listener, once per dispatch.
   */
  void onStart();

  void onResume();

  void onPause();

  void onStop();
}
