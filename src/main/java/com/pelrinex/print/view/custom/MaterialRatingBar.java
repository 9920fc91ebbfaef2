/*
 * Each constructor tints the bar's progress drawable with a color resource using SRC_IN, so the
 * drawable's non-transparent pixels take that color.
 */
package com.pelrinex.print.view.custom;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RatingBar;

import com.pelrinex.print.R;

public class MaterialRatingBar extends RatingBar {

    public MaterialRatingBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTint();
    }

    public MaterialRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTint();
    }

    public MaterialRatingBar(Context context) {
        super(context);
        applyTint();
    }

    private void applyTint() {
        Drawable layerDrawable = getProgressDrawable();
        layerDrawable.setColorFilter(getResources().getColor(R.color.breezy_blue), PorterDuff.Mode.SRC_IN);
    }
    
}
