/*
 * Feeds a list of BluetoothDevice objects to a ListView, showing each device's name in one
 * inflated row and handing the tapped device to an optional OnClickBleDeviceListener. Rows are
 * recycled through a ViewHolder kept as the view's tag. The click handler is rebound on every
 * getView call, so a recycled row reports the position it currently shows.
 */
package com.pelrinex.android.view.zephyr;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelrinex.print.R;

import java.util.List;

public class BleDeviceAdapter extends BaseAdapter {
  private List<BluetoothDevice>     devices;
  private LayoutInflater            inflater;
  private OnClickBleDeviceListener  listener;

  /**
   * The list is stored by reference, so later changes to it appear only after the owner calls
   * notifyDataSetChanged. A null list yields zero rows.
   */
  public BleDeviceAdapter(Context context, List<BluetoothDevice> results) {
    devices = results;
    inflater = LayoutInflater.from(context);
  }

  @Override
  public Object getItem(int position) {
    return getDevice(position);
  }

  public void setClickListener(OnClickBleDeviceListener listener) {
    this.listener = listener;
  }

  @Override
  public int getCount() {
    return (devices == null) ? 0 : devices.size();
  }

  /**
   * There is no bounds check, so callers must pass a position below getCount.
   */
  public BluetoothDevice getDevice(int position) {
    return devices.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The position itself is the id, so ids shift whenever the list changes.
    return position;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.zephyr_dialog_list_item, parent, false);
      holder = new ViewHolder(convertView);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }
    bindDevice(holder, position);

    convertView.setOnClickListener((v) -> onItemClicked(position, v));
    return convertView;
  }

  private void onItemClicked(int position, View v) {
    // Clicks that arrive before setClickListener has been called are ignored.
    if (null != listener) {
      listener.onClickBleDevice(getDevice(position));
    }
  }

  private void bindDevice(ViewHolder holder, int position) {
    holder.nameText.setText(getDevice(position).getName());
  }

  public interface OnClickBleDeviceListener {
    void onClickBleDevice(BluetoothDevice device);
  }

  private static class ViewHolder {
    TextView nameText;

    private ViewHolder(View v) {
      nameText = (TextView) v.findViewById(R.id.device);
    }
  }
}
