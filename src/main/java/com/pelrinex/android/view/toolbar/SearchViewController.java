package com.pelrinex.android.view.toolbar;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrinex.print.R;
import com.pelrinex.print.util.UiHelper;
import com.pelrinex.print.view.custom.MaterialEditText;

/*
* This controls the search view toolbar events.
*
* */
public class SearchViewController implements MaterialEditText.ImeBackListener {
    private RelativeLayout searchViewToolbar;
    private MaterialEditText searchBar;
    private ImageView cancelButton;
    private Handler handler;
    private MenuItem searchIcon;
    private BreezyToolbar toolbar;
    private SearchViewCallbacks callbacks;
    private final SearchTextWatcher searchTextWatcher = new SearchTextWatcher();


    public SearchViewController(BreezyToolbar toolbar, MenuItem searchIcon) {
        this.toolbar = toolbar;
        this.searchIcon = searchIcon;
        this.handler = new Handler();
        initialiseUserInterfaceElements();
        setUpListeners();
    }

    /*
    * This initialises all the user interface elements that are required for this controller class.
    */
    private void initialiseUserInterfaceElements(){
        searchViewToolbar = toolbar.findViewById(R.id.historyViewToolbar);
        searchBar = toolbar.findViewById(R.id.historyViewSearchBar);
        cancelButton = toolbar.findViewById(R.id.historyCancelButton);
    }

    /**
     * This checks to see if the search view toolbar is visible
     *
     * @return search view toolbar visible
     */
    public boolean isVisible() {
        return searchViewToolbar.getVisibility() == View.VISIBLE;
    }

    /**
     * This checks to see if the search menu is active.
     *
     * @return search menu active
     */
    public boolean isActive() {
        // Active means both the toolbar and the search bar inside it are VISIBLE.
        return isVisible() && searchBar.getVisibility() == View.VISIBLE;
    }


    /*
    * This shows or hides the search view toolbar.
    */
    public void toggleSearchViewToolbar(boolean expandSearchView) {
        UiHelper.fadeView(toolbar.getContext(), searchViewToolbar, expandSearchView ? View.VISIBLE : View.GONE);
        if (expandSearchView) {
            // The setters replace the earlier listeners rather than adding to them, so repeating
            // this does not stack clicks.
            setUpListeners();
        }
        // The search icon shows only when expanding with the search bar not already open.
        searchIcon.setVisible(expandSearchView && searchBar.getVisibility() != View.VISIBLE);
    }


    @Override
    public void onImeBack(MaterialEditText editText, String text) {
        // The IME back press only closes the keyboard; the search bar stays open.
        onClickKeyboardClose();
    }


    /*
   * This sets up all the search view listeners.
   */
    private void setUpListeners(){

        // set up the click listener for the search menu item
        searchIcon.setOnMenuItemClickListener(item -> {
            onClickSearchIcon();
            // Returning true consumes the menu click.
            return true;
        });

        // clear the search text when cancel is clicked
        cancelButton.setOnClickListener(view -> onClickCancelIcon());
    }



    /*
    * This shows the search bar overlay view.
    */
    private void showSearchBar() {
        // The title and logo go at once, while the search bar fades in 300 ms later.
        toolbar.setTitleVisibility(View.GONE, true);
        toolbar.setLogoVisibility(View.GONE, true);


        handler.postDelayed(() -> {
            // hide the search icon
            searchIcon.setVisible(false);

            // show the search bar edit text overlay
            UiHelper.fadeView(toolbar.getContext(), searchBar, View.VISIBLE);

            // add listener to inform the callback about text changes
            searchBar.removeTextChangedListener(searchTextWatcher);
            searchBar.addTextChangedListener(searchTextWatcher);

            // add listener when focused
            searchBar.setOnFocusChangeListener(new SearchFocusListener());

            // back button pressed
            searchBar.setOnEditTextImeBackListener(SearchViewController.this);

            // handle the done or enter key on the search bar
            searchBar.setOnEditorActionListener(new SearchEditorActionListener());

            // Returning false lets the EditText still handle the touch for focus and cursor
            // placement.
            searchBar.setOnTouchListener((v, event) -> {
                if (callbacks != null) {
                    callbacks.onSearchBarTouched();
                }
                return false;
            });

            // request focus, which shows the keyboard
            searchBar.requestFocus();
        }, 300);
    }


    /*
     * This removes the search bar.
     */
     public void hideSearchBar() {
        // Unlike the delayed show, this hides everything immediately. Clearing the text after the
        // bar is gone sends an empty query to the callback before onSearchBarClosed.
        handler.removeCallbacksAndMessages(null);
        toolbar.hideKeyboard(searchBar);
        toolbar.setTitleVisibility(View.VISIBLE, true);
        toolbar.setLogoVisibility(View.VISIBLE, true);
        searchBar.setVisibility(View.GONE);
        searchBar.getText().clear();
        searchIcon.setVisible(true);
        cancelButton.setVisibility(View.GONE);

        // inform the callback about this change
        if (callbacks != null) {
            callbacks.onSearchBarClosed();
        }
    }

    /*
    * The user has clicked the cancel icon.
    */
    private void onClickCancelIcon() {
        // reset the search
        searchBar.getText().clear();
    }

    /*
    * The user has clicked the search icon.
    */
    private void onClickSearchIcon() {
        // show the search bar
        handler.post(() -> showSearchBar());

        // inform the callback about this change
        if (callbacks != null) {
            // This fires before the posted showSearchBar has run, so the bar is not on screen yet;
            // it appears at least 300 ms later.
            callbacks.onSearchBarShown();
        }
    }

    /*
    * This clears the search text.
    */
    public void onRefreshDataSet() {
        // reset the search
        searchBar.getText().clear();
    }

    /*
    * The user has requested that the keyboard should be closed.
    */
    private void onClickKeyboardClose() {
        toolbar.hideKeyboard(searchBar);
    }

    /*
    * The done button has been clicked.
    */
    private void onDoneButtonClicked() {
        onClickKeyboardClose();
    }

    /*
    *This sets the search view toolbar listener.
    */
    public void setSearchViewToolbarListener(SearchViewCallbacks callbacks){
        this.callbacks = callbacks;
    }

    /*
    * This changes the visibility of the cancel button.
    */
    public void setCancelButtonVisibility(boolean visibility) {
        if (visibility) {
            cancelButton.setVisibility(View.VISIBLE);
            // The right padding equals the cancel button width, e.g. 48 gives 48.
            searchBar.setPadding(searchBar.getPaddingLeft(),
                    searchBar.getPaddingTop(),
                    cancelButton.getWidth() * 1,
                    searchBar.getPaddingBottom());
        } else {
            cancelButton.setVisibility(View.GONE);
            // With the button gone, the right padding mirrors the left.
            searchBar.setPadding(searchBar.getPaddingLeft(),
                    searchBar.getPaddingTop(),
                    searchBar.getPaddingLeft(),
                    searchBar.getPaddingBottom());
        }
    }



    /*
    * This is a callback method for information related to the search view.
    * */
    public interface SearchViewCallbacks {
        /*This method has been triggered when the search bar has been hidden.*/
        void onSearchBarClosed();
        /*This method has been triggered when the search bar has been shown.*/
        void onSearchBarShown();
        /*This informs the callback when the search bar has been touched.*/
        void onSearchBarTouched();
        /*This method informs the callback about text changes inside the search bar.*/
        void onSearchQueryEntered(String query);
    }



    /*
   *  This listens for text changes in the search bar.
   */
    private class SearchTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // The cancel button needs both text and focus.
            if (charSequence.length() != 0 && searchBar.hasFocus()) {
                setCancelButtonVisibility(true);

            } else {
                setCancelButtonVisibility(false);
            }

            // Every change is reported, including the empty string after a clear, so the query is
            // live rather than sent on Done.
            if (callbacks != null) {
                String query = charSequence.toString();
                callbacks.onSearchQueryEntered(query);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }

    /*
   *  This listens for when the search bar gains input focus.
   */
    private class SearchFocusListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {

                // position the cursor at the end of the search bar string
                searchBar.setImeOptions(EditorInfo.IME_ACTION_GO | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                // The cursor goes to the end so typing continues the existing query.
                searchBar.setSelection(searchBar.getText().length());

                // show the keyboard when the edit text gains focus
                toolbar.showSoftKeyboard(searchBar);
            }
        }

    }


    private class SearchEditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_GO
                    || event != null
                    && event.getAction() == KeyEvent.ACTION_DOWN
                    && event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                // Done only closes the keyboard; the query has already been delivered by the text
                // watcher.
                onDoneButtonClicked();
                handled = true;
            }
            return handled;
        }
    }

}
