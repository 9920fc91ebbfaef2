/*
 * Declares a status screen titled from the zephyr_status string resource. It allows any
 * orientation, shows no back arrow and adds no views of its own.
 */
package com.pelrinex.android.view.zephyr;

import com.pelrinex.android.base.BaseFragment;
import com.pelrinex.print.R;

public class ZephyrStatusFragment extends BaseFragment {

  @Override
  public String getFragmentTitle() {
    return getString(R.string.zephyr_status);
  }

  @Override
  public boolean isPortraitOnly() {
    return false;
  }

  @Override
  public boolean usesBackArrow() {
    return false;
  }
}
