package com.pelrinex.android.view.toolbar;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrinex.print.R;
import com.pelrinex.print.util.UiHelper;

/**
 * Custom Toolbar that inflates its own layout and hosts controllers (web address bar, printing
 * progress, search, clipboard) shown in place of the title. Controllers are created lazily, so
 * their getters return null until the matching show or set call.
 */
public class BreezyToolbar extends Toolbar {

    private Context context;

    // Toolbar views
    private Toolbar toolbarParentView;
    private ImageView logo;
    private TextView title;

    private PrintingProgressController printingProgressToolbar;
    private ClipboardViewToolbar clipboardToolbar;
    private WebAddressBarController printWebsiteToolbar;
    private SearchViewController searchViewToolbar;
    private PrinterNetworkCallbacks printerNetworkCallbacksInterface;
    private PrinterGroupCallbacks printerGroupCallbacks;

    /**
     * Tracks the last hide or show request, not the View's visibility. isVisible() below reads
     * getVisibility() instead.
     */
    private boolean isVisible = true;

    public BreezyToolbar(Context context) {
        super(context);
        this.context = context;
        inflate();
    }

    public BreezyToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflate();
    }

    public BreezyToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        inflate();
    }

    private void inflate() {
        // Inflates the layout into this view, so the findViewById calls below search the inflated
        // children.
        Toolbar.inflate(this.context, R.layout.breezy_toolbar, this);

        setPopupTheme(R.style.HeaderBar);

        // Views
        this.toolbarParentView = (Toolbar) findViewById(R.id.toolbarParentView);
        this.logo = (ImageView) findViewById(R.id.logo);
        this.title = (TextView) findViewById(R.id.title);

        // Removes the gap the Toolbar adds between the navigation icon and the content.
        setContentInsetStartWithNavigation(0);
    }

    public Toolbar getToolbarParentView() {

        return this.toolbarParentView;
    }

    public ImageView getToolbarLogo() {
        return this.logo;
    }

    @Override
    public void setTitle(CharSequence text) {
        // Routes the title into the layout's own TextView rather than the Toolbar's built-in
        // title.
        this.title.setText(text);
    }

    /**
     * Set the image resource for the toolbar logo.
     *
     * @param resourceId The new resource.
     */
    @Override
    public void setLogo(int resourceId) {
        this.logo.setImageResource(resourceId);
    }

    /**
     * Hide the toolbar. If animate is false, hide the view with View.INVISIBLE. If true,
     * slide the toolbar off the screen.
     *
     * @param animate Whether or not to animate the hiding of the toolbar
     */
    public void hideToolbar(boolean animate) {

        // Don't bother doing anything if the view is already hidden
        if (!isVisible) {
            return;
        }

        this.isVisible = false;

        // The animated path moves the view up by its bottom coordinate and leaves it VISIBLE. The
        // other path sets INVISIBLE and leaves translation alone. Example: with getBottom() at 56
        // px the toolbar ends at translationY -56, fully above the top edge. showToolbar undoes
        // each path only when given the same animate value.
        if (animate) {

            // Animate the toolbar moving up off the screen
            animate().translationY(-getBottom())
                    .setInterpolator(new AccelerateInterpolator())
                    .start();
        } else {
            setVisibility(INVISIBLE);
        }
    }

    /**
     * Set the visibility of this Toolbar's title.
     *
     * @param visibility The new visibility.
     */
    public void setTitleVisibility(int visibility, boolean fade) {
        if (fade) {
            UiHelper.fadeView(this.context, this.title, visibility);
        } else {
            this.title.setVisibility(visibility);
        }
    }

    /**
     * Set the visibility of this Toolbar's logo.
     *
     * @param visibility The new visibility.
     * @param fade Whether or not to fade the logo instead of toggling the visibility instantaneously.
     */
    public void setLogoVisibility(int visibility, boolean fade) {
        if (fade) {
            UiHelper.fadeView(this.context, this.logo, visibility);
        } else {
            this.logo.setVisibility(visibility);
        }
    }

    /**
     * Reports View visibility only, so after an animated hide this still returns true while the
     * toolbar sits off screen.
     */
    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    /**
     * Show the toolbar. If animate is false, make the view visible again using View.VISIBLE. If
     * true, slide the toolbar back into place.
     *
     * @param animate Whether or not to animate the showing of the toolbar
     */
    public void showToolbar(boolean animate) {

        // Don't bother doing anything if the view is already shown
        if (isVisible) {
            return;
        }

        isVisible = true;

        if (animate) {

            animate().translationY(0)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        } else {
            setVisibility(VISIBLE);
        }
    }

    //region Print Website Toolbar
    public boolean isPrintWebsiteToolbarVisible() {
        if (printWebsiteToolbar == null) {
            return false;
        }

        return printWebsiteToolbar.isVisible();
    }

    /**
     * Display the print website address bar in place of the toolbar title.
     */
    public void showPrintWebsiteViewToolbar() {
        if (printWebsiteToolbar == null) {
            // Created on first use and reused afterwards.
            printWebsiteToolbar = new WebAddressBarController(this);
        }

        printWebsiteToolbar.showToolbar();

        // Animate the title out
        UiHelper.fadeView(this.context, title, View.GONE);
    }

    public void setPrintWebsiteToolbarCallbacks(WebAddressBarController.WebToolCallback callbacks) {
        // Needs a prior showPrintWebsiteViewToolbar, which creates printWebsiteToolbar. The same
        // holds for hidePrintWebsiteViewToolbar and onOrientationChanged.
        printWebsiteToolbar.setPrintWebsiteViewToolbarListener(callbacks);
    }

    /**
     * Hide the print website address bar and replace it with the toolbar title.
     */
    public void hidePrintWebsiteViewToolbar() {
        printWebsiteToolbar.hideToolbar();

        // Un-hide the toolbar title
        UiHelper.fadeView(this.context, title, View.VISIBLE);
    }

    /**
     * @return The instance of WebAddressBarController.
     */
    public WebAddressBarController getPrintWebsiteToolbar() {
        return printWebsiteToolbar;
    }

    /**
     * Whether the web view has no history to go back to.
     *
     * @return True if there is no print website toolbar or its history is empty.
     */
    public boolean isWebHistoryEmpty() {
        if (printWebsiteToolbar != null) {
            return printWebsiteToolbar.isWebHistoryEmpty();
        }
        return true;
    }

    /**
     * Programmatically hide the soft keyboard.
     *
     * @param editText The {@link EditText} currently displaying the keyboard.
     */
    public void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Programmatically display the soft keyboard.
     *
     * @param editText The {@link EditText} awaiting user input.
     */
    public void showSoftKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED asks the system to keep the keyboard open until it is explicitly closed.
        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    }
    //endregion

    //region Print Job Progress Toolbar
    /**
     * Display the printing progress indicator in place of the toolbar title.
     */
    public void showPrintingProgressToolbar() {
        // Always replaces the controller. A listener given earlier through
        // setPrintingProgressListener went to the previous instance, so set it again after this
        // call.
        printingProgressToolbar = new PrintingProgressController(this);

        printingProgressToolbar.showPrintingProgressToolbar();
    }

    /**
     * Hide the print job indicator.
     */
    public void hidePrintingProgressToolbar() {
        if (printingProgressToolbar == null) {
            // Creating a controller just to hide it keeps this call valid before any show.
            printingProgressToolbar = new PrintingProgressController(this);
        }

        printingProgressToolbar.hidePrintingProgressToolbar();
    }

    public void setPrintingProgressListener(PrintingProgressController.PrintingProgressCallbacks callbacks) {
        if (printingProgressToolbar == null) {
            printingProgressToolbar = new PrintingProgressController(this);
        }

        printingProgressToolbar.setPrintingProgressListener(callbacks);
    }

    /**
     * @return The instance of PrintingProgressController.
     */
    public PrintingProgressController getPrintingProgressToolbar() {
        return printingProgressToolbar;
    }

    /**
     * Orientation has changed.
     */
    public void onOrientationChanged() {
        printWebsiteToolbar.onOrientationChanged();
    }
    //endregion

    //region SearchView Toolbar
    /**
     * Bring the search view into the toolbar.
     *
     * @param searchItem        The search item menu.
     * @param searchViewCallback The query text listener for the search view.
     */
    public void showSearchViewToolbar(MenuItem searchItem, SearchViewController.SearchViewCallbacks searchViewCallback) {
        // A new controller each time. The callback is applied right after, so the old instance's
        // listener is not carried over.
        searchViewToolbar = new SearchViewController(this, searchItem);

        searchViewToolbar.toggleSearchViewToolbar(true);
        setUpSearchViewListeners(searchViewCallback);
    }

    public void removeSearchViewToolbar() {
        if (searchViewToolbar == null) {
            return;
        }

        searchViewToolbar.toggleSearchViewToolbar(false);
        // Clears the listener after collapsing, so queries stop reaching the old callback.
        setUpSearchViewListeners(null);
    }

    /**
     * Set the listener for the search view text field.
     *
     * @param searchViewCallback The callback for the search view.
     */
    public void setUpSearchViewListeners(SearchViewController.SearchViewCallbacks searchViewCallback) {

        // We can't do much if the search view is still null
        if (searchViewToolbar == null) {
            return;
        }

        searchViewToolbar.setSearchViewToolbarListener(searchViewCallback);
    }

    /**
     * If a fragment requests a back event, but the search view toolbar should receive it instead.
     */
    public boolean canSearchViewToolbarConsumeBackPress() {
        if (searchViewToolbar == null) {
            return false;
        }

        // This query has a side effect: an active search bar is hidden here, and true tells the
        // caller the back press was used. The local isVisible shadows the field.
        boolean isVisible = searchViewToolbar.isActive();
        if (isVisible) {
            hideSearchViewToolbar();
        }

        return isVisible;
    }

    /**
     * Close the search view toolbar.
     */
    public void hideSearchViewToolbar() {
        if (searchViewToolbar == null || !searchViewToolbar.isActive()) {
            return;
        }

        searchViewToolbar.hideSearchBar();
    }

    public boolean isSearchBarVisible() {
        if (searchViewToolbar == null) {
            return false;
        }

        return searchViewToolbar.isActive();
    }

    /**
     * @return The instance of SearchViewController.
     */
    public SearchViewController getSearchViewToolbar() {
        return searchViewToolbar;
    }
    //endregion

    /**
     * Set the callbacks that let the printer network fragment receive back press events.
     *
     * @param printerNetworkCallbacksInterface The callbacks.
     */
    public void setPrinterNetworkCallbacks(PrinterNetworkCallbacks printerNetworkCallbacksInterface) {
        this.printerNetworkCallbacksInterface = printerNetworkCallbacksInterface;
    }

    public boolean canPrinterNetworkFragmentHandleBackPress() {
        // Without registered callbacks the answer is false, leaving the back press to the caller.
        if(printerNetworkCallbacksInterface != null){
            return printerNetworkCallbacksInterface.onBackPressed();
        }

        return false;
    }

    public interface PrinterNetworkCallbacks {

        /**
         * Hey PrinterNetworkFragment! Can you handle a back press?
         *
         * @return Whether or not PrinterNetworkFragment can handle the back press.
         */
        boolean onBackPressed();
    }

    /**
     * Set the callbacks that let the printer group fragment receive back press events.
     *
     * @param printerGroupCallbacks The callbacks from the printer group fragment
     */
    public void setPrinterGroupCallbacks(PrinterGroupCallbacks printerGroupCallbacks) {
        this.printerGroupCallbacks = printerGroupCallbacks;
    }

    public boolean onBackPressedPrinterGroupFragment(){
        // Same rule as the printer network callbacks.
        if(printerGroupCallbacks != null){
            return printerGroupCallbacks.onBackPressed();
        }

        return false;
    }

    public interface PrinterGroupCallbacks {

        /**
         * Can the printer group fragment handle a back press?
         *
         * @return Whether or not the printer group fragment can handle the back press.
         */
        boolean onBackPressed();
    }

    //region ClipboardViewToolbar
    /**
     * @return The instance of ClipboardViewToolbar.
     */
    public ClipboardViewToolbar getClipboardViewToolbar() {
        return clipboardToolbar;
    }

    public void showClipboardViewToolbar() {
        if (clipboardToolbar == null) {
            clipboardToolbar = new ClipboardViewToolbar(this);
        }

        clipboardToolbar.showToolbar();
    }

    public void hideClipboardViewToolbar() {
        if (clipboardToolbar == null) {
            return;
        }

        clipboardToolbar.hideToolbar();
    }

    /**
     * Set the callback for toggling styled text
     *
     * @param listener The given listener
     */
    public void setClipboardViewToolbarCallback(ClipboardViewToolbar.ClipboardSwitchListener listener) {
        // Needs a prior showClipboardViewToolbar, which creates clipboardToolbar.
        clipboardToolbar.setClipboardViewToolbarListener(listener);
    }
    //endregion
}
