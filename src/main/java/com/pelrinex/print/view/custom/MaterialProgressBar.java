/*
 * Wraps a SpinnerDrawable in a View. The constructor reads a color, falling back to the theme's
 * colorPrimaryDark, and a stroke width given in dp. It builds the drawable, makes this view its
 * callback and starts it. onSizeChanged sizes the drawable to the whole view, draw paints it over
 * the view's own content, and visibility changes start or stop it.
 */
package com.pelrinex.print.view.custom;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.pelrinex.print.R;
import com.pelrinex.print.util.UiHelper;

public class MaterialProgressBar extends View {

	private SpinnerDrawable spinner; 
    private int color;
    private int defaultStrokeWidth = 5; // dp
	
    public MaterialProgressBar(Context context) {
        this(context, null);
    }

    public MaterialProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaterialProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.MaterialProgressBar);

        // attr values init
        color = array.getColor(R.styleable.MaterialProgressBar_material_progress_bar_color, 
        		resolveThemeColor(context));
        
        // Read as a plain integer number of dp (default 5) and converted to pixels when the
        // drawable is built.
        int strokeWidth = array.getInt(R.styleable.MaterialProgressBar_material_progress_bar_width, defaultStrokeWidth);
        array.recycle();

        spinner = new SpinnerDrawable(color, UiHelper.dpToPixelsDefault(strokeWidth));
        // With this view as callback, invalidations from the drawable reach this view;
        // verifyDrawable below accepts them.
        spinner.setCallback(this);
        startSpinning();
    }
    
    public void setDrawableColor(int color) {
        spinner.setColor(color);
    }
    

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // visibility belongs to changedView, which can be this view or an ancestor; the null
        // checks cover calls made before spinner is assigned.
        if (visibility == View.VISIBLE && spinner != null)
            spinner.start();
        else if (spinner != null)
            spinner.stop();
    }
    

    private int resolveThemeColor(Context context) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
        // resolveAttribute follows references, so data holds the resolved color value.
        return typedValue.data;
    }
    
    public void startSpinning() {
        if (spinner != null)
            spinner.start();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The drawable fills the whole view, so it stays sized to the view after each size change.
        spinner.setBounds(0, 0, w, h);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        spinner.draw(canvas);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Returning true for spinner lets invalidate requests from the drawable redraw this view.
        return who == spinner || super.verifyDrawable(who);
    }

}
