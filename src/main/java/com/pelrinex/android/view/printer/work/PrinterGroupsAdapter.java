/*
 * Feeds a ListView with one row per PrinterSearchEntry, showing the entry's name and a singular or
 * plural printer count, and reports row taps to an OnGroupClickListener. The entry list is held by
 * reference and replaced through setGroups, which also tells the list to redraw. Rows are recycled
 * through a ViewHolder kept in each view's tag, so getView inflates only when no old view is
 * passed in. A null list is treated as empty.
 */
package com.pelrinex.android.view.printer.work;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelrinex.print.R;
import com.pelrinex.print.models.PrinterSearchEntry;

import java.util.ArrayList;

/**
 * The adapter is used to populate reusable views for different groups of entries.
 */
public class PrinterGroupsAdapter extends BaseAdapter {

  /**
   * Used only for its layout inflater when a new row has to be created.
   */
  private Activity context;
  private OnGroupClickListener listener;
  private ArrayList<PrinterSearchEntry> groups;

  public PrinterGroupsAdapter(
      Activity context, ArrayList<PrinterSearchEntry> groups, OnGroupClickListener listener
  ) {
    this.context = context;
    this.listener = listener;

    // Uses assignGroups rather than setGroups, so no data-change notification fires before any
    // list is observing the adapter.
    assignGroups(groups);
  }

  public void setGroups(ArrayList<PrinterSearchEntry> printers) {
    assignGroups(printers);
    // Without the notification the ListView keeps drawing from the old count and rows.
    notifyDataSetChanged();
  }

  /**
   * Stores the caller's list object itself, not a copy, and does not notify, so the new rows
   * appear only on the next redraw.
   */
  public void assignGroups(ArrayList<PrinterSearchEntry> printers) {
    this.groups = printers;
  }

  @Override
  public int getCount() {
    // A null list counts as zero rows, so the ListView shows nothing instead of failing.
    return groups == null ? 0 : groups.size();
  }

  public PrinterSearchEntry getGroup(int position) {
    // Returns null when no list is set; otherwise position must lie between 0 and getCount() - 1.
    return groups == null ?  null : groups.get(position);
  }

  /**
   * The ID is the entry's hashCode, or 0 when no list is set.
   */
  @Override
  public long getItemId(int position) {
    // the Object ID will do
    return getGroup(position) ==  null ? 0 : getGroup(position).hashCode();
  }

  @Override
  public Object getItem(int position) {
    return getGroup(position);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;

    if (convertView == null) {
      // attachToRoot is false because the ListView attaches the returned row itself; the parent is
      // passed only for its layout params.
      convertView = context.getLayoutInflater().inflate(R.layout.printer_group_list_item, parent, false);

      holder = new ViewHolder(convertView);

      // Assign the holder as the tag for the view
      convertView.setTag(holder);
    } else {
      // A recycled view always carries a ViewHolder, because every view this adapter inflates gets
      // one as its tag.
      holder = (ViewHolder) convertView.getTag();
    }

    bindViewHolder(position, holder);

    // The click listener is set again on every bind, because a recycled view would otherwise
    // report the position it showed before.
    convertView.setOnClickListener(_view -> handleClick(position, _view));

    return convertView;
  }

  /**
   * Passes on the entry at the position captured when the row was bound; does nothing if no
   * listener was given.
   */
  private void handleClick(int position, View view) {
    if (listener != null) {
      listener.onGroupClicked(getGroup(position));
    }
  }

  private void bindViewHolder(int position, ViewHolder holder) {

    // The value from getPrinterId is shown as the printer count: 1 gives "1 Printer", 3 gives "3
    // Printers", and 0 gives "0 Printer", because only counts above 1 take the plural.
    int printerCount = getGroup(position).getPrinterId();

    holder.titleView.setText(getGroup(position).getName());

    holder.descriptionView.setText(printerCount > 1
        ? printerCount + " Printers" : printerCount + " Printer");
  }

  public interface OnGroupClickListener {

    void onGroupClicked(PrinterSearchEntry group);
  }

  /**
   * Used to cache views we are going to return from {@link #getView(int, android.view.View, android.view.ViewGroup)}
   */
  private static class ViewHolder {

    public TextView titleView;
    public TextView descriptionView;

    /**
     * The two text views are looked up once per inflated row and then reused on every bind.
     */
    private ViewHolder(View convertView) {
      this.titleView = (TextView) convertView.findViewById(R.id.printerTitle);
      this.descriptionView = (TextView) convertView.findViewById(R.id.printerDescription);
    }
  }
}
