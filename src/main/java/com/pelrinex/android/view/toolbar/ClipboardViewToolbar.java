package com.pelrinex.android.view.toolbar;

import android.graphics.Color;
import android.support.v7.widget.SwitchCompat;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.pelrinex.print.R;
import com.pelrinex.print.util.SdkUtils;
import com.pelrinex.print.util.UiHelper;

/**
 * This class contains the view and it's click listeners for the clipboard toolbar
 */
public class ClipboardViewToolbar implements CompoundButton.OnCheckedChangeListener {

    private BreezyToolbar toolbar;

    private RelativeLayout clipboardViewToolbar;
    private SwitchCompat styledTextSwitch;

    private ClipboardSwitchListener mCallback;

    public ClipboardViewToolbar(BreezyToolbar breezyToolbar) {
        this.toolbar = breezyToolbar;

        // initUI must run first. Before Lollipop it replaces the switch, and the listener has to
        // go on the replacement.
        initUI();
        setClickListeners();
    }

    /**
     * Initialize UI elements.
     */
    private void initUI() {
        clipboardViewToolbar = (RelativeLayout) toolbar.findViewById(R.id.clipboard_view_toolbar);

        // Use the switch from the layout as is
        if (SdkUtils.isLollipopOrLater()) {
            styledTextSwitch = (SwitchCompat) toolbar.findViewById(R.id.styledTextSwitch);
        } else {
            // Otherwise replace it with a switch built from a themed context
            setUpSwitchCompat((SwitchCompat) toolbar.findViewById(R.id.styledTextSwitch), clipboardViewToolbar);
        }

        // The switch starts disabled and grey. Callers enable it with toggleStyleSwitch(true).
        toggleStyleSwitch(false);
    }

    /**
     * Replace the layout's {@link SwitchCompat} with one created from a themed context, keeping
     * its layout params and text.
     *
     * @param switchCompat The switch from the layout.
     * @param layout The {@link RelativeLayout} holding the switch.
     */
    private void setUpSwitchCompat(SwitchCompat switchCompat, RelativeLayout layout) {
        ViewGroup.LayoutParams params = switchCompat.getLayoutParams();
        String text = switchCompat.getText().toString();

        // The original is removed before the replacement is added, so the layout holds a single
        // switch.
        layout.removeView(switchCompat);

        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(toolbar.getContext(), R.style.ClipboardViewToolbarSwitchStyle);
        styledTextSwitch = new SwitchCompat(contextThemeWrapper);

        styledTextSwitch.setLayoutParams(params);
        // Added at index 0, as the first child. The replacement has no id, so
        // findViewById(R.id.styledTextSwitch) does not find it and the field must be used instead.
        clipboardViewToolbar.addView(styledTextSwitch, 0);
        clipboardViewToolbar.requestLayout();
        // Only layout params and text are copied from the original. Other attributes from the
        // layout are not.
        styledTextSwitch.setText(text);
    }

    /**
     * Set the click listeners.
     */
    private void setClickListeners() {
        styledTextSwitch.setOnCheckedChangeListener(this);
    }

    /**
     * Receive changed events from styledTextSwitch
     *
     * @param buttonView The switch
     * @param isChecked Whether it is now checked
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // With no listener set, switch changes are ignored.
        if (mCallback != null) {
            mCallback.onSwitched(isChecked);
        }
    }

    /**
     * Show the clipboard view toolbar
     */
    public void showToolbar() {

        // Fade it in!
        UiHelper.fadeView(toolbar.getContext(), clipboardViewToolbar, View.VISIBLE);
    }

    /**
     * Hide the clipboard view toolbar
     */
    public void hideToolbar() {

        // Reset the switch to unchecked
        toggleStyleSwitchCheckState(false);

        // Disable the switch
        toggleStyleSwitch(false);

        // Fade it all away!
        UiHelper.fadeView(toolbar.getContext(), clipboardViewToolbar, View.GONE);
    }

    /**
     * Turn on or off the ability to toggle styled text.
     *
     * @param isEnabled Whether the switch can be used.
     */
    public void toggleStyleSwitch(boolean isEnabled) {
        // findViewById may have returned null, so these setters do nothing without a switch.
        if (styledTextSwitch == null) {
            return;
        }

        styledTextSwitch.setEnabled(isEnabled);
        styledTextSwitch.setClickable(isEnabled);

        styledTextSwitch.setTextColor(isEnabled ? Color.WHITE : Color.GRAY);
    }

    /**
     * Toggle the state of the style switch, used for mostly turning the value back to the default
     *
     * @param isChecked The new checked state.
     */
    public void toggleStyleSwitchCheckState(boolean isChecked) {
        if (styledTextSwitch == null) {
            return;
        }

        // setChecked fires onCheckedChanged when the state changes. hideToolbar's reset therefore
        // reaches the listener as onSwitched(false) if the switch was on.
        styledTextSwitch.setChecked(isChecked);
    }

    /**
     * Simple getter for the check state of styledTextSwitch
     *
     * @return Whether or not it is checked.
     */
    public boolean isStyleSWitchChecked() {
        return styledTextSwitch != null && styledTextSwitch.isChecked();
    }

    /**
     * Set the listener for styled text switch changes.
     *
     * @param listener The listener
     */
    public void setClipboardViewToolbarListener(ClipboardSwitchListener listener) {
        this.mCallback = listener;
    }

    /**
     * Whether the clipboard view toolbar is visible.
     *
     * @return True if the toolbar is visible.
     */
    public boolean isVisible() {
        return clipboardViewToolbar.getVisibility() == View.VISIBLE;
    }

    /**
     * Callback to be invoked when the switch for styled text changes.
     */
    public interface ClipboardSwitchListener {
        /**
         * Called when the checked state of the Switch has changed.
         *
         * @param isChecked Whether this is styledText or plainText.
         */
        void onSwitched(boolean isChecked);
    }
}
