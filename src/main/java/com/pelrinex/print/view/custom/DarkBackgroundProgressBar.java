package com.pelrinex.print.view.custom;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.pelrinex.print.R;

/**
 * A spinning progress indicator over a dimmed background that fills the view. While visible it
 * takes the touches, so the screen below can't be used during loading.
 */
public class DarkBackgroundProgressBar extends FrameLayout {

    public DarkBackgroundProgressBar(Context context) {
        this(context, null);
    }

    public DarkBackgroundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DarkBackgroundProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundColor(ContextCompat.getColor(context, R.color.classes_dim_background));
        setClickable(true);

        ProgressBar spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        spinner.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(context, R.color.classes_progress_on_dim), PorterDuff.Mode.SRC_IN);
        addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
    }
}
