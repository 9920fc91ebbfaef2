/*
 * overScrollBy stores the requested scroll deltas, and the superclass then calls onOverScrolled.
 * When either axis was clamped at an edge, that call passes the stored deltas and clamp flags to
 * the listener.
 */
package com.pelrinex.print.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 
 * Scroll view that reports to a listener when the user pulls the view past its edge.
 *
 */
public class NetworkPrinterDetailScrollView extends ScrollView {

    private OverScrollListener listener;
    
    private int overScrollX, overScrollY;

    public NetworkPrinterDetailScrollView(Context context) {
        super(context);
    }

    public NetworkPrinterDetailScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NetworkPrinterDetailScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // Only reported when a limit was hit; ordinary in-range scrolls produce no callback.
        if (listener != null && (clampedX || clampedY)) { 
        	listener.onOverScroll(overScrollX, overScrollY, clampedX, clampedY);
        }
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
    	// Stored before calling super so the values are current when onOverScrolled runs during
    	// that call.
    	this.overScrollX = deltaX; 
    	this.overScrollY = deltaY;
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    public void setOverScrollListener(OverScrollListener listener) {
        this.listener = listener;
    }

    public static interface OverScrollListener {
        void onOverScroll(int deltaX, int deltaY, boolean clampedX, boolean clampedY);
    }
}
