/*
 * Backs a list of recently used fax end points, each row showing the formatted last-used date and
 * the display form of the fax number. The adapter keeps its own copy of the list, replaced through
 * updateEndPoints, and reports a tapped row's end point to the single registered listener.
 */
package com.pelrinex.android.view.fax.recent;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelrinex.print.R;
import com.pelrinex.print.models.RecentlyUsedEndPoint;
import com.pelrinex.print.util.NetworkState;

import java.util.ArrayList;

public class RecentFaxAdapter extends BaseAdapter {

  /**
   * Never null after construction, since setEndPoints substitutes an empty list for null.
   */
  private ArrayList<RecentlyUsedEndPoint> endPoints;
  private Activity activity;
  private LayoutInflater inflater;
  private OnEndPointSelectedListener listener;

    public interface OnEndPointSelectedListener{
    void onEndPointSelected(RecentlyUsedEndPoint endPoint);
  }

  private static class ViewHolder {
    private TextView lastUsedDateView, faxNumberView;
    private View topMarginView,bottomMarginView;
    ViewHolder(View v) {
      lastUsedDateView = (TextView) v.findViewById(R.id.lastUsedDate);
      faxNumberView = (TextView) v.findViewById(R.id.faxNumber);
      topMarginView = v.findViewById(R.id.invisibleTopMargin);
      bottomMarginView = v.findViewById(R.id.invisibleBottomMargin);
    }
  }

  public RecentFaxAdapter(Activity activity,ArrayList<RecentlyUsedEndPoint> endPoints) {
    this.activity = activity;
    inflater = activity.getLayoutInflater();
    setEndPoints(endPoints);
  }

  @Override
  public int getCount() {
    if (endPoints == null) return 0;
    return endPoints.size();
  }

  @Override
  public Object getItem(int position) {
    return getEndPointAt(position);
  }

  public RecentlyUsedEndPoint getEndPointAt(int position) {
    if (endPoints == null) return null;
    return endPoints.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Uses the end point's id as the row id; position must be in range.
    return getEndPointAt(position).getEndPointId();
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    View view = convertView;
    ViewHolder viewHolder;

    // Rows are recycled: a new row is inflated with a ViewHolder stored as its tag, and a recycled
    // row reuses that tag.
    if (view == null) {
      view = inflater.inflate(R.layout.recent_fax_number_list_item, parent, false);
      viewHolder = new ViewHolder(view);
      view.setTag(viewHolder);
    } else {
      viewHolder = (ViewHolder) view.getTag();
    }

    bindViewHolder(position, viewHolder);

    // The last row shows the bottom spacer and the first row shows the top one. The last-row check
    // comes first, so a single-row list shows only the bottom spacer. Example with three rows: row
    // 0 shows the top spacer, row 1 shows none, row 2 shows the bottom spacer.
    if (position == getCount() - 1) {
      viewHolder.bottomMarginView.setVisibility(View.VISIBLE);
      viewHolder.topMarginView.setVisibility(View.GONE);
    } else if (position == 0) {
      viewHolder.bottomMarginView.setVisibility(View.GONE);
      viewHolder.topMarginView.setVisibility(View.VISIBLE);
    } else {
      viewHolder.bottomMarginView.setVisibility(View.GONE);
      viewHolder.topMarginView.setVisibility(View.GONE);
    }

    // The click listener is set again on each bind, so it captures this row's current position.
    view.setOnClickListener(v -> notifyItemClicked(position,v));
    return view;
  }

  private void notifyItemClicked(final int position,View view) {
    // Clicks are dropped when no listener is set.
    if (listener != null) {
      RecentlyUsedEndPoint selected = getEndPointAt(position);
      listener.onEndPointSelected(selected);
    }
  }

  /**
   * Copies the given list, so later changes by the caller do not reach the adapter; null becomes
   * an empty list.
   */
  private void setEndPoints(ArrayList<RecentlyUsedEndPoint> endPoints) {
    if(endPoints == null){
      this.endPoints = new ArrayList<>();
    }else {
      if (this.endPoints != null) {
        this.endPoints.clear();
      }
      this.endPoints = new ArrayList<>(endPoints);
    }
  }

  public void updateEndPoints(ArrayList<RecentlyUsedEndPoint> endPoints){
    setEndPoints(endPoints);
    notifyDataSetChanged();
  }

  /**
   * The date and the stored fax number are both passed through NetworkState to get their display
   * form.
   */
  private void bindViewHolder(int position, ViewHolder viewHolder) {
    viewHolder.lastUsedDateView.setText(NetworkState.formatDate(getEndPointAt(position).getDate()));
    viewHolder.faxNumberView.setText(NetworkState.parseFaxNumber(getEndPointAt(position).getFaxNumber()).getDisplayNumber());
  }

  public void setOnEndPointSelectedListener(OnEndPointSelectedListener listener) {
    this.listener = listener;
  }

}
