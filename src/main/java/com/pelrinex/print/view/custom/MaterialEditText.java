/*
 * Replaces the EditText background with a drawable that paints an underline and, when an error is
 * set, the error text in a band below it. The platform hint is made transparent, and onDraw draws
 * the hint itself. When the text switches between empty and non-empty, onTextChanged records the
 * time and an AnimationState. onDraw then moves and scales the hint over 120 ms and calls
 * postInvalidate until that time has passed. setError sets noError and errorText, and any text
 * change clears them again. A back key released before the IME handles it is passed to an optional
 * listener.
 */
package com.pelrinex.print.view.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.EditText;

import com.pelrinex.print.R;
import com.pelrinex.print.util.UiHelper;

public class MaterialEditText extends EditText {

    /**
     * Text drawn under the underline while noError is false; it is null whenever noError is true.
     */
    private String errorText;

    private int highlightedColor, normalColor, hintColor, errorColor;

    private boolean noError = true, wasEmpty, floatingEnabled;

    /**
     * Read by onDraw to pick how the hint is drawn; set only in onTextChanged.
     */
    private AnimationState animState = AnimationState.VISIBLE;

    /**
     * Wall-clock start of the current hint animation, compared with System.currentTimeMillis() on
     * each frame.
     */
    private long textChangeTime;

    /**
     * One Rect shared by both underline getters, so a returned rect is overwritten by the next
     * call.
     */
    private Rect underlineRect = new Rect();

    private Paint paint;

    private int underlineHeight, highlightedUnderlineHeight;

    /**
     * Size factor for the floated hint; with the default 0.7, a 40 px text size gives a 28 px
     * hint.
     */
    private float hintScale;

    private ImeBackListener bl;

    public MaterialEditText(Context context) {
        this(context, null);
    }

    public MaterialEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public MaterialEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.MaterialEditText);

        // attr values init
        hintScale = array.getFloat(R.styleable.MaterialEditText_material_edit_text_hint_scale, 0.7f);
        // Each color falls back to a resource color when the attribute is absent.
        normalColor = array.getColor(R.styleable.MaterialEditText_material_edit_text_color, getResources().getColor(R.color.breezy_blue));
        highlightedColor = array.getColor(R.styleable.MaterialEditText_material_edit_text_highlighted_color, getResources().getColor(R.color.breezy_blue));
        errorColor = array.getColor(R.styleable.MaterialEditText_material_edit_text_error_color, getResources().getColor(android.R.color.holo_red_dark));
        underlineHeight = array.getDimensionPixelSize(R.styleable.MaterialEditText_material_edit_text_underline_height, UiHelper.dpToPixelsDefault(1));
        highlightedUnderlineHeight = array.getDimensionPixelSize(R.styleable.MaterialEditText_material_edit_text_underline_highlighted_height, UiHelper.dpToPixelsDefault(2));
        floatingEnabled = array.getBoolean(R.styleable.MaterialEditText_material_edit_text_floating_enabled, true);
        hintColor = array.getColor(R.styleable.MaterialEditText_material_edit_text_hint_color, getResources().getColor(android.R.color.white));
        array.recycle();

        // init
        setHintTextColor(0x00000000); // transparent
        // Baseline for the empty/non-empty transition test in onTextChanged.
        wasEmpty = TextUtils.isEmpty(getText());

        paint = new Paint();
        paint.setAntiAlias(true);

        // drawable for background
        Drawable drawable = new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                if (noError) {
                    if (isFocused()) {
                        Rect r = getHighlightedUnderlineRect(canvas);
                        paint.setColor(highlightedColor);
                        canvas.drawRect(r, paint);
                    } else {
                        Rect r = getNormalUnderlineRect(canvas);
                        paint.setColor(normalColor);
                        canvas.drawRect(r, paint);
                    }
                } else {
                    Rect r = getHighlightedUnderlineRect(canvas);

                    paint.setColor(errorColor);
                    canvas.drawRect(r, paint);

                    paint.setColor(errorColor);
                    paint.setTextSize(getTextSize() * 0.6f);
                    float x = getCompoundPaddingLeft();
                    // fontMetrics top is negative, so subtracting it adds the ascent; halving
                    // places the baseline about centred in the 16 dp band left below the
                    // underline.
                    float y = r.bottom + (UiHelper.dpToPixelsDefault(16) - paint.getFontMetricsInt().top) / 2;
                    canvas.drawText(errorText, x, y, paint);
                }
            }

            @Override
            public void setAlpha(int alpha) {
                paint.setAlpha(alpha);
            }

            @Override
            public void setColorFilter(ColorFilter cf) {
                paint.setColorFilter(cf);
            }

            @Override
            public int getOpacity() {
                // Reported as transparent so the framework does not treat this background as
                // covering what lies behind the view.
                return PixelFormat.TRANSPARENT;
            }
        };

        // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            setBackgroundDrawable(drawable);
        } else {
            setBackground(drawable);
        }

        // we might need to change paddings
        if (floatingEnabled) {
            // With floating on, the 12 dp top leaves room for the raised hint and the 20 dp bottom
            // holds the 16 dp band that both underline getters keep under the line.
            int top = UiHelper.dpToPixelsDefault(12);
            int bottom = UiHelper.dpToPixelsDefault(20);
            setPadding(getPaddingLeft(), top, getPaddingRight(), bottom);
        } else {
            setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        }

    }

    /**
     * Underline for the unfocused state, underlineHeight thick and raised 16 dp when floating is
     * on. For example, if 16 dp is 32 px and the canvas is 100 px high, a 1 px line covers rows 67
     * to 68.
     */
    private Rect getNormalUnderlineRect(Canvas canvas) {
        underlineRect.left = 0;
        underlineRect.top = canvas.getHeight() - underlineHeight - (floatingEnabled ? UiHelper.dpToPixelsDefault(16) : 0);
        underlineRect.right = getWidth();
        underlineRect.bottom = canvas.getHeight() - (floatingEnabled ? UiHelper.dpToPixelsDefault(16) : 0);
        return underlineRect;
    }

    /**
     * Same placement as the normal underline, but highlightedUnderlineHeight thick. It is used for
     * focus and for the error state.
     */
    private Rect getHighlightedUnderlineRect(Canvas canvas) {
        underlineRect.left = 0;
        underlineRect.top = canvas.getHeight() - highlightedUnderlineHeight - (floatingEnabled ? UiHelper.dpToPixelsDefault(16) : 0);
        underlineRect.right = getWidth();
        underlineRect.bottom = canvas.getHeight() - (floatingEnabled ? UiHelper.dpToPixelsDefault(16) : 0);
        return underlineRect;
    }

    /**
     * Sets whether the hint floats above the text once the field is filled.
     */
    public void setFloatingEnabled(boolean floatingEnabled) {
        this.floatingEnabled = floatingEnabled;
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
    public void setError(CharSequence error) {
        // A null error clears the error state; anything else is stored as a String for the
        // background drawable.
        if (error == null) {
            noError = true;
            errorText = null;
        } else {
            noError = false;
            errorText = error.toString();
        }

        // The background drawable reads noError on its next draw, so a redraw is requested.
        invalidate();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        // Any edit clears a shown error.
        noError = true;
        errorText = null;

        boolean isEmpty = TextUtils.isEmpty(getText());
        // The hint animates only when the text crosses between empty and non-empty, not on every
        // keystroke.
        if (wasEmpty != isEmpty) {
            wasEmpty = isEmpty;

            if (wasEmpty) {
                textChangeTime = System.currentTimeMillis();
                // If the field is not on screen, the hint skips the grow-back animation and is
                // drawn at full size directly.
                if (isShown()) {
                    animState = AnimationState.ZOOM_IN;
                } else {
                    animState = AnimationState.VISIBLE;
                }
            } else {
                textChangeTime = System.currentTimeMillis();

                // With floating off, the hint is hidden once text is entered instead of moving up.
                if (floatingEnabled) {
                    animState = AnimationState.ZOOM_OUT;
                } else {
                    animState = AnimationState.INVISIBLE;
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Without a hint there is nothing to draw beyond the normal text.
        if (!TextUtils.isEmpty(getHint())) {
            paint.setColor(noError ? hintColor : errorColor);
            // Copies the text paint's settings so the hint matches the entered text; each branch
            // below sets the color again after this copy.
            paint.set(getPaint());

            // default state
            float textSize = getTextSize();
            float smallerTextSize = getTextSize() * hintScale;
            float startY = getBaseline();
            // End position of the floated hint: one ascent (fontMetrics top is negative) above the
            // baseline, moved by the vertical scroll and a further 4 dp up.
            float endY = getBaseline() + getPaint().getFontMetricsInt().top + getScrollY() - UiHelper.dpToPixelsDefault(4);

            float startX, endX;
            // Left-aligned hints keep the same x in both positions. Otherwise the hint is centred,
            // and endX centres the scaled width.
            if ((getGravity() & Gravity.LEFT) == Gravity.LEFT) {
                startX = getScrollX() + getCompoundPaddingLeft();
                endX = startX;
            } else {
                startX = getScrollX() + (getWidth() + getPaddingLeft() - getPaddingRight() - paint.measureText(getHint().toString())) / 2.0f;
                endX = getScrollX() + (getWidth() + getPaddingLeft() - getPaddingRight() - paint.measureText(getHint().toString()) * hintScale) / 2.0f;
            }

            long delta = 120;
            long deltaT = System.currentTimeMillis() - textChangeTime;

            float currentTextSize;
            switch (animState) {
                case VISIBLE:
                    // ensure default state
                    paint.setColor(noError ? hintColor : errorColor);
                    paint.setTextSize(textSize);
                    canvas.drawText(getHint().toString(), startX, startY, paint);
                    break;
                case ZOOM_IN:
                    if (deltaT < delta) {
                        // Linear growth from the small to the full size. With textSize 40,
                        // hintScale 0.7 and deltaT 60, dx = 28 + 12 × 0.5 = 34.
                        float dx = smallerTextSize + (textSize - smallerTextSize) * deltaT / (float) delta;
                        float dy = endY + (startY - endY) * deltaT / (float) delta;

                        paint.setColor(noError ? hintColor : errorColor);
                        paint.setTextSize(dx);
                        canvas.drawText(getHint().toString(), startX, dy, paint);

                        // Schedules another frame so the animation keeps advancing until 120 ms
                        // have passed.
                        postInvalidate();
                    } else {
                        // ensure default state
                        paint.setColor(noError ? hintColor : errorColor);
                        paint.setTextSize(textSize);
                        canvas.drawText(getHint().toString(), startX, startY, paint);
                    }
                    break;
                case ZOOM_OUT:
                    if (deltaT < delta) {
                        // Linear shrink, the reverse of ZOOM_IN. At deltaT 60 with the same
                        // numbers, dx = 40 − 12 × 0.5 = 34, and dy is halfway between the baseline
                        // and endY.
                        float dx = textSize - (textSize - smallerTextSize) * deltaT / (float) delta;
                        float dy = startY - (startY - endY) * deltaT / (float) delta;

                        paint.setColor(noError ? hintColor : errorColor);
                        paint.setTextSize(dx);
                        canvas.drawText(getHint().toString(), endX, dy, paint);

                        postInvalidate();
                    } else {
                        // ensure default state
                        if (isFocused()) {
                            currentTextSize = smallerTextSize;
                            paint.setColor(noError ? hintColor : errorColor);
                        } else {
                            currentTextSize = smallerTextSize;
                            paint.setColor(normalColor);
                        }
                        paint.setTextSize(currentTextSize);
                        canvas.drawText(getHint().toString(), endX, endY, paint);
                    }
                    break;
                case INVISIBLE:
                    canvas.drawText("", 0, 0, paint);
                    break;
            }
            
        }
    }
    
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the release of the back key is reported, so one press gives one callback.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (bl != null) {
                bl.onImeBack(this, getText().toString());
            }
        }
        // The event still goes to the superclass, so reporting it does not change how back is
        // handled.
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Pass null to stop the callbacks.
     */
    public void setOnEditTextImeBackListener(ImeBackListener listener) {
        bl = listener;
    }

    public static interface ImeBackListener {
        public void onImeBack(MaterialEditText ctrl, String text);
    }

    private static enum AnimationState {
        VISIBLE,
        ZOOM_IN,
        ZOOM_OUT,
        INVISIBLE;
    }
}
