/*
 * Marks chosen views as unavailable by drawing over each one a translucent filled disc with a red
 * ring and a red diagonal slash. highlightView measures a target view against a parent on screen,
 * stores one circle per view id and asks for a redraw. onDraw then paints every stored circle. The
 * circles are in the parent's coordinates, so they line up when this overlay's top-left corner
 * matches that parent's.
 */
package com.pelrinex.print.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.pelrinex.print.R;

public class DisabledPrintOption extends View {

    /**
     * Center and radius in pixels, relative to the parent passed to highlightView.
     */
    private class CircleInfo {
        int centerX;
        int centerY;
        int radius;

        public CircleInfo(int centerX, int centerY, int radius) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.radius = radius;
        }
    }

    private Paint overlayPaint;
    private Paint linePaint;
    private Paint strokePaint;
    /**
     * Keyed by view id and created on the first highlightView call, so it stays null until then.
     */
    private SparseArray<CircleInfo> circles;

    public DisabledPrintOption(Context context) {
        super(context);
        initPaints();
    }

    public DisabledPrintOption(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public DisabledPrintOption(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Keeps the view's own background see-through, so only the circles cover what lies
        // beneath.
        setBackgroundColor(Color.TRANSPARENT);
        drawCircles(canvas);
    }

    private void drawCircles(Canvas canvas) {
        if(circles == null || circles.size() == 0)
            return;
        for(int i=0; i<circles.size(); i++) {
            CircleInfo circle = circles.valueAt(i);
            // Fill first, then the ring over its edge, then the slash, so the outline and slash
            // stay on top.
            canvas.drawCircle(circle.centerX, circle.centerY, circle.radius, overlayPaint);
            canvas.drawCircle(circle.centerX, circle.centerY, circle.radius, strokePaint);
            // Offset to the point at 45 degrees on the circle. For radius 44 it is about 31.1, so
            // the slash runs from upper right to lower left and ends on the ring.
            double radius = circle.radius * Math.sqrt(2) / 2;
            canvas.drawLine((float)(circle.centerX + radius), (float)(circle.centerY - radius), (float)(circle.centerX - radius), (float)(circle.centerY + radius), linePaint);
        }
    }

    public void highlightView(View parent, View view, int maxHeight) {
        if(parent == null || view == null)
            return;
        if(circles == null)
            circles = new SparseArray<>();
        setVisibility(View.VISIBLE);
        // Needs layout params, so the view must already sit in a layout.
        getLayoutParams().height = maxHeight;
        // A view id that is already present keeps its first circle.
        if(circles.get(view.getId()) == null)
            circles.put(view.getId(), computeCircle(parent, view));
        invalidate();
    }

    private CircleInfo computeCircle(View parent, View view) {
        int height = view.getHeight();
        int width = view.getWidth();
        int[] xy = new int[2];
        parent.getLocationOnScreen(xy);
        int parentX = xy[0];
        int parentY = xy[1];
        view.getLocationOnScreen(xy);
        int left = xy[0];
        int top = xy[1];
        // Half the larger side, with integer division before widening. An 80 by 40 view gives 40,
        // and times 1.1 a radius of 44, so the circle clears the view's edges.
        double diagonal = Math.max(height, width) / 2;

        int relativeLeft = left - parentX + (width / 2);
        int relativeTop = top - parentY + (height / 2);
        return new CircleInfo(relativeLeft, relativeTop, (int)(diagonal * 1.1));
    }

    private void initPaints() {
        setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        overlayPaint = new Paint();
        overlayPaint.setAntiAlias(true);
        overlayPaint.setColor(getResources().getColor(R.color.dark_transparent));
        overlayPaint.setStyle(Paint.Style.FILL);

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.RED);
        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        linePaint.setStrokeWidth(5);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(Color.RED);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(5);
    }

}
