/*
 * Supplies the rows of the navigation drawer list from a list of NavigationItem values. It
 * inflates one row layout and reuses recycled rows through a ViewHolder stored as the row's tag.
 * Each row is styled by its item type. The type the hosting BaseActivity reported at construction
 * gets the clicked background, a USER item gets the taller profile style, and every other item
 * gets the selector background. Row clicks are passed by position to one
 * OnAdapterItemClickListener, which may be unset. setItems swaps the list and asks the list view
 * to redraw.
 */
package com.pelrinex.android.view.navigation;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrinex.android.base.BaseActivity;
import com.pelrinex.print.R;
import com.pelrinex.print.util.UiHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The main adapter that backs the navigation drawer.
 */
public class NavigationAdapter extends BaseAdapter {
    /**
     * Caches the icon and title views of a freshly inflated row so that recycled rows skip
     * findViewById.
     */
    static class ViewHolder {
        ImageView icon;
        TextView titleView;
    }

    private BaseActivity activity;
    private List<NavigationItem> items;
    /**
     * Read once from the activity in the constructor and never updated here, so the highlighted
     * row stays the same until a new adapter is built.
     */
    private NavigationItemType selectedType;
    private NavigationDrawerFragment.OnAdapterItemClickListener listener;

    @Override
    public Object getItem(int pos) {
        return getNavigationItem(pos);
    }

    public NavigationAdapter(BaseActivity activity, ArrayList<NavigationItem> items) {
        super();
        this.activity = activity;
        this.items = items;
        selectedType = this.activity.getNavigationItem();
    }

    @Override
    public int getCount() {
        if (items == null) {
            return 0;
        }

        return items.size();
    }

    public NavigationItem getNavigationItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the item's icon drawable resource id rather than its position.
        return this.items.get(position).getIconRes();
    }

    public NavigationItemType getItemType(int position) {
        // With no list set, INVALID is returned instead of throwing; a set list still throws for
        // an out-of-range position.
        if (items == null) {
            return NavigationItemType.INVALID;
        }
        return this.items.get(position).getType();
    }

    public void setItems(ArrayList<NavigationItem> items) {
        this.items = items;
        // Without this the ListView keeps drawing the previous list's rows and count.
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        View view = null;

        // No recycled row, so a new one is inflated with attachToRoot false, because the ListView
        // adds the row itself.
        if (convertView == null) {
            view = activity.getLayoutInflater().inflate(
                    R.layout.navigation_drawer_item, parent, false);

            viewHolder = new ViewHolder();

            viewHolder.icon = (ImageView) view.findViewById(R.id.icon);
            viewHolder.titleView = (TextView) view.findViewById(R.id.title);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder)view.getTag();
        }

        viewHolder.icon.setImageResource(getNavigationItem(position).getIconRes());
        viewHolder.titleView.setText(getNavigationItem(position).getTitle());

        // UI has different layout for clicked, user, and default items
        //
        if (getItemType(position) == selectedType) {
            // Every branch sets text size, height, background and padding, because a recycled row
            // may still carry another branch's style. Sizes are converted from dp to pixels, so
            // the text size unit is COMPLEX_UNIT_PX.
            viewHolder.titleView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX, UiHelper.dpToPixelsDefault(16));
            view.setBackgroundResource(R.color.navigation_drawer_item_background_clicked);
            view.getLayoutParams().height = UiHelper.dpToPixelsDefault(54);
            view.setPadding(UiHelper.dpToPixelsDefault(8),
                    UiHelper.dpToPixelsDefault(14),
                    UiHelper.dpToPixelsDefault(16),
                    UiHelper.dpToPixelsDefault(14));
            view.requestLayout();
        } else if (getItemType(position) == NavigationItemType.USER) {
            // The profile row is 108 dp tall, twice the 54 dp of the other rows, with 18 dp text
            // and 24 dp vertical padding.
            viewHolder.titleView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX, UiHelper.dpToPixelsDefault(18));
            view.getLayoutParams().height = UiHelper.dpToPixelsDefault(108);
            view.setBackgroundResource(R.color.user_section_background_color);
            view.setPadding(UiHelper.dpToPixelsDefault(8),
                    UiHelper.dpToPixelsDefault(24),
                    UiHelper.dpToPixelsDefault(16),
                    UiHelper.dpToPixelsDefault(24));
            view.requestLayout();
        } else {
            viewHolder.titleView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX, UiHelper.dpToPixelsDefault(16));
            view.getLayoutParams().height = UiHelper.dpToPixelsDefault(54);
            view.setBackgroundResource(R.drawable.navigation_drawer_item_background_color_selector);
            view.setPadding(UiHelper.dpToPixelsDefault(8),
                    UiHelper.dpToPixelsDefault(14),
                    UiHelper.dpToPixelsDefault(16),
                    UiHelper.dpToPixelsDefault(14));
            view.requestLayout();
        }

        // A new listener is set on each bind so the captured position matches the row's current
        // data, even when the view is recycled.
        view.setOnClickListener((View v) -> onItemClicked(position, v));

        return view;
    }

    private void onItemClicked(int position, View v) {
        // Clicks are dropped before setOnItemClickListener is called, or after it is set to null.
        if (listener == null) {
            return;
        }
        listener.onAdapterItemSelected(position);
    }

    public void setOnItemClickListener(final NavigationDrawerFragment.OnAdapterItemClickListener listener) {
        this.listener = listener;
    }
}
