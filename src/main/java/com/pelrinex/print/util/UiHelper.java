/*
 * Shows CustomDialog info, OK and OK/Cancel dialogs built from an inflated message layout, plus
 * Snackbars with yellow or red text. Some Snackbars are indefinite, and some are pinned so they
 * cannot be swiped away. Dialog button clicks never act at once: each click handler posts the
 * dismissal and any callback to a Handler made on the calling thread. Dismissals run after 200 ms
 * and callbacks after 200, 300 or about 400 ms. The remaining methods are stateless helpers for
 * the keyboard, dp-to-pixel conversion and fading.
 */
package com.pelrinex.print.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrinex.print.R;
import com.pelrinex.print.view.custom.CustomDialog;

public class UiHelper {

    /**
     * One callback type serves both OK and Cancel; cancel callbacks are also invoked through
     * onOkButtonClicked.
     */
    public interface OkCallback {
        void onOkButtonClicked();
    }

    public static void showInfoDialog(final Activity activity, String title, String message) {
        // Handler() binds to the calling thread's Looper, so this must be called on a thread that
        // has one, normally the main thread. The delayed dismissals run on that thread.
        Handler handler = new Handler();

        // Inflated with a null parent because the view is handed to the dialog rather than
        // attached here.
        final View dialogView = activity.getLayoutInflater().inflate(R.layout.info_dialog_view, null, false);
        TextView txtMessage = (TextView) dialogView.findViewById(R.id.infoTextView);
        txtMessage.setText(message);

        final CustomDialog dialog = new CustomDialog(activity);
        dialog
                .setTitle(title)
                .setView(dialogView)

                .setPositiveButton(activity.getString(R.string.ok),
                        v ->  dismissOnOkClick(handler, dialog, v)
                );

        dialog.show();
        // Registered after show. A cancel, as opposed to an OK click, also dismisses the dialog
        // 200 ms later.
        dialog.setOnCancelListener(() ->  dismissDialogDelayed(handler, dialog));
    }

    /**
     * The clicked view is ignored; only the 200 ms delayed dismissal is scheduled.
     */
    private static void dismissOnOkClick(Handler handler, CustomDialog dialog, View v) {
        handler.postDelayed(() -> dismissDialog(dialog), 200);
    }

    private static void dismissDialog(CustomDialog dialog) {
        dialog.dismiss();
    }

    private static void dismissDialogDelayed(Handler handler, CustomDialog dialog) {
        handler.postDelayed(() -> dismissDialogNow(dialog), 200);
    }

    private static void dismissDialogNow(CustomDialog dialog) {
        dialog.dismiss();
    }

    public static void showTokenInvalidDialog(final Activity activity) {
        if(activity == null) {
            return;
        }
        String title = activity.getString(R.string.error);
        String message = activity.getString(R.string.token_invalidated_log_in_required);

        // Uses the info_file_caching layout and sets no button, unlike the other dialogs. A null
        // activity is silently ignored, and no dialog reference is returned.
        final View dialogView = activity.getLayoutInflater().inflate(R.layout.info_file_caching, null, false);
        TextView txtMessage = (TextView) dialogView.findViewById(R.id.infoTextView);
        txtMessage.setText(message);

        final CustomDialog dialog = new CustomDialog(activity);
        dialog
                .setTitle(title)
                .setView(dialogView);

        dialog.show();
    }

    public static CustomDialog showDialogWithOk(
            final Activity activity, String title, String message,
            final boolean closeOnOk, final OkCallback callback
    ) {
        // Returns null for a null or finishing activity, so callers must null-check before using
        // the returned dialog.
        if(activity == null || activity.isFinishing()) {
            return null;
        }

        Handler handler = new Handler();

        final View dialogView = activity.getLayoutInflater().inflate(R.layout.info_dialog_view, null, false);
        final TextView txtMessage = (TextView) dialogView.findViewById(R.id.infoTextView);
        txtMessage.setText(message);

        final CustomDialog dialog = new CustomDialog(activity);
        dialog
                .setTitle(title)
                .setView(dialogView)

                .setPositiveButton(activity.getString(R.string.ok),
                        v -> notifyOkOnClick(handler, dialog, callback, closeOnOk, v)
                );
        // With closeOnOk true, the callback is tied to dismissal rather than the click. OK
        // dismisses after 200 ms and this listener waits another 200 ms, so the callback runs
        // about 400 ms after the click. It also runs if the dialog is dismissed any other way.
        if(callback != null && closeOnOk) {
            dialog.setOnDismissListener(dialog1 -> notifyOkOnDismiss(handler, callback, dialog1));
        }
        dialog.show();

        return dialog;
    }

    private static void notifyOkOnClick(
            Handler handler, CustomDialog dialog, OkCallback callback,
            boolean closeOnOk, View v) {
        handler.postDelayed(() -> dismissDialogAfterOk(dialog), 200);

        // With closeOnOk false, the callback is posted with the same 200 ms delay as the dismissal
        // but after it. The dialog is dismissed on OK in either mode.
        if(callback != null && !closeOnOk) {
            handler.postDelayed(() -> notifyOkClicked(callback), 200);
        }
    }

    private static void dismissDialogAfterOk(CustomDialog dialog) {
        dialog.dismiss();
    }

    private static void notifyOkClicked(OkCallback callback) {
        callback.onOkButtonClicked();
    }

    private static void notifyOkOnDismiss(Handler handler, OkCallback callback, DialogInterface dialog1) {
        handler.postDelayed(() -> notifyOkDelayed(callback), 200);
    }

    private static void notifyOkDelayed(OkCallback callback) {
        callback.onOkButtonClicked();
    }

    public static CustomDialog showOkCancelDialog(
            final Activity activity, String title, String message,
            final OkCallback okCallback, final OkCallback cancelCallback
    ) {
        // Unlike showDialogWithOk, this does not check isFinishing.
        if(activity == null) {
            return null;
        }

        Handler handler = new Handler();

        final View dialogView = activity.getLayoutInflater().inflate(R.layout.info_dialog_view, null, false);
        final TextView txtMessage = (TextView) dialogView.findViewById(R.id.infoTextView);
        txtMessage.setText(message);

        final CustomDialog dialog = new CustomDialog(activity);
        dialog
                .setTitle(title)
                .setView(dialogView)
                .setPositiveButton(R.string.ok,
                        v -> onOkDelayedClick(handler, dialog, okCallback, v));
        dialog.setNegativeButton(R.string.cancel,
                v -> onCancelClick(handler, dialog, cancelCallback, v));

        dialog.show();

        return dialog;
    }

    private static void onOkDelayedClick(Handler handler, CustomDialog dialog, OkCallback okCallback, View v) {
        handler.postDelayed(() -> dismissDialogLater(dialog), 200);

        if(okCallback != null) {
            // 300 ms against the 200 ms dismissal, so the dialog is already dismissed when
            // okCallback runs.
            handler.postDelayed(() -> notifyOkLater(okCallback), 300);
        }
    }

    private static void dismissDialogLater(CustomDialog dialog) {
        dialog.dismiss();
    }

    private static void notifyOkLater(OkCallback okCallback) {
        okCallback.onOkButtonClicked();
    }

    private static void onCancelClick(Handler handler, CustomDialog dialog, OkCallback cancelCallback, View v) {
        handler.postDelayed(() -> dismissCancelDialog(dialog), 200);

        if(cancelCallback != null) {
            // Cancel mirrors the OK timing; the cancel callback is invoked through
            // onOkButtonClicked.
            handler.postDelayed(() -> notifyCancel(cancelCallback), 300);
        }
    }

    private static void dismissCancelDialog(CustomDialog dialog) {
        dialog.dismiss();
    }

    private static void notifyCancel(OkCallback cancelCallback) {
        cancelCallback.onOkButtonClicked();
    }

    public static void hideKeyboard(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The EditText only supplies the window token; it does not have to be focused.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public static int dpToPixels(float dp, Context context) {
        // Scales by densityDpi / 160 (DENSITY_DEFAULT) and truncates. At 480 dpi, 10 dp gives 30
        // px; at 240 dpi, 1.5 dp gives 2.25, cut to 2.
        return (int) (dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    public static int dpToPixelsDefault(int dp) {
        // Uses the system Resources' density instead of an app Context and takes whole dp. At
        // density 2.0, 8 dp becomes 16 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }


    public static void fadeView(Context context, View view, int visibility) {
        Animation anim;
        // Any visibility other than VISIBLE, INVISIBLE and GONE included, gets the fade-out
        // animation.
        if(visibility == View.VISIBLE) {
            anim = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        }
        else {
            anim = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        }
        view.setAnimation(anim);
        view.setVisibility(visibility);
    }


    public static void hideKeyboardFromActivity(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Does nothing when the service is missing or no view has focus, since the token comes
        // from the focused view.
        if(imm != null && activity.getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    public static void showKeyboard(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    }

    public static void showSnackbar(final View view, final String text) {
        // A null view or blank or null text returns without showing anything; every Snackbar
        // helper starts with this guard.
        if(view == null || AppUtils.isBlank(text)) {
            return;
        }

        Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_LONG);
        TextView snackbarText = (TextView) snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
        if(snackbarText != null) {
            // Opaque yellow ARGB text. The text view lookup may return null, so the color is
            // applied only when it is found.
            snackbarText.setTextColor(0xFFFFFF00);
        }
        snackbar.show();
    }

    public static void showSnackbarDuration(final View view, final String text, int duration) {
        if(view == null || AppUtils.isBlank(text)) {
            return;
        }

        Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_LONG);
        // setDuration replaces the LENGTH_LONG given to make, so the duration argument decides how
        // long the Snackbar stays.
        snackbar.setDuration(duration);
        TextView snackbarText = (TextView) snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
        if(snackbarText != null) {
            snackbarText.setTextColor(0xFFFFFF00);
        }
        snackbar.show();
    }

    public static void showErrorSnackbar(final View view, final String text) {
        if(view == null || AppUtils.isBlank(text)) {
            return;
        }

        Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_LONG);
        TextView snackbarText = (TextView) snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
        if(snackbarText != null) {
            // Opaque red text; the other Snackbar helpers use yellow.
            snackbarText.setTextColor(0xFFFF0000);
        }
        snackbar.show();
    }

    public static Snackbar showSnackbarWithAction(
            final View view, final String text, final String actionText,
            final View.OnClickListener actionClickListener) {
        if(view == null || AppUtils.isBlank(text) || AppUtils.isBlank(actionText)) {
            return null;
        }

        // Indefinite, so it stays until the action is tapped or the caller dismisses it through
        // the returned reference.
        Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_INDEFINITE);
        TextView snackbarText = (TextView) snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
        if(snackbarText != null) {
            snackbarText.setTextColor(0xFFFFFF00);
        }
        snackbar.setAction(actionText, v -> onErrorSnackbarAction(snackbar, actionClickListener, v));
        snackbar.show();

        return snackbar;
    }

    /**
     * Dismisses first and then forwards the click, so the listener runs with the snackbar already
     * closing.
     */
    private static void onErrorSnackbarAction(Snackbar snackbar, View.OnClickListener actionClickListener, View v) {
        snackbar.dismiss();
        actionClickListener.onClick(v);
    }

    public static Snackbar showErrorSnackbarWithAction(
            final View view, final String text, final String actionText,
            final View.OnClickListener actionClickListener) {
        if(view == null || AppUtils.isBlank(text) || AppUtils.isBlank(actionText)) {
            return null;
        }

        Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_INDEFINITE);
        final TextView snackbarText = (TextView) snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
        if(snackbarText != null) {
            // Despite the error name, the text is the same yellow as the non-error helpers. Unlike
            // showSnackbarWithAction, this snackbar is also pinned against swiping by the listener
            // below.
            snackbarText.setTextColor(0xFFFFFF00);
        }
        snackbar.setAction(actionText, v -> onSnackbarAction(snackbar, actionClickListener, v));
        snackbar.show();

        final Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
        // The behavior is cleared on the first global layout, once the snackbar view has layout
        // params from its parent. Those params carry a behavior only when the parent is a
        // CoordinatorLayout.
        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Remove the layout behavior so the snackbar cannot be swiped away
                ViewGroup.LayoutParams params = layout.getLayoutParams();
                if(params instanceof CoordinatorLayout.LayoutParams) {
                    ((CoordinatorLayout.LayoutParams) params).setBehavior(null);
                    layout.setLayoutParams(params);
                }
                // Removes itself so the behavior is cleared once, not on every later layout pass.
                layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        return snackbar;
    }

    private static void onSnackbarAction(Snackbar snackbar, View.OnClickListener actionClickListener, View v) {
        snackbar.dismiss();
        actionClickListener.onClick(v);
    }

    public static Snackbar createSnackbar(View view, String text) {
        if(view == null || AppUtils.isBlank(text)) {
            return null;
        }

        // Shown indefinitely and returned for the caller to dismiss. Unlike showFixedSnackbar, its
        // layout behavior is left in place.
        Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_INDEFINITE);
        TextView snackbarText = (TextView) snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
        if(snackbarText != null) {
            snackbarText.setTextColor(0xFFFFFF00);
        }

        snackbar.show();

        return snackbar;
    }

    public static Snackbar showFixedSnackbar(View view, String text) {
        if(view == null || AppUtils.isBlank(text)) {
            return null;
        }

        // Same as createSnackbar, except that the listener below clears the swipe behavior once
        // the snackbar is laid out.
        Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_INDEFINITE);
        TextView snackbarText = (TextView) snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
        if(snackbarText != null) {
            snackbarText.setTextColor(0xFFFFFF00);
        }
        snackbar.show();

        final Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Remove the layout behavior so the snackbar cannot be swiped away
                ViewGroup.LayoutParams params = layout.getLayoutParams();
                if(params instanceof CoordinatorLayout.LayoutParams) {
                    ((CoordinatorLayout.LayoutParams) params).setBehavior(null);
                    layout.setLayoutParams(params);
                }
                layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        return snackbar;
    }
}
