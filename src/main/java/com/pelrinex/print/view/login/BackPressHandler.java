package com.pelrinex.print.view.login;

/**
 * So that child fragments can handle back press accordingly.
 */
public interface BackPressHandler {

  /**
   * Allow the fragment to handle back press however it wants
   * @return whether parent should handle the action. Return false to pause the action and handle it later
   */
  public boolean handleBackPress();
}
