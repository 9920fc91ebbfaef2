/*
 * Turns a Wi-Fi scan into a list with one row per network. setResults drops null entries and blank
 * SSIDs, keeps only the strongest access point for each SSID, stores what is left and refreshes
 * the view. getView inflates or recycles a row through SsidViewHolder and shows the SSID; a tap
 * hands that SSID string to the registered OnClickWifiNetworkListener. The inflater comes from the
 * application context held by BreezyApplication, so the adapter takes no Context argument.
 */
package com.pelrinex.android.view.zephyr;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelrinex.android.base.BreezyApplication;
import com.pelrinex.print.R;
import com.pelrinex.print.util.AppUtils;
import com.pelrinex.print.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WifiNetworkAdapter extends BaseAdapter {
  private List<ScanResult> results;
  private LayoutInflater   inflater = (LayoutInflater)
      BreezyApplication.getInstance().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

  private WifiNetworkAdapter.OnClickWifiNetworkListener listener;

  @Override
  public Object getItem(int position) {
    return getResult(position);
  }

  public void setClickListener(WifiNetworkAdapter.OnClickWifiNetworkListener listener) {
    this.listener = listener;
  }

  /**
   * Filter and set the data
   */
  public void setResults(List<ScanResult> newResults) {
    filterResults(newResults);
    notifyDataSetChanged();
  }

  /**
   * Iterate through and filter out multiple results that correspond to the
   * same SSID. Keep only the one that corresponds to the highest signal strength.
   */
  private void filterResults(List<ScanResult> theResults) {
    // Map needed to ensure uniqueness of SSID's and maintain the associated
    // network whose signal level is highest
    Map<String, ScanResult> resultsMap = new HashMap();

    for (ScanResult result : theResults) {
      // Every non-null entry is logged before filtering, including entries that are then dropped
      // for a blank SSID.
      if (null != result) {
        String log = "ScanResult SSID : " + result.SSID +
            " -- BSSID : " + result.BSSID +
            " --- Signal Level : " + result.level;
        LogUtils.log(Log.DEBUG, "WifiScan", log);
      }
      if (null == result || AppUtils.isBlank(result.SSID)) {
        continue;
      }

      ScanResult res = resultsMap.get(result.SSID);
      // Example: if the same SSID is seen at -70 and then at -55, the -55 entry is kept because
      // -70 < -55. On an equal level the first entry seen stays.
      if (res == null) {
        resultsMap.put(result.SSID, result);
      } else if (res.level < result.level) {
        // Replace the stored network with the one that has a stronger signal
        resultsMap.put(result.SSID, result);
      }
    }

    // HashMap values carry no order, so row order can differ between scans even when the networks
    // are the same.
    this.results = new ArrayList(resultsMap.values());
  }

  @Override
  public int getCount() {
    return (results == null) ? 0 : results.size();
  }

  public ScanResult getResult(int position) {
    return results.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Ids come from the BSSID of the kept access point, so a network keeps its id only while that
    // same access point stays the strongest.
    return getResult(position).BSSID.hashCode();
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    WifiNetworkAdapter.SsidViewHolder holder;
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.ssid_list_item, parent, false);
      holder = new WifiNetworkAdapter.SsidViewHolder(convertView);
      convertView.setTag(holder);
    } else {
      holder = (WifiNetworkAdapter.SsidViewHolder) convertView.getTag();
    }

    convertView.setOnClickListener((v) -> onItemClicked(position, v));

    bindSsid(holder, position);
    return convertView;
  }

  private void onItemClicked(int position, View v) {
    if (null != listener) {
      // The listener receives only the SSID string, not the ScanResult.
      listener.onClickWifiNetwork(getResult(position).SSID);
    }
  }

  private void bindSsid(WifiNetworkAdapter.SsidViewHolder holder, int position) {
    holder.ssidText.setText(getResult(position).SSID);
  }

  public interface OnClickWifiNetworkListener {
    void onClickWifiNetwork(String ssid);
  }

  private static class SsidViewHolder {
    TextView ssidText;

    private SsidViewHolder(View v) {
      ssidText = (TextView) v.findViewById(R.id.ssid);
    }
  }

}
