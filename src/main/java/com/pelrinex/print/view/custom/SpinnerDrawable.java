/*
 * Draws a spinner as an arc that advances on a self-rescheduling frame loop. start sets running
 * and schedules nextFrame. Each frame moves startAngle forward, invalidates and schedules itself
 * again while running is still true. stop clears the flag and removes the pending frame. draw fits
 * a square into the bounds, inset by half the stroke, and draws a 270° arc from the current angle.
 * At 6° every 16 ms, one full turn takes 60 frames, about 960 ms.
 */
package com.pelrinex.print.view.custom;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * An indeterminate progress spinner: an arc of the given colour and stroke width that turns
 * round the centre of the bounds while it runs.
 */
public class SpinnerDrawable extends Drawable implements Animatable {

    /**
     * Sixteen ms gives about 60 frames per second.
     */
    private static final long FRAME_DELAY_MS = 16;
    private static final float DEGREES_PER_FRAME = 6f;
    /**
     * A 270° sweep leaves a 90° gap, and that gap is what makes the rotation visible.
     */
    private static final float SWEEP_DEGREES = 270f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private float startAngle;
    private boolean running;

    /**
     * A single Runnable instance is reused, so unscheduleSelf in stop can find and remove the
     * pending frame.
     */
    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            // The modulo keeps the angle within [0, 360). For example, 357 + 6 = 363 becomes 3.
            startAngle = (startAngle + DEGREES_PER_FRAME) % 360f;
            invalidateSelf();
            if (running) {
                // scheduleSelf goes through the drawable's Callback; with no callback attached, no
                // frame is scheduled and the arc stays still.
                scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_DELAY_MS);
            }
        }
    };

    public SpinnerDrawable(int color, float strokeWidth) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        // The stroke is centred on the arc's path, so insetting by half its width keeps the stroke
        // inside the bounds. With 100×80 bounds and an 8 px stroke, the inset is 4 and the square
        // is 72 px, centred.
        float inset = paint.getStrokeWidth() / 2;
        float size = Math.min(getBounds().width(), getBounds().height()) - 2 * inset;
        // Bounds no larger than the stroke leave no room, so nothing is drawn.
        if (size <= 0) {
            return;
        }
        float left = getBounds().exactCenterX() - size / 2;
        float top = getBounds().exactCenterY() - size / 2;
        arcBounds.set(left, top, left + size, top + size);
        canvas.drawArc(arcBounds, startAngle, SWEEP_DEGREES, false, paint);
    }

    @Override
    public void start() {
        // Without this guard, a second start would queue a second frame chain and the spinner
        // would turn twice as fast.
        if (running) {
            return;
        }
        running = true;
        scheduleSelf(nextFrame, SystemClock.uptimeMillis() + FRAME_DELAY_MS);
    }

    @Override
    public void stop() {
        running = false;
        unscheduleSelf(nextFrame);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the arc covers only part of the bounds.
        return PixelFormat.TRANSLUCENT;
    }
}
