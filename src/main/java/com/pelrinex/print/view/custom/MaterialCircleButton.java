/*
 * Round button drawn as a shadowed filled circle with an optional centered icon, styled from
 * layout attributes. While pressed the fill darkens. A move outside the view's bounds cancels the
 * press, and release clicks only if the press was not cancelled. onMeasure uses the suggested
 * minimum size unless it is given an exact size at least that large.
 */
package com.pelrinex.print.view.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelrinex.print.R;

public class MaterialCircleButton extends View {

    private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Drawable icon;
    /**
     * Set when a move leaves the pressed bounds during the current press, and reset on each down.
     */
    private boolean cancelled;

    private int minWidth;
    private int minHeight;
    private int buttonColor;

    /**
     * The view's bounds in parent coordinates at the moment of the down event.
     */
    private Rect pressedBounds;

    public MaterialCircleButton(Context context) {
        this(context, null);
    }

    public MaterialCircleButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaterialCircleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Shadow layers on shapes other than text draw only in software, so the view uses a
        // software layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        // Read once, from the minimum size known at construction.
        minWidth = getSuggestedMinimumWidth();
        minHeight = getSuggestedMinimumHeight();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaterialCircleButton);

        buttonColor = a.getColor(R.styleable.MaterialCircleButton_material_circle_button_color, getResources().getColor(R.color.breezy_blue));
        // These feed setShadowLayer: blur radius 10 and a 3-pixel downward offset unless the
        // layout sets others.
        float radius = a.getFloat(R.styleable.MaterialCircleButton_material_circle_button_radius, 10f);
        float offsetX = a.getFloat(R.styleable.MaterialCircleButton_material_circle_button_offset_x, 0);
        float offsetY = a.getFloat(R.styleable.MaterialCircleButton_material_circle_button_offset_y, 3);
        int shadowColor = a.getColor(R.styleable.MaterialCircleButton_material_circle_button_shadow_color, getResources().getColor(android.R.color.black));
        icon = a.getDrawable(R.styleable.MaterialCircleButton_material_circle_button_icon);

        a.recycle();

        fillPaint.setColor(buttonColor);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setShadowLayer(radius, offsetX, offsetY, shadowColor);
        setWillNotDraw(false);
    }

    private int darkenColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Scales brightness by 0.8, so a value of 1.0 becomes 0.8. HSVToColor returns an opaque
        // color, so any alpha is dropped.
        hsv[2] *= 0.8f; // value component
        color = Color.HSVToColor(hsv);
        return color;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        int height;
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int wSize = MeasureSpec.getSize(widthMeasureSpec);
        // An exact size is used but raised to the minimum, so exactly 30 with a minimum of 48
        // gives 48. AT_MOST and UNSPECIFIED both get the minimum.
        if(wMode == MeasureSpec.EXACTLY) {
            if(wSize < minWidth)
                wSize = minWidth;
        } else {
            wSize = minWidth;
        }
        width = MeasureSpec.makeMeasureSpec(wSize, MeasureSpec.EXACTLY);

        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);
        if(hMode == MeasureSpec.EXACTLY) {
            if(hSize < minHeight)
                hSize = minHeight;
        } else {
            hSize = minHeight;
        }
        height = MeasureSpec.makeMeasureSpec(hSize, MeasureSpec.EXACTLY);

        super.onMeasure(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                cancelled = false;
                pressedBounds = new Rect(getLeft(), getTop(), getRight(),getBottom());
                fillPaint.setColor(darkenColor(buttonColor));
                invalidate();
                result = true;
                break;
            case MotionEvent.ACTION_UP:
                fillPaint.setColor(buttonColor);
                invalidate();
                // A release after leaving the bounds restores the color without clicking.
                if(!cancelled)
                    performClick();
                result = true;
                break;
            case MotionEvent.ACTION_CANCEL:
                fillPaint.setColor(buttonColor);
                invalidate();
                result = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Event coordinates are local, so adding left and top puts them in the same parent
                // coordinates as pressedBounds. This relies on a down event having set it first.
                if(!pressedBounds.contains((getLeft()+(int)event.getX()),(getTop()+(int)event.getY()))) {
                    cancelled = true;
                    fillPaint.setColor(buttonColor);
                    invalidate();
                }
                result = true;
                break;
            default:
                // Other actions are consumed as well.
                result = true;
                break;
        }

        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float x = getWidth()/2;
        float y = getHeight()/2;
        // The radius is width / 2.6, inside half the width so the shadow fits. A width of 104
        // gives 40.
        canvas.drawCircle(x,y, (float)(getWidth() / 2.6), fillPaint);

        if(icon != null) {
            // The icon fills the central half of the view. A 100 by 80 view gives bounds 25 to 75
            // across and 20 to 60 down.
            int l = getWidth()/4;
            int r = l + (getWidth()/2);
            int t = getHeight()/4;
            int b = getHeight()/4 + (getHeight()/2);
            icon.setBounds(l,t,r,b);
            icon.draw(canvas);
        }

    }
}
