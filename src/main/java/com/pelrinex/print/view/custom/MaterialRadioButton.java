/*
 * Draws a radio button as three circles centred in the view: a translucent ripple, a ring border
 * and a filled thumb. onTouchEvent drives a numeric state (1 idle, 2 pressed, 3 switching) and
 * stamps animStartTime. onDraw turns the time since then into radii and alpha for 200 ms
 * animations and calls postInvalidate to keep drawing. Measurement enforces minimum sizes from
 * dimension resources, and the colors come from attributes.
 */
package com.pelrinex.print.view.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.CompoundButton;

import com.pelrinex.print.R;

public class MaterialRadioButton extends CompoundButton {

    private int uncheckedColor, checkedColor;
    
    private int minWidth, minHeight, borderRadius, thumbRadius, rippleRadius;

    // 1 = idle, 2 = pressed, 3 = switching
    private int animState = 1;

    private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG), 
    		      thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG), 
    		      ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private long animStartTime;

    /**
     * Bounds in parent coordinates captured on ACTION_DOWN, used to tell whether a later move left
     * the view.
     */
    private Rect touchBounds;

    /**
     * Set when a move leaves touchBounds, so the following ACTION_UP does not toggle.
     */
    private boolean cancelled;
    
    private int strokeWidth;

    public MaterialRadioButton(Context context) {
        this(context, null);
    }

    public MaterialRadioButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaterialRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MaterialRadioButton);

        uncheckedColor = ta.getColor(R.styleable.MaterialRadioButton_material_radio_color, getResources().getColor(R.color.material_radio_color));
        checkedColor = ta.getColor(R.styleable.MaterialRadioButton_material_radio_checked_color, getResources().getColor(R.color.material_radio_checked_color));

        ta.recycle();

        // get dimens
        minWidth = getResources().getDimensionPixelSize(R.dimen.material_radio_width);
        minHeight = getResources().getDimensionPixelSize(R.dimen.material_radio_height);
        borderRadius = getResources().getDimensionPixelSize(R.dimen.material_radio_border_radius);
        thumbRadius = getResources().getDimensionPixelSize(R.dimen.material_radio_thumb_radius);
        rippleRadius = getResources().getDimensionPixelSize(R.dimen.material_radio_ripple_radius);
        strokeWidth = getResources().getDimensionPixelSize(R.dimen.material_radio_stroke_width);

        // thumb paint
        thumbPaint.setColor(checkedColor);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);

        // The computed sizes are passed on as EXACTLY so the superclass keeps them.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /**
     * An EXACTLY spec is raised to minWidth if smaller (EXACTLY 20 with minWidth 48 gives 48).
     * AT_MOST and UNSPECIFIED always give minWidth.
     */
    private int measureWidth(int measureSpec) {
        int result = 0;

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            if (specSize < minWidth)
                result = minWidth;
            else
                result = specSize;
        } else {
            result = minWidth;
        }

        return result;
    }

    /**
     * Same rule as measureWidth, using minHeight.
     */
    private int measureHeight(int measureSpec) {
        int result = 0;

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            if (specSize < minHeight)
                result = minHeight;
            else
                result = specSize;
        } else {
            result = minHeight;
        }

        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                cancelled = false;
                animState = 2; // pressed
                touchBounds = new Rect(getLeft(), getTop(), getRight(), getBottom());
                animStartTime = System.currentTimeMillis();

                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                animState = 1; // idle

                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                // Event coordinates are relative to this view, so getLeft and getTop are added to
                // compare them with touchBounds in parent coordinates.
                boolean contains = touchBounds.contains(getLeft() + (int) event.getX(), getTop() + (int) event.getY());
                if (!contains) {
                    cancelled = true;
                    animState = 1; // idle
                    animStartTime = System.currentTimeMillis();

                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!cancelled) {
                    animState = 3; // switching
                    // Each completed tap flips the checked state, then starts the 200 ms switching
                    // animation.
                    setChecked(!isChecked());
                    animStartTime = System.currentTimeMillis();

                    invalidate();
                }
                break;
        }

        // Always consumes the event so this view receives the rest of the gesture.
        return true;
    }

    /**
     * Keeps the RGB and scales alpha by 0.2; an opaque color's alpha 255 becomes 51.
     */
    private int translucent(int color) {
        int a = Math.round(Color.alpha(color) * 0.2f);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        return Color.argb(a, r, g, b);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        boolean checked = isChecked();

        // Idle thumb size: full when checked, none when unchecked.
        int r = checked ? thumbRadius : 0;
        int rr = 0;

        long deltaT = System.currentTimeMillis() - animStartTime;

        switch (animState) {
            case 2: // pressed
                ripplePaint.setAlpha(255);

                if (deltaT < 200)
                    rr = Math.round(deltaT * rippleRadius / 200L);
                else
                    rr = rippleRadius;

                // Keeps redrawing for as long as the press lasts, even after the ripple reaches
                // full size.
                postInvalidate();
                break;
            case 3: // switching
                if (deltaT < 200) {
                    long delta = 200 - deltaT;

                    // The ripple fades and shrinks over the remaining time; at deltaT 50, delta is
                    // 150 and the alpha is 255 × 150 / 200 = 191.
                    ripplePaint.setAlpha(Math.round(255L * delta / 200L));
                    rr = Math.round(rippleRadius * delta / 200L);

                    // The checked state is already flipped, so a newly checked button grows its
                    // thumb from 0 while an unchecked one shrinks it to 0.
                    if (isChecked())
                        r = Math.round(deltaT * thumbRadius / 200L);
                    else
                        r = Math.round(delta * thumbRadius / 200L);
                } else {
                    animState = 1; // idle
                    ripplePaint.setAlpha(0); // 0.0
                }

                postInvalidate();
                break;
        }

        // Saved before setColor, which replaces the alpha with the color's own, so it can be
        // combined again below.
        int rippleAlpha = ripplePaint.getAlpha();

        if (isChecked()) {
            ripplePaint.setColor(translucent(checkedColor));

            strokePaint.setColor(checkedColor);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(strokeWidth);
        } else {
            ripplePaint.setColor(translucent(uncheckedColor));

            strokePaint.setColor(uncheckedColor);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(strokeWidth);
        }
        // Combines the translucent color's alpha with the animation alpha; 51 × 128 / 255 rounds
        // to 26.
        ripplePaint.setAlpha(Math.round(ripplePaint.getAlpha() * rippleAlpha / 255f));

        // ripple
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, rr, ripplePaint);
        // border
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, borderRadius, strokePaint);
        // thumb
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, r, thumbPaint);
    }
}
