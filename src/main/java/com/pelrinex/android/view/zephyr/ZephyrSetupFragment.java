/*
 * Drives a screen that configures a device over Bluetooth LE. onStart gets a BleManager in setup
 * mode, with this fragment as its event listener, and calls startSetup; onStop unregisters the
 * manager's Wi-Fi receiver. BleManager callbacks switch which of five status panels is visible and
 * post snackbars, and pull-to-refresh calls startSetup again. Refresh is turned off once setup is
 * ready and back on after a result or a cancellation, so a swipe cannot restart setup while
 * configuration runs. Each callback that touches views returns early when the fragment is not
 * attached to an activity.
 */
package com.pelrinex.android.view.zephyr;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.pelrinex.android.base.BaseFragment;
import com.pelrinex.print.R;
import com.pelrinex.print.permission.PermissionManager;
import com.pelrinex.print.util.LogUtils;
import com.pelrinex.print.util.UiHelper;
import com.pelrinex.print.view.custom.BreezySwipeRefreshLayout;

public class ZephyrSetupFragment extends BaseFragment implements
    SwipeRefreshLayout.OnRefreshListener,
    BleManager.BleEventListener
{

  private CoordinatorLayout coordinatorLayout;
  private BreezySwipeRefreshLayout swipeRefreshLayout;

  private LinearLayout successView;
  private LinearLayout failedView;
  private LinearLayout startedView;
  private LinearLayout searchView;
  private LinearLayout noDataView;

  private ListView listView;

  private BleManager bleManager;

  @Override
  public String getFragmentTitle() {
    return getString(R.string.zephyr_setup);
  }

  @Override
  public boolean isPortraitOnly() {
    return true;
  }

  @Override
  public boolean usesBackArrow() {
    return true;
  }

  @Override
  public void onStop() {
    super.onStop();
    // The null check covers a stop that happens before any start has assigned the manager.
    if (null != bleManager) {
      bleManager.unregisterWifiReceiver();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    PermissionManager.with(this).onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  public void onStart() {
    super.onStart();
    // This runs on every start, so setup begins again whenever the fragment returns to the
    // foreground.
    bleManager = BleManager.getInstance(getContext(), BleManager.BleMode.SETUP_CONFIGURATION, this);
    bleManager.startSetup();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_zephyr_support, container, false);

    listView                = view.findViewById(R.id.listView);
    swipeRefreshLayout      = view.findViewById(R.id.swipe_container);
    startedView             = view.findViewById(R.id.bleConfigurationStartedView);
    successView             = view.findViewById(R.id.bleConfigurationSuccessView);
    failedView              = view.findViewById(R.id.bleConfigurationFailedView);
    searchView              = view.findViewById(R.id.bleSearchView);
    noDataView              = view.findViewById(R.id.noDataView);
    coordinatorLayout       = view.findViewById(R.id.parentCoordinatorView);

    // The views must be looked up first, because both calls use the fields. The search panel is
    // the initial state.
    setupSwipeRefresh();
    showSearchView();

    return view;
  }

  private void setupSwipeRefresh() {
    swipeRefreshLayout.setColorSchemeResources(R.color.yale_blue_gradient_start, R.color.login_red);
    swipeRefreshLayout.setOnRefreshListener(this);
    swipeRefreshLayout.setSoundEffectsEnabled(true);
    // The layout starts a refresh only when this returns false, that is, when the list is at its
    // top.
    swipeRefreshLayout.setOnChildScrollUpListener(() -> this.canListScrollUp());
    swipeRefreshLayout.setEnabled(true);
  }

  private boolean canListScrollUp() {
    if (listView == null || listView.getCount() == 0) {
      return false;
    }
    // Returns true when the first row is off screen, not yet laid out, or partly scrolled above
    // the top. An empty list counts as being at the top.
    return (listView.getFirstVisiblePosition() > 0 || listView.getChildAt(0) == null || listView.getChildAt(0).getTop() < 0);
  }

  @Override
  public void onRefresh() {
    LogUtils.log(Log.INFO, "ZephyrSetupFragment", "onRefresh");
    if (null != bleManager) {
      // Each pull calls startSetup on the existing manager; nothing happens if onStart has not yet
      // assigned it.
      bleManager.startSetup();
    }
  }

  /**
   * Each show method makes one panel visible and hides the other four, so exactly one of them is
   * shown at a time.
   */
  private void showStartedView() {
    startedView.setVisibility(View.VISIBLE);
    searchView.setVisibility(View.GONE);
    successView.setVisibility(View.GONE);
    failedView.setVisibility(View.GONE);
    noDataView.setVisibility(View.GONE);
  }

  private void showSuccessView() {
    successView.setVisibility(View.VISIBLE);
    searchView.setVisibility(View.GONE);
    startedView.setVisibility(View.GONE);
    failedView.setVisibility(View.GONE);
    noDataView.setVisibility(View.GONE);
  }

  private void showSearchView() {
    searchView.setVisibility(View.VISIBLE);
    startedView.setVisibility(View.GONE);
    successView.setVisibility(View.GONE);
    failedView.setVisibility(View.GONE);
    noDataView.setVisibility(View.GONE);
  }

  private void showFailedView() {
    failedView.setVisibility(View.VISIBLE);
    startedView.setVisibility(View.GONE);
    successView.setVisibility(View.GONE);
    noDataView.setVisibility(View.GONE);
    searchView.setVisibility(View.GONE);
  }

  // region BleManager.BleEventListener
  @Override
  public void onGattConnected(BluetoothGatt gatt) {
    if (!isAttachedToActivity()) {
      return;
    }

    UiHelper.showSnackbar(coordinatorLayout, "Connected to : " + gatt.getDevice().getName());
  }

  @Override
  public void onBluetoothDisabled() {

  }

  @Override
  public void onBluetoothUnavailable() {

  }

  @Override
  public void onServiceDiscoveryComplete() {

  }

  @Override
  public void onSetupReady() {
    if (!isAttachedToActivity()) {
      return;
    }

    // Refresh is disabled before the started panel appears, so a swipe during configuration cannot
    // call startSetup.
    disableRefresh();
    showStartedView();
    UiHelper.createSnackbar(coordinatorLayout, "Configuration Started ...");
  }

  @Override
  public void onSetupResult(boolean success) {
    if (!isAttachedToActivity()) {
      return;
    }

    UiHelper.showSnackbar(coordinatorLayout, "Configuration Finished " + (success ? "Successfully" : "with errors, swipe down to start over"));
    if (success) {
      showSuccessView();
    } else {
      showFailedView();
    }

    // On either outcome the manager disconnects before refresh is re-enabled. A later swipe then
    // calls startSetup on the same manager.
    stopBleManager();
    enableRefresh();
  }

  @Override
  public void onSetupCancelled() {
    if (!isAttachedToActivity()) {
      return;
    }

    UiHelper.showSnackbar(coordinatorLayout, "Configuration Cancelled");
    // Cancellation reuses the failed panel, but unlike onSetupResult it does not call disconnect.
    showFailedView();
    enableRefresh();
  }

  @Override
  public void onScanStarted() {

  }

  @Override
  public void onDeviceFound(BluetoothDevice device) {

  }

  @Override
  public void onDisconnected() {

  }

  @Override
  public void onValueRead(String value) {

  }

  @Override
  public void onScanTimeout() {
  }

  @Override
  public void onLocationDisabled() {

  }

  @Override
  public void onBleUnsupported() {

  }
  // endregion

  private void disableRefresh() {
    swipeRefreshLayout.setEnabled(false);
  }

  private void enableRefresh() {
    swipeRefreshLayout.setEnabled(true);
  }

  /**
   * This assumes bleManager is set; it is only called from onSetupResult.
   */
  private void stopBleManager() {
    bleManager.disconnect();
  }
}
