package com.pelrinex.android.view.toolbar;

import android.animation.ValueAnimator;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrinex.print.R;
import com.pelrinex.print.util.UiHelper;
import com.pelrinex.print.view.custom.MaterialEditText;

/*
 * Web Address Bar.
 *
 * This handles the functionality for the web address bar in the toolbar.
 *
 */

public class WebAddressBarController {
    private ImageView cancelButton;
    private ImageView refreshButton;
    private int logoWidth = 0;
    private Handler handler;
    private RelativeLayout webAddressBar;
    private MaterialEditText webAddressInput;
    private WebAddressBarController.WebToolCallback webToolCallback;
    private int webAddressBarWidth = 0;
    private UrlTextWatcher urlAddressTextWatcher;
    private BreezyToolbar toolbar;


    /**
     * The Handler binds to the Looper of the constructing thread, so the controller has to be
     * built on a thread that has one; the delayed width and collapse work runs there.
     */
    public WebAddressBarController(BreezyToolbar toolbar){
        this.toolbar = toolbar;
        this.handler = new Handler();
        initUserInterfaceElements();
        setupWebToolListener();

    }


    /*
    * This initialises all the user interface elements that are required for this controller class.
    */
    private void initUserInterfaceElements(){
        this.webAddressBar = toolbar.findViewById(R.id.print_website_address_bar);
        this.refreshButton = toolbar.findViewById(R.id.refreshIcon);
        this.webAddressInput = toolbar.findViewById(R.id.addressBarInput);
        this.cancelButton = toolbar.findViewById(R.id.cancelButton);
    }

    /*
  * This shows the print website view toolbar.
  */
    public void showToolbar() {
        UiHelper.fadeView(toolbar.getContext(), webAddressBar, View.VISIBLE);
        webAddressInput.removeTextChangedListener(urlAddressTextWatcher);
        webAddressInput.addTextChangedListener(urlAddressTextWatcher);
    }

    /*
    * This sets up the callback for the web address bar.
    */
    public void setPrintWebsiteViewToolbarListener(WebToolCallback webToolCallback) {
        this.webToolCallback = webToolCallback;
    }

    /*
    * This checks to see if the toolbar is visibile.
    */
    public boolean isVisible() {
        return webAddressBar.getVisibility() == View.VISIBLE;
    }



    /*
     * This hides the print web view toolbar.
     */
    public void hideToolbar() {

        UiHelper.fadeView(toolbar.getContext(), webAddressBar, View.GONE);
        toolbar.hideKeyboard(webAddressInput);
        // The text is cleared while the watcher is still attached, so onTextChanged sees an empty
        // string and hides the cancel button before the watcher is removed below.
        webAddressInput.getText().clear();
        webAddressInput.clearFocus();
        webAddressInput.removeTextChangedListener(urlAddressTextWatcher);
    }

    /*
     * This checks to see if the user has any further web history that can be used without exiting the activity.
     */
    public boolean isWebHistoryEmpty() {

        // if the address bar has focus, only remove the focus
        if (webAddressInput.isFocused()) {
            // While the address bar has focus this returns false without asking the callback, so
            // the first call only ends editing.
            webAddressInput.clearFocus();
            return false;
        }

        // if the webbrowser has no more web history, don't continue
        return webToolCallback == null || !webToolCallback.canWebPageGoBack();

    }

    /*
     * The user has clicked the refresh button.
     */
    public void onClickRefreshButton() {

        // inform the callback about the refresh
        if (webToolCallback != null) {
            webToolCallback.onWebPageRefresh();
        }

        // hide the keyboard and remove focus from the address bar
        toolbar.hideKeyboard(webAddressInput);
        webAddressInput.clearFocus();
    }

    /*
    * This sets up all the web edit text listeners.
    */
    private void setupWebToolListener() {
        // clear the address on cancel, reload the page on refresh
        cancelButton.setOnClickListener(view -> webAddressInput.getText().clear());
        // Click listeners are attached once at construction; showToolbar re-attaches only the text watcher.
        refreshButton.setOnClickListener(view -> onClickRefreshButton());

        // update the textview editor so that the enter key can respond
        webAddressInput.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // handle the done or enter key on the address bar
        webAddressInput.setOnEditorActionListener(new WebAddressEditorActionListener());

        // text watcher
        urlAddressTextWatcher = urlAddressTextWatcher == null ? new UrlTextWatcher() : urlAddressTextWatcher;
        // One watcher instance is kept so that removeTextChangedListener in hideToolbar removes
        // the same object that was added here.
        webAddressInput.addTextChangedListener(urlAddressTextWatcher);

        // add listener when focused
        webAddressInput.setOnFocusChangeListener(new WebAddressFocusListener());

        // remove input focus when the keyboard is closed with back
        webAddressInput.setOnEditTextImeBackListener((editText, text) -> webAddressInput.clearFocus());
    }

    /*
    * This changes the visibility of the cancel button.
    */
    public void setCancelButtonVisibility(boolean visibility) {
        if (visibility) {
            cancelButton.setVisibility(View.VISIBLE);
            // Right padding keeps text from running under the cancel button; it is a quarter wider
            // than the button, e.g. width 48 gives 48 + 48 / 4 = 60 (integer division).
            webAddressInput.setPadding(webAddressInput.getPaddingLeft(),
                    webAddressInput.getPaddingTop(),
                    cancelButton.getWidth() + cancelButton.getWidth() / 4,
                    webAddressInput.getPaddingBottom());
        } else {
            cancelButton.setVisibility(View.GONE);
            // With the button gone, the right padding mirrors the left padding so the text sits
            // evenly.
            webAddressInput.setPadding(webAddressInput.getPaddingLeft(),
                    webAddressInput.getPaddingTop(),
                    webAddressInput.getPaddingLeft(),
                    webAddressInput.getPaddingBottom());
        }
    }

    public EditText getAddressBar() {
        return webAddressInput;
    }

    /*
    * Recalculates the address bar width after the screen has rotated.
    */
    public void onOrientationChanged() {
        // The 1000 ms delay lets the rotated layout settle before widths are read. With the logo
        // hidden (bar expanded), the collapsed width is the current width minus the stored logo
        // width, e.g. 600 - 120 = 480; otherwise 0 forces a fresh measurement on the next expand.
        handler.postDelayed(() -> {
            if (toolbar.getToolbarLogo().getVisibility() == View.GONE) {
                webAddressBarWidth = webAddressInput.getWidth() - logoWidth;
            } else {
                webAddressBarWidth = 0;
            }
        }, 1000);
    }

    /*
 * Expands the address bar based on the boolean.
 */
    private void expandWebAddressInput(boolean expand) {

        // Zero means no collapsed width has been measured yet; once set, it is reused so later
        // animations start from the collapsed width even while the input is MATCH_PARENT.
        if (webAddressBarWidth == 0) {
            webAddressBarWidth = webAddressInput.getWidth();
        }


        // Both widths are read before the logo is hidden below. For example, bar 480 and logo 120
        // give 600: expanding animates 480 to 600, and collapsing animates 600 to 480.
        int expandedWidth = webAddressBarWidth + toolbar.getToolbarLogo().getWidth();

        if (expand) {
            // Only stored on expand; onOrientationChanged subtracts it while the logo is hidden.
            logoWidth = toolbar.getToolbarLogo().getWidth();
        }

        if (expand) {
            toolbar.getToolbarLogo().setVisibility(View.GONE);
        }

        // Estimate the beginning and ending width
        int beginningWidth = (expand ? webAddressBarWidth : expandedWidth);
        int endingWidth = (expand ? expandedWidth : webAddressBarWidth);

        // construct the animation and set the time
        ValueAnimator searchBarAnimator = ValueAnimator.ofInt(beginningWidth, endingWidth);
        searchBarAnimator.setDuration(200);
        searchBarAnimator.addUpdateListener(valueAnimator -> {
            Integer animatedValue = (Integer) valueAnimator.getAnimatedValue();
            // The layout params are changed in place, so requestLayout is what applies each
            // frame's width.
            webAddressInput.getLayoutParams().width = animatedValue;
            webAddressInput.requestLayout();

            //restore the visibility of the custom toolbar logo when the collapse action has finished
            if (!expand && animatedValue == endingWidth) {
                toolbar.getToolbarLogo().setVisibility(View.VISIBLE);

            }

            // set the layout params to match parent so the address bar takes up the rest of the space
            if (animatedValue == endingWidth) {
                // This cast requires the input's parent to be a RelativeLayout. Both expand and
                // collapse end by switching the fixed width to MATCH_PARENT.
                RelativeLayout.LayoutParams searchBarLayoutParams = (RelativeLayout.LayoutParams) webAddressInput.getLayoutParams();
                searchBarLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                webAddressInput.setLayoutParams(searchBarLayoutParams);
                webAddressInput.requestLayout();
            }
        });

        searchBarAnimator.start();
    }

    /**
     * VISIBLE fades from 0 to 1 and is applied at the start so the fade can be seen; GONE fades
     * from 1 to 0 and is applied at the end. Any other value fades out without changing
     * visibility.
     */
    private void fadeInOutWithAlphaAnimation(View view, final int visibility) {

        float startAlpha = 1.0f;
        float endAlpha = 0.0f;
        if (visibility == View.VISIBLE) {
            startAlpha = 0.0f;
            endAlpha = 1.0f;
        }

        AlphaAnimation alphaAnimation = new AlphaAnimation(startAlpha, endAlpha);
        alphaAnimation.setInterpolator(new DecelerateInterpolator());
        alphaAnimation.setDuration(500);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

                if (visibility == View.VISIBLE) {
                    view.setVisibility(visibility);
                }

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                if (visibility == View.GONE) {
                    view.setVisibility(visibility);
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        view.startAnimation(alphaAnimation);

    }

    /*
    * This gets the maximum width of the address bar.
    */
    private int getAddressBarMaxWidth() {

        // Both widths are 0 before layout. For example, 1080 - 144 gives 936.
        int parentToolbarWidth = toolbar.getToolbarParentView().getWidth();
        int refreshIconWidth = refreshButton.getWidth();
        return parentToolbarWidth - refreshIconWidth;
    }

    /*
    * This listens for any change in the text from the address bar.
    */
    private class UrlTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            // The cancel button needs both text and focus, so text set while unfocused leaves it
            // hidden.
            if (charSequence.length() != 0 && webAddressInput.hasFocus()) {
                setCancelButtonVisibility(true);
            } else {
                setCancelButtonVisibility(false);
            }

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }

    /*
    * This listens for when the address bar has focus.
    */
    private class WebAddressFocusListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {

                // only show the cancel button when there is text
                if (webAddressInput.getText().length() > 0) {
                    setCancelButtonVisibility(true);

                } else {
                    setCancelButtonVisibility(false);
                }

                // position the cursor at the end of the address bar string
                webAddressInput.setImeOptions(EditorInfo.IME_ACTION_GO | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                webAddressInput.setSelection(webAddressInput.getText().length());

                // show the keyboard when the edit text gains focus
                toolbar.showSoftKeyboard(webAddressInput);

                //hide the toolbar logo so the web address bar data can be displayed
                expandWebAddressInput(true);

            } else {
                setCancelButtonVisibility(false);

                // hide the keyboard when stops being the input focus of the address bar
                webAddressInput.setSelection(0);
                toolbar.hideKeyboard(webAddressInput);


                // The collapse is posted 500 ms later instead of running inline.
                handler.postDelayed(() -> expandWebAddressInput(false), 500);
            }
        }

    }

    private class WebAddressEditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            // && binds tighter than ||, so this reads SEARCH or DONE or GO or (a non-null key event that
            // is ENTER going down). The event is null for plain IME actions.
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_GO
                    || event != null
                    && event.getAction() == KeyEvent.ACTION_DOWN
                    && event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {


                // pass the entered address to the callback
                if (webToolCallback != null) {
                    // The text is passed unaltered and may be empty.
                    String webAddress = webAddressInput.getText().toString();
                    webToolCallback.onWebAddressEnter(webAddress);
                }

                // remove focus from the address bar
                webAddressInput.clearFocus();

                // hide the keyboard when the search action has been triggered.
                toolbar.hideKeyboard(webAddressInput);
                // hide the cancel button
                setCancelButtonVisibility(false);

                handled = true;
            }
            // Returning true consumes the action, so the default editor handling is skipped.
            return handled;
        }
    }


    /*
    * This defines all the callback methods for the web address bar.
    */
    public interface WebToolCallback {
        /* called when the user enters a web address */
        void onWebAddressEnter(String webAddress);

        boolean canWebPageGoBack();

        void onWebPageRefresh();
    }
}
