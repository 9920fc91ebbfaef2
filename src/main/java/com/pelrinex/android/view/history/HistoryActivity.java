/*
 * Shows the user's recently printed documents in a list with pull-to-refresh and toolbar search.
 * On creation it binds the views, wires the refresh layout and the list adapter, then loads
 * documents: cached ones from RealmStore first, then, when a network is available, a fresh list
 * from PrintApiService that replaces the cache and is read back from it. The documents field is
 * shared by loading, the search callbacks and the empty-state views. A search swaps a filtered
 * list into the adapter, and closing the search restores documents. The search toolbar is removed
 * on pause and when the drawer opens, and shown again on resume and when the drawer closes.
 */
package com.pelrinex.android.view.history;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrinex.android.base.BaseActivity;
import com.pelrinex.android.view.navigation.NavigationEventListener;
import com.pelrinex.android.view.navigation.NavigationItemType;
import com.pelrinex.android.view.toolbar.BreezyToolbar;
import com.pelrinex.android.view.toolbar.SearchViewController;
import com.pelrinex.print.R;
import com.pelrinex.print.api.PrintApiService;
import com.pelrinex.print.models.RecentDocument;
import com.pelrinex.print.models.RecentlyPrintedDocuments;
import com.pelrinex.print.store.RealmStore;
import com.pelrinex.print.task.ThreadDispatcher;
import com.pelrinex.print.task.ValueTask;
import com.pelrinex.print.util.NetworkUtils;
import com.pelrinex.print.util.UiHelper;
import com.pelrinex.print.view.custom.BreezySwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class HistoryActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, NavigationEventListener,
                                                             SearchViewController.SearchViewCallbacks
{

    private View                     parentView = null;
    private ListView                 listView = null;
    private HistoryAdapter         historyAdapter;
    /**
     * Full cached list shown when no search is active; each load assigns a new list object, so the
     * adapter only sees it after setDocuments is called with it.
     */
    private ArrayList<RecentDocument>   documents = new ArrayList<>();
    private BreezySwipeRefreshLayout swipeRefresh = null;
    private TextView                 noDataView = null;
    private TextView                 noSearchResultView = null;
    private MenuItem                 searchMenuItem = null;
    /**
     * True while the search toolbar is shown; it makes back close the search and stops fetched
     * results from overwriting the filtered list.
     */
    private boolean                  searchActive = false;
    private BreezyToolbar          toolbar = null;
    /**
     * Set when the search bar is shown or touched; the next touch on the list hides the keyboard
     * and clears it.
     */
    private boolean                  searchBarTouched = false;
    /**
     * Created in onCreate, so it posts to the main thread that the refresh layout must be updated
     * on.
     */
    private Handler                  handler;

    public static void start(Context context)
    {
        Intent intent = new Intent(context, HistoryActivity.class);
        // Clearing the task makes this screen the root of a fresh task, and NEW_TASK lets a
        // non-activity context start it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        handler = new Handler();

        // Order matters: views must be bound before the refresh layout and list are set up, and
        // the adapter must exist before loadDocuments calls setDocuments on it.
        bindViews();
        setupSwipeRefresh();
        setupList();
        setListTouchListener();
        toolbar = getToolbar();
        loadDocuments();
    }

    @Override
    public void onBackPressed()
    {
        // Back while searching only closes the search bar and keeps the user on this screen.
        if (searchActive)
        {
            toolbar.hideSearchViewToolbar();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // searchMenuItem stays null until onCreateOptionsMenu runs, which then shows the search
        // toolbar itself.
        if (null != searchMenuItem)
        {
            toolbar.showSearchViewToolbar(searchMenuItem, this);
        }
        registerNavigationListener(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Undoes what onResume adds, so the toolbar and the listener are not kept while the screen
        // is paused.
        toolbar.removeSearchViewToolbar();
        unregisterNavigationListener(this);
        UiHelper.hideKeyboardFromActivity(this);
    }

    @Override
    public NavigationItemType getNavigationItem()
    {
        return NavigationItemType.HISTORY;
    }

    @Override
    public String getScreenTitle()
    {
        return getString(R.string.history_activity_title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.history_view_menu, menu);
        searchMenuItem = menu.findItem(R.id.action_search);
        toolbar.showSearchViewToolbar(searchMenuItem, this);
        return true;
    }

    @Override
    public void onNavigationDrawerOpening()
    {

    }

    @Override
    public void onNavigationDrawerOpened()
    {
        toolbar.removeSearchViewToolbar();
    }

    @Override
    public void onNavigationDrawerClosed()
    {
        toolbar.showSearchViewToolbar(searchMenuItem, this);
    }

    private void setupList()
    {
        if (null == documents)
        {
            documents = new ArrayList<>();
        }
        if (null == historyAdapter)
        {
            // The adapter gets the same list object; later loads hand it new lists through
            // setDocuments.
            historyAdapter = new HistoryAdapter(this, documents);
        }
        // Wraps the adapter so rows fade in, with the first animation starting after 500 ms.
        com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter animationAdapter = new com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter(historyAdapter);
        animationAdapter.setAbsListView(listView);
        animationAdapter.getViewAnimator().setInitialDelayMillis(500);
        // Allows at most one row to be expanded at a time.
        historyAdapter.setLimit(1);
        listView.setAdapter(animationAdapter);
    }

    private void bindViews()
    {
        parentView = findViewById(R.id.historyParentView);
        listView = (ListView) findViewById(R.id.historyListView);
        swipeRefresh = (BreezySwipeRefreshLayout) findViewById(R.id.swipe_container);
        noDataView = (TextView) findViewById(R.id.noDataTextView);
        noSearchResultView = (TextView) findViewById(R.id.noSearchResultTextView);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setListTouchListener()
    {
        // The touch is never consumed (onListTouch returns false), so scrolling and item clicks
        // still work.
        listView.setOnTouchListener((view, motionEvent) -> onListTouch(view, motionEvent));
    }

    private boolean onListTouch(View view, MotionEvent motionEvent)
    {
        if (searchBarTouched)
        {
            UiHelper.hideKeyboardFromActivity(this);
            searchBarTouched = false;
        }
        return false;
    }

    @Override
    public void onRefresh()
    {
        showRefreshing();
        loadDocuments();
        // The search toolbar may not exist yet; when it does, it is told to refresh its own data
        // as well.
        if(null != toolbar.getSearchViewToolbar())
        {
            toolbar.getSearchViewToolbar().onRefreshDataSet();
        }
    }

    @Override
    public void onSearchBarTouched()
    {
        searchBarTouched = true;
    }

    @Override
    public void onSearchQueryEntered(String query)
    {
        // Searches the local cache only, not the documents field, and copies the result because
        // the adapter takes an ArrayList.
        ArrayList<RecentDocument> filteredDocs = new ArrayList<>(RealmStore.getInstance().searchRecentDocuments(query));
        historyAdapter.setDocuments(filteredDocs);
        if (filteredDocs.size() > 0)
        {
            noSearchResultView.setVisibility(View.GONE);
        }
        else
        {
            noSearchResultView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSearchBarShown()
    {
        searchActive = true;
        searchBarTouched = true;
        super.enableBackArrow();
        // Pull-to-refresh is disabled while searching; the no-result text shows at once when the
        // cache list is empty.
        swipeRefresh.setEnabled(false);
        noDataView.setVisibility(View.GONE);
        noSearchResultView.setVisibility(documents != null && documents.size() != 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onSearchBarClosed()
    {
        searchActive = false;
        searchBarTouched = false;
        super.enableMenuIndicator();
        // Puts the full list back, replacing any filtered results.
        historyAdapter.setDocuments(documents);
        noSearchResultView.setVisibility(View.GONE);
        noDataView.setVisibility(documents != null && documents.size() != 0 ? View.GONE : View.VISIBLE);
        swipeRefresh.setEnabled(true);
    }

    private void setupSwipeRefresh()
    {
        // Colors used for the progress bar
        swipeRefresh.setColorSchemeResources(R.color.yale_blue_gradient_start,
                                             R.color.login_red,
                                             R.color.page_indicator_fill_color);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setSoundEffectsEnabled(true);
        // Gives the refresh layout its scroll-up check, so a pull only starts a refresh when the
        // list is at its top.
        swipeRefresh.setOnChildScrollUpListener(() -> canChildScrollUp());
    }

    private boolean canChildScrollUp()
    {
        // True only for a non-empty list that is not at its top: a later first visible row, no
        // first child, or a first child whose top is scrolled above 0 (say -12). An empty list
        // gives false, so refresh can still be pulled.
        return null != listView && listView.getCount() != 0 && (listView.getFirstVisiblePosition() > 0
                                                                || null == listView.getChildAt(0)
                                                                || listView.getChildAt(0).getTop() < 0);
    }

    private void loadDocuments()
    {
        // Cached documents are shown first, so something is visible even offline; when offline the
        // spinner is stopped and no fetch runs.
        loadLocalDocuments();
        if (!NetworkUtils.isNetworkAvailable(this))
        {
            UiHelper.showErrorSnackbar(parentView, getString(R.string.no_internet_connection_message));
            hideRefreshingDelayed();
            return;
        }
        fetchRecentDocuments();
    }

    private void loadLocalDocuments()
    {
        documents = new ArrayList<>(RealmStore.getInstance().getRecentDocuments());
        // An empty cache leaves nothing to show, so the spinner runs until the fetch finishes.
        if (null == documents || documents.size() == 0)
        {
            showRefreshing();
        }
        historyAdapter.setDocuments(documents);
    }

    private void fetchRecentDocuments()
    {
        // Callbacks run on the main thread, so they can update views directly.
        PrintApiService.getInstance().loadRecentPrints(new ValueTask<RecentlyPrintedDocuments>(ThreadDispatcher.ThreadMode.MAIN_THREAD)
        {
            @Override
            public void onSuccess(RecentlyPrintedDocuments result)
            {
                documents = new ArrayList<>(result.getRecentDocuments());
                // The server list replaces the cache, and documents is read back from the store so
                // the screen shows the stored copy.
                saveDocuments(documents);
                documents.clear();
                documents = new ArrayList<>(RealmStore.getInstance().getRecentDocuments());
                // While searching, only the field is updated; closing the search later shows the
                // new list.
                if (!searchActive)
                {
                    historyAdapter.setDocuments(documents);
                    updateEmptyView();
                }
                hideRefreshingDelayed();
            }

            @Override
            public void onError(Exception ex)
            {
                // The exception may be null, in which case no snackbar is shown, but the empty
                // view and spinner are still updated.
                if (null != ex)
                {
                    UiHelper.showErrorSnackbar(parentView, ex.getMessage());
                }
                updateEmptyView();
                hideRefreshingDelayed();
            }

            @Override
            public void onCancelled()
            {
                // do nothing
            }
        });
    }

    /**
     * The no-data text shows only when documents is null or empty.
     */
    private void updateEmptyView()
    {
        if (null != documents && documents.size() != 0)
        {
            noDataView.setVisibility(View.GONE);
            return;
        }
        noDataView.setVisibility(View.VISIBLE);
    }

    private void saveDocuments(List<RecentDocument> documents)
    {
        // Deleting first leaves the cache holding only the documents just fetched.
        RealmStore.getInstance().deleteAll(RecentDocument.class);
        RealmStore.getInstance().replaceAll(RecentDocument.class, documents);
    }

    private void showRefreshing()
    {
        swipeRefresh.setRefreshing(true);
    }

    private void hideRefreshingDelayed()
    {
        // The spinner stays for 1000 ms after loading ends before it is hidden.
        handler.postDelayed(() -> hideRefreshing(), 1000L);
    }

    private void hideRefreshing()
    {
        swipeRefresh.setRefreshing(false);
    }

}
