package com.pelrinex.print.view.custom;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * A SwipeRefreshLayout that asks its owner whether the content can still scroll up, for content
 * that isn't its direct child (a list inside other views, a web view).
 */
public class BreezySwipeRefreshLayout extends SwipeRefreshLayout {

    /**
     * Returns true while the content can scroll up, which keeps a pull from refreshing.
     */
    public interface OnChildScrollUpListener {
        boolean canChildScrollUp();
    }

    private OnChildScrollUpListener onChildScrollUpListener;

    public BreezySwipeRefreshLayout(Context context) {
        super(context);
    }

    public BreezySwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnChildScrollUpListener(OnChildScrollUpListener listener) {
        this.onChildScrollUpListener = listener;
    }

    @Override
    public boolean canChildScrollUp() {
        if (onChildScrollUpListener != null) {
            return onChildScrollUpListener.canChildScrollUp();
        }
        return super.canChildScrollUp();
    }
}
