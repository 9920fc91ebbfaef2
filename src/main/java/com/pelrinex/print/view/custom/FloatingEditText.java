/*
 * Edit text whose hint is drawn by hand, so it can shrink and float above the text once something
 * is typed. Its own background drawable draws the underline and any error message. The platform
 * hint is made transparent, and onDraw paints the hint according to animationState. onTextChanged
 * moves that state when the field goes from empty to filled or back, and records lastChangeTime.
 * For 120 milliseconds afterwards onDraw interpolates size and position and posts another redraw.
 * setError stores a message and a flag that both the hint and the underline read, and any text
 * change clears them.
 */
package com.pelrinex.print.view.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;

import com.pelrinex.print.R;
import com.pelrinex.print.util.UiHelper;

public class FloatingEditText extends AppCompatEditText {

    private String errorText;
    /**
     * Emptiness at the last check. Only a change of emptiness starts an animation.
     */
    private boolean wasEmpty;
    private final float hintScale;
    /**
     * Wall-clock time of the last emptiness change, used as the animation start.
     */
    private long lastChangeTime;
    private AnimationState animationState = AnimationState.VISIBLE;
    private int normalColor;
    private int highlightedColor;
    private int errorColor;
    private int underlineHeight;
    private int focusedUnderlineHeight;
    private boolean floatingEnabled;
    private int hintColor;
    /**
     * False while an error message is set. It switches the underline and hint to errorColor.
     */
    private boolean noError = true;

    /**
     * One paint shared by the hint drawing in onDraw and by the underline drawable.
     */
    private Paint paint;

    public FloatingEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, android.R.attr.editTextStyle);

        // Each attribute falls back to its second argument when the layout does not set it, for
        // example a hint scale of 0.7.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FloatingEditText);
        hintScale = a.getFloat(R.styleable.FloatingEditText_floating_edit_text_hint_scale, .7f);
        normalColor = a.getColor(R.styleable.FloatingEditText_floating_edit_text_color, getDefaultLightBreezyColor());
        highlightedColor = a.getColor(R.styleable.FloatingEditText_floating_edit_text_highlighted_color, getDefaultDarkBreezyColor());
        errorColor = a.getColor(R.styleable.FloatingEditText_floating_edit_text_error_color, getDefaultErrorColor());
        underlineHeight = a.getDimensionPixelSize(R.styleable.FloatingEditText_floating_edit_text_underline_height, UiHelper.dpToPixelsDefault(1));
        focusedUnderlineHeight = a.getDimensionPixelSize(R.styleable.FloatingEditText_floating_edit_text_underline_highlighted_height, UiHelper.dpToPixelsDefault(2));
        floatingEnabled = a.getBoolean(R.styleable.FloatingEditText_floating_edit_text_floating_enabled, true);
        hintColor = a.getColor(R.styleable.FloatingEditText_floating_edit_text_hint_color, getDefaultHintColor());
        a.recycle();

        // Hides the platform hint, so only the one painted in onDraw shows.
        setHintTextColor(Color.TRANSPARENT);
        wasEmpty = TextUtils.isEmpty(getText());
        // lastChangeTime is still 0, so a ZOOM_OUT here is far past 120 ms and the hint is drawn
        // already floated.
        if (!wasEmpty) {
            animationState = floatingEnabled ? AnimationState.ZOOM_OUT : AnimationState.INVISIBLE;
        }

        paint = new Paint();
        paint.setAntiAlias(true);

        UnderlineDrawable drawable = new UnderlineDrawable();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            setBackgroundDrawable(drawable);
        } else {
            setBackground(drawable);
        }

        // The top padding leaves room for the floated hint. The larger bottom padding leaves room
        // for the 16dp strip below the underline that holds error text.
        if (floatingEnabled) {
            int paddingTop = UiHelper.dpToPixelsDefault(12);
            int paddingBottom = UiHelper.dpToPixelsDefault(20);
            setPadding(getPaddingLeft(), paddingTop, getPaddingRight(), paddingBottom);
        } else {
            setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        }
    }

    public FloatingEditText(final Context context) {
        this(context, null);
    }

    public FloatingEditText(final Context context, final AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    /**
     * VISIBLE draws the full hint in place, ZOOM_OUT shrinks it upward, ZOOM_IN grows it back
     * down, and INVISIBLE shows none.
     */
    private enum AnimationState {
        VISIBLE, ZOOM_IN, ZOOM_OUT, INVISIBLE
    }

    private class UnderlineDrawable extends Drawable {
        @Override
        public void draw(final Canvas canvas) {
            // Without an error the bar is thin in normalColor, or thicker in highlightedColor
            // while focused. With an error the thick bar and the message below it use errorColor.
            if(noError) {
                if(isFocused()) {
                    final Rect rect = getFocusedUnderlineRect(canvas);
                    paint.setColor(highlightedColor);
                    canvas.drawRect(rect, paint);
                } else {
                    final Rect rect = getNormalUnderlineRect(canvas);
                    paint.setColor(normalColor);
                    canvas.drawRect(rect, paint);
                }
            } else {
                final Rect rect = getFocusedUnderlineRect(canvas);
                paint.setColor(errorColor);
                canvas.drawRect(rect, paint);
                paint.setColor(errorColor);
                paint.setTextSize(getTextSize() * 0.6f);
                float x = getCompoundPaddingLeft();
                // The font's top metric is negative, so this adds half of the 16dp strip plus half
                // the font's top extent below the bar, in integer arithmetic.
                float y = rect.bottom + (UiHelper.dpToPixelsDefault(16) - paint.getFontMetricsInt().top) / 2;
                canvas.drawText(errorText, x, y, paint);
            }
        }

        @Override
        public void setAlpha(int i) {
            paint.setAlpha(i);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSPARENT;
        }
    }

    /**
     * Reused by both rect getters so drawing allocates nothing. Each call overwrites it, so use
     * the result before calling again.
     */
    private Rect underlineRect = new Rect();

    private Rect getNormalUnderlineRect(Canvas canvas) {
        underlineRect.left = 0;
        // With floating enabled the bar sits 16dp above the bottom. For example, a canvas height
        // of 100, an underline of 2 and a 32-pixel strip give a bar from y 66 to 68.
        underlineRect.top = canvas.getHeight() - underlineHeight - (floatingEnabled ? UiHelper.dpToPixelsDefault(16) : 0);
        underlineRect.right = getWidth();
        underlineRect.bottom = canvas.getHeight() - (floatingEnabled ? UiHelper.dpToPixelsDefault(16) : 0);
        return underlineRect;
    }

    private Rect getFocusedUnderlineRect(Canvas canvas) {
        underlineRect.left = 0;
        // Same as the normal rect with the focused height, so the bar grows upward from the same
        // bottom edge.
        underlineRect.top = canvas.getHeight() - focusedUnderlineHeight - (floatingEnabled ? UiHelper.dpToPixelsDefault(16) : 0);
        underlineRect.right = getWidth();
        underlineRect.bottom = canvas.getHeight() - (floatingEnabled ? UiHelper.dpToPixelsDefault(16) : 0);
        return underlineRect;
    }

    /**
     * Affects only later underline placement and state choices. The padding set in the constructor
     * stays, and no redraw is requested.
     */
    public void setFloatingEnabled(boolean enabled) {
        floatingEnabled = enabled;
    }

    public void setNormalColor(int normalColor) {
        this.normalColor = normalColor;
        invalidate();
    }

    public void setHighlightedColor(int highlightedColor) {
        this.highlightedColor = highlightedColor;
        invalidate();
    }

    @Override
    public void setError(@Nullable CharSequence error) {
        // A null error clears the message. Anything else is kept as a string and drawn under the
        // underline.
        if (error == null) {
            noError = true;
            errorText = null;
        } else {
            noError = false;
            errorText = error.toString();
        }
        invalidate();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Any edit, even one that leaves the field non-empty, clears a shown error.
        noError = true;
        errorText = null;
        final boolean isEmpty = TextUtils.isEmpty(getText());

        if (wasEmpty != isEmpty) {
            wasEmpty = isEmpty;
            if (isEmpty) {
                lastChangeTime = System.currentTimeMillis();
                // A field that is not shown goes straight to VISIBLE, so no animation runs unseen.
                if (isShown()) {
                    animationState = AnimationState.ZOOM_IN;
                } else {
                    animationState = AnimationState.VISIBLE;
                }
            } else {
                lastChangeTime = System.currentTimeMillis();
                if (floatingEnabled) {
                    animationState = AnimationState.ZOOM_OUT;
                } else {
                    animationState = AnimationState.INVISIBLE;
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!TextUtils.isEmpty(getHint())) {
            paint.setColor(noError ? hintColor : errorColor);
            // Copies the text paint so the hint matches the typed text's typeface and size. Each
            // case below sets its own color and size.
            paint.set(getPaint());
            final float hintSize = getTextSize();
            final float hintFinalSize = getTextSize() * hintScale;
            float hintStart = getBaseline();
            // The top metric is negative, so this lifts the floated baseline above the text line
            // by the font's top extent plus 4dp, into the top padding.
            final float hintFinalStart = getBaseline() + getPaint().getFontMetricsInt().top + getScrollY() - UiHelper.dpToPixelsDefault(4);

            float normalHintX;
            float scaledHintX;
            // Masking with LEFT keeps left and start gravity at the left padding. Any other
            // horizontal gravity, right included, centers the hint, and the floated copy is
            // centered by its scaled width.
            final int hintGravity = getGravity() & Gravity.LEFT;
            if (hintGravity == Gravity.LEFT) {
                normalHintX = getScrollX() + getCompoundPaddingLeft();
                scaledHintX = normalHintX;
            } else {
                normalHintX = getScrollX() + ((getWidth() + getPaddingLeft() - getPaddingRight() - paint.measureText(getHint().toString())) / 2);
                scaledHintX = getScrollX() + ((getWidth() + getPaddingLeft() - getPaddingRight() - paint.measureText(getHint().toString()) * hintScale) / 2);
            }

            final long timeSinceLastChange = System.currentTimeMillis() - lastChangeTime;
            switch (animationState) {
                case VISIBLE:
                    paint.setColor(noError ? hintColor : errorColor);
                    paint.setTextSize(hintSize);
                    canvas.drawText(getHint().toString(), normalHintX, hintStart, paint);
                    break;

                case ZOOM_IN:
                    if (timeSinceLastChange < 120) {
                        // Linear step from the floated size back to full size. With a 40-pixel
                        // text size and scale 0.7, at 60 ms the size is 28 + 12 * 60 / 120 = 34.
                        final float currentSize = hintFinalSize + (hintSize - hintFinalSize) * timeSinceLastChange / 120;
                        final float currentStart = hintFinalStart + (hintStart - hintFinalStart) * timeSinceLastChange / 120;
                        paint.setColor(noError ? hintColor : errorColor);
                        paint.setTextSize(currentSize);
                        canvas.drawText(getHint().toString(), normalHintX, currentStart, paint);
                        // Requests frames until 120 ms have passed. After that the else branch
                        // draws the resting state.
                        postInvalidate();
                    } else {
                        paint.setColor(noError ? hintColor : errorColor);
                        paint.setTextSize(hintSize);
                        canvas.drawText(getHint().toString(), normalHintX, hintStart, paint);
                    }
                    break;

                case ZOOM_OUT:
                    if (timeSinceLastChange < 120) {
                        // Mirror of ZOOM_IN, moving from full size toward the floated size and
                        // position.
                        final float currentSize = hintSize - (hintSize - hintFinalSize) * timeSinceLastChange / 120;
                        final float currentStart = hintStart - (hintStart - hintFinalStart) * timeSinceLastChange / 120;
                        paint.setColor(noError ? hintColor : errorColor);
                        paint.setTextSize(currentSize);
                        canvas.drawText(getHint().toString(), scaledHintX, currentStart, paint);
                        postInvalidate();
                    } else {
                        // A floated hint uses the hint or error color only while focused, and
                        // normalColor otherwise.
                        if (isFocused()) {
                            paint.setColor(noError ? hintColor : errorColor);
                        } else {
                            paint.setColor(normalColor);
                        }
                        paint.setTextSize(hintFinalSize);
                        canvas.drawText(getHint().toString(), scaledHintX, hintFinalStart, paint);
                    }
                    break;

                case INVISIBLE:
                    // Nothing visible is drawn in this state.
                    canvas.drawText("", 0, 0, paint);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Sees the back key release before the input method consumes it and hands the listener the
        // current text. The event is still passed to the superclass afterwards.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (imeBackListener != null) {
                imeBackListener.onImeBack(this, getText().toString());
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnEditTextImeBackListener(OnImeBackListener listener) {
        imeBackListener = listener;
    }

    private OnImeBackListener imeBackListener;

    public interface OnImeBackListener {
        void onImeBack(FloatingEditText editText, String text);
    }

    /**
     * Fallback colors read from app resources when the matching attribute is absent.
     */
    private int getDefaultDarkBreezyColor() {
        return getContext().getResources().getColor(R.color.breezy_blue);
    }

    private int getDefaultLightBreezyColor() {
        return getContext().getResources().getColor(R.color.light_blue);
    }

    private int getDefaultErrorColor() {
        return getContext().getResources().getColor(R.color.login_red);
    }

    private int getDefaultHintColor() {
        return getContext().getResources().getColor(R.color.dark_grey);
    }
}
