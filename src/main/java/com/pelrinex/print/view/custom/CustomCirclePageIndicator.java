/*
 * Draws one circle for each page of the followed ViewPager and repaints when the pager selects a
 * page. setViewPager registers this view as the pager's page-change listener. onMeasure and onDraw
 * both read the page count through getPageCount, and onPageSelected updates currentPage, which
 * onDraw uses to pick the filled paint.
 */
package com.pelrinex.print.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.pelrinex.print.R;

/**
 * A row of circles, one for each page of a ViewPager, with the current page's circle filled in
 * the selected colour.
 */
public class CustomCirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Four density-independent pixels, for example 8 px on a density-2 screen; the gap between
     * circles and the centre spacing are derived from it.
     */
    private final float radius;
    private ViewPager viewPager;
    private int currentPage;

    public CustomCirclePageIndicator(Context context) {
        this(context, null);
    }

    public CustomCirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 4 * context.getResources().getDisplayMetrics().density;
        selectedPaint.setColor(ContextCompat.getColor(context, R.color.classes_page_indicator_selected));
        unselectedPaint.setColor(ContextCompat.getColor(context, R.color.classes_page_indicator_unselected));
    }

    /**
     * Follows the given pager, which must have its adapter set already.
     */
    public void setViewPager(ViewPager pager) {
        // The previous pager's listener is removed so that only the pager now followed moves the
        // highlight.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        viewPager.addOnPageChangeListener(this);
        currentPage = viewPager.getCurrentItem();
        // The page count sets the width, so a new pager needs a fresh measure as well as a redraw.
        requestLayout();
        invalidate();
    }

    private int getPageCount() {
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // Each circle takes a diameter of 2r and each gap another 2r: with r = 8 px and 3 pages,
        // 48 + 32 = 80 px plus padding.
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + Math.max(0, count - 1) * 2 * radius);
        // The extra pixel covers the fraction lost when the cast truncates.
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius) + 1;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        float spacing = 4 * radius;
        // Distance from the first centre to the last; with spacing 4r, this equals the measured
        // content width minus one diameter.
        float rowWidth = (count - 1) * spacing;
        float firstX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(firstX + i * spacing, y, radius, i == currentPage ? selectedPaint : unselectedPaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
