/*
 * Wraps a platform Dialog built from one layout and gives it a chained builder interface. The
 * constructor inflates the layout and looks up every view once, and each setter then changes only
 * those views and returns the same instance, so calls can be chained before show(). Button setters
 * all go through bindButton. Progress and content swap visibility. The two listener types are
 * adapted into the platform's DialogInterface listeners, so the Dialog itself holds all state
 * besides the views.
 */
package com.pelrinex.print.view.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelrinex.print.R;

/**
 * An alert-style dialog with a title, a content view, an optional progress indicator and a
 * positive and a negative button. Buttons show once they get a listener, and a click only calls
 * the listener: callers dismiss the dialog themselves.
 */
public class CustomDialog {

    /**
     * Called when the dialog is cancelled (back key or a tap outside).
     */
    public interface CancelListener {
        void onCancelled();
    }

    /**
     * Called when the dialog is dismissed, whatever the reason.
     */
    public interface DismissListener {
        void onDismissed();
    }

    private final Dialog dialog;
    private final TextView titleView;
    private final FrameLayout contentContainer;
    private final View progressView;
    private final Button positiveButton;
    private final Button negativeButton;

    public CustomDialog(Context context) {
        dialog = new Dialog(context);
        // The title feature must be requested before setContentView, because the platform throws
        // once content has been added, so these two calls can't swap places.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.classes_custom_dialog);
        titleView = dialog.findViewById(R.id.custom_dialog_title);
        contentContainer = dialog.findViewById(R.id.custom_dialog_content);
        progressView = dialog.findViewById(R.id.custom_dialog_progress);
        positiveButton = dialog.findViewById(R.id.custom_dialog_positive);
        negativeButton = dialog.findViewById(R.id.custom_dialog_negative);
    }

    public CustomDialog setTitle(String title) {
        titleView.setText(title);
        // Only null hides the title row; an empty string leaves it visible with no text.
        titleView.setVisibility(title == null ? View.GONE : View.VISIBLE);
        return this;
    }

    /**
     * Replaces the dialog's content with the given view.
     */
    public CustomDialog setView(View view) {
        // Old content is cleared first, so a second call replaces the view instead of stacking it,
        // and setView(null) just empties the container.
        contentContainer.removeAllViews();
        if (view != null) {
            // addView throws for a view that already has a parent, so the view is detached from
            // its old parent first, even when that parent is this container.
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            contentContainer.addView(view);
        }
        return this;
    }

    public CustomDialog setContentView(View view) {
        return setView(view);
    }

    public CustomDialog setPositiveButton(String text, View.OnClickListener listener) {
        return bindButton(positiveButton, text, listener);
    }

    public CustomDialog setPositiveButton(int textResId, View.OnClickListener listener) {
        // Resolves the resource through the dialog's own context, then takes the same path as the
        // String overload.
        return setPositiveButton(dialog.getContext().getString(textResId), listener);
    }

    public CustomDialog setNegativeButton(String text, View.OnClickListener listener) {
        return bindButton(negativeButton, text, listener);
    }

    public CustomDialog setNegativeButton(int textResId, View.OnClickListener listener) {
        return setNegativeButton(dialog.getContext().getString(textResId), listener);
    }

    /**
     * Changes the negative button's label and keeps its listener.
     */
    public CustomDialog setNegativeButtonText(int textResId) {
        // Only the label changes; visibility stays as it was, so this doesn't reveal a button that
        // never got a listener.
        negativeButton.setText(textResId);
        return this;
    }

    /**
     * The button is made visible even when the listener is null, and a click never dismisses the
     * dialog.
     */
    private CustomDialog bindButton(Button button, String text, View.OnClickListener listener) {
        button.setText(text);
        button.setOnClickListener(listener);
        button.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Shows the progress indicator in place of the content.
     */
    public CustomDialog showProgress() {
        // The progress state lives only in these two visibilities; hideProgress sets both back,
        // and nothing stops both calls from being made in any order.
        progressView.setVisibility(View.VISIBLE);
        contentContainer.setVisibility(View.GONE);
        return this;
    }

    public CustomDialog hideProgress() {
        progressView.setVisibility(View.GONE);
        contentContainer.setVisibility(View.VISIBLE);
        return this;
    }

    public CustomDialog setOnCancelListener(final CancelListener listener) {
        // A null listener clears the platform listener; otherwise the lambda drops the
        // DialogInterface argument and calls onCancelled.
        dialog.setOnCancelListener(listener == null ? null : d -> listener.onCancelled());
        return this;
    }

    public CustomDialog setOnCancelAction(CancelListener action) {
        return setOnCancelListener(action);
    }

    public CustomDialog setOnDismissListener(final DismissListener listener) {
        // Both setOnDismissListener overloads write the same platform slot, so whichever is called
        // last wins.
        dialog.setOnDismissListener(listener == null ? null : d -> listener.onDismissed());
        return this;
    }

    public CustomDialog setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
        return this;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }
}
