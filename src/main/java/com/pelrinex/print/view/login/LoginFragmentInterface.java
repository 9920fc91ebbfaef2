package com.pelrinex.print.view.login;

/**
 * Used for communicating with the parent activity view for events based on login
 */
public interface LoginFragmentInterface {

  /**
   * Called after any sign-in path succeeds while the fragment is still added.
   */
  void onSignedIn();
}
