/*
 * Text view that adds 30 pixels of space above its text and draws a short vertical green line down
 * the middle of that space.
 */
package com.pelrinex.print.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pelrinex.print.R;

public class DistanceTextView extends TextView {

    private Paint paint;
    private int extraPadding = 30;

    private int startY = 0;
    private int stopY = 0;

    public DistanceTextView(Context context) {
        super(context);
        initView();
    }

    public DistanceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public DistanceTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        paint = new Paint();
        paint.setStrokeWidth(4);
        paint.setColor(getResources().getColor(R.color.switch_green));
        // The view has no size yet during construction, so getHeight() is 0 here and the line
        // spans y 0 to 30, inside the padding added below.
        startY = getHeight();
        stopY = startY + extraPadding;
        setPadding(getPaddingLeft(), getPaddingTop() + extraPadding, getPaddingRight(), getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Horizontal center, using integer division before the value becomes a float.
        float x = getWidth()/2;
        canvas.drawLine(x, startY, x, stopY, paint);
    }
}
