/*
 * Supplies the views for a grid of document provider sources, one cell per DocumentProviderItem,
 * and reports which one the user tapped. getView inflates or reuses a cell, binds its label and
 * icon through a ViewHolder kept in the view's tag, and attaches a click listener. A click reaches
 * the ItemClickListener set by setItemClickListener only after a 500 ms delay posted on a Handler.
 * A null item list behaves as an empty grid.
 */
package com.pelrinex.android.view.document;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrinex.print.R;

import java.util.List;

/**
 * Adapter for the grid of document provider sources.
 */
public class DocumentProviderAdapter extends BaseAdapter {

    private List<DocumentProviderItem> items;
    private LayoutInflater inflater;
    private Handler handler;
    private ItemClickListener listener;

    public DocumentProviderAdapter(List<DocumentProviderItem> items, Context context) {
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The Handler binds to the Looper of the thread that constructs the adapter, so delayed
        // clicks run on that thread; constructing it on a thread without a Looper throws.
        this.handler = new Handler();
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int i) {
        return getItemAt(i);
    }

    public DocumentProviderItem getItemAt(int position) {
        // Returns null when there is no list; an index out of range still throws from List.get.
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int i) {
        // Ids come from the provider name's hash, the same value DocumentProviderItem.hashCode
        // uses, so an item keeps its id when the list is reordered.
        return items == null ? 0 : items.get(i).getProviderName().hashCode();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;

        // A null view means nothing can be recycled, so a cell is inflated and its holder stored
        // in the tag; recycled cells reuse the holder and skip the findViewById lookups.
        if (view == null) {
            view = inflater.inflate(R.layout.document_provider_grid_item, viewGroup, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        bindViewHolder(holder, i);
        // The listener is replaced on every bind because a recycled view can show a different
        // position; each lambda captures the position of this call.
        view.setOnClickListener(v -> scheduleItemClick(i, v));

        return view;
    }

    private void scheduleItemClick(int position, View view) {
        if (listener != null) {
            // Only the position is captured, and the item is looked up when the task runs 500 ms
            // later, so it reflects the list at that moment.
            handler.postDelayed(() -> notifyItemSelected(position), 500);
        }
    }

    private void notifyItemSelected(int position) {
        listener.onItemSelected(getItemAt(position));
    }

    private void bindViewHolder(ViewHolder holder, int position) {
        holder.nameText.setText(getItemAt(position).getLabel());
        holder.iconView.setImageDrawable(getItemAt(position).getIcon());
    }

    private static class ViewHolder {
        private TextView nameText;
        private ImageView iconView;

        ViewHolder(View view) {
            nameText = (TextView)view.findViewById(R.id.name);
            iconView = (ImageView)view.findViewById(R.id.icon);
        }
    }

    interface ItemClickListener {
        void onItemSelected(DocumentProviderItem item);
    }
}
