package com.pelrinex.print.view.touch;

/**
 * An adapter whose items can be swiped away.
 */
public interface ItemTouchAdapter {

    /**
     * Called once the item at the given adapter position was swiped off the list.
     */
    void onItemDismiss(int position);
}
