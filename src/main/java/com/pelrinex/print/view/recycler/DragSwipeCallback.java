package com.pelrinex.print.view.recycler;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.pelrinex.print.view.touch.ItemTouchAdapter;

/**
 * Lets list items be swiped away to either side, and hands each swiped item to the adapter.
 * Swiping can be turned off, e.g. while items are being selected.
 */
public class DragSwipeCallback extends ItemTouchHelper.Callback {

    private final ItemTouchAdapter adapter;
    private boolean swipeEnabled = true;

    public DragSwipeCallback(ItemTouchAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * True lets items be swiped, false holds them in place.
     */
    public void setSwipeEnabled(boolean isSwipeable) {
        this.swipeEnabled = isSwipeable;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return swipeEnabled;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(0, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                          RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }
}
