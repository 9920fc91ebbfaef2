/*
 * Layout that covers its area with a translucent dark tint and cuts a clear circular hole in it,
 * so one spot beneath stays visible. Child views still draw on top, because they are drawn after
 * onDraw. setHole moves the hole and requests a redraw.
 */
package com.pelrinex.print.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.pelrinex.print.R;

public class InstructionLayer extends RelativeLayout {

    private Paint clearPaint;
    private float holeX = 0;
    private float holeY = 0;
    private float holeRadius = 0;
    private boolean hasHole = false;

    public InstructionLayer(Context context) {
        super(context);
        initPaint();
    }

    public InstructionLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public InstructionLayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The background is drawn before onDraw, so the circle below erases it inside the hole.
        setBackgroundColor(getResources().getColor(R.color.dark_transparent));
        // CLEAR turns the circle's pixels transparent. Until setHole is called the radius is 0, so
        // nothing is cleared.
        canvas.drawCircle(holeX, holeY, holeRadius, clearPaint);
    }

    /**
     * Places the hole, for example over the control that an instruction points at.
     */
    public void setHole(float x, float y, float radius) {
        holeX = x;
        holeY = y;
        holeRadius = radius;
        hasHole = true;
        invalidate();
    }

    private void initPaint() {
        // A layout group skips onDraw unless told that it draws.
        setWillNotDraw(false);
        // The software layer gives the view its own buffer, so CLEAR empties pixels in this layer
        // rather than in the window beneath.
        setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        clearPaint = new Paint();
        clearPaint.setAntiAlias(true);
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setStyle(Paint.Style.FILL);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }
}
