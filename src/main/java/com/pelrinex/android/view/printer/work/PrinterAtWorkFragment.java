/*
 * Shows the user's enterprise printers in a pull-to-refresh list with toolbar search, and passes
 * the chosen printer to the host activity through Callbacks. onStart builds the adapter, reads the
 * display mode and location selection from the arguments, then calls loadPrinters. loadPrinters
 * first shows printers stored in RealmStore and, when online and the last fetch is older than
 * thirty seconds, loads them from PrintApiService. A successful fetch saves the result, starts a
 * favorites fetch and reloads the list from the store. Search queries go through the store and
 * replace the adapter's data until the search bar closes.
 */
package com.pelrinex.android.view.printer.work;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrinex.android.base.BaseActivity;
import com.pelrinex.android.base.BaseFragment;
import com.pelrinex.android.view.toolbar.BreezyToolbar;
import com.pelrinex.android.view.toolbar.SearchViewController;
import com.pelrinex.print.R;
import com.pelrinex.print.api.AsyncRunner;
import com.pelrinex.print.api.PrintApiService;
import com.pelrinex.print.models.EndpointIdList;
import com.pelrinex.print.models.EndpointType;
import com.pelrinex.print.models.FavoritePrinter;
import com.pelrinex.print.models.Printer;
import com.pelrinex.print.models.UserPrinters;
import com.pelrinex.print.oauth.ClientSettingsStore;
import com.pelrinex.print.store.RealmStore;
import com.pelrinex.print.task.ThreadDispatcher;
import com.pelrinex.print.task.ValueTask;
import com.pelrinex.print.util.NetworkUtils;
import com.pelrinex.print.util.PreferenceUtils;
import com.pelrinex.print.util.UiHelper;
import com.pelrinex.print.view.custom.BreezySwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * <p>The fragment used for choosing a Printer at work.</p>
 */
public class PrinterAtWorkFragment extends BaseFragment implements SwipeRefreshLayout
        .OnRefreshListener, PrinterListAdapter.OnPrinterSelectedListener, SearchViewController.SearchViewCallbacks {

    /**
     * The host activity, cast in onAttach; receives the chosen printer and the load status.
     */
    private Callbacks callbacks;

    /**
     * Loaded from the store, then replaced by resolveFavoritePrinters, which returns null when the
     * fragment was not visible.
     */
    private List<FavoritePrinter> favoritePrinters;

    private PrinterListAdapter adapter;

    private BreezyToolbar toolbar;

    private MenuItem searchMenuItem;

    private BreezySwipeRefreshLayout swipeRefreshLayout;

    // Enterprise printers belonging to the user
    private UserPrinters userPrinters;

    /**
     * 30,000 ms; shouldRefresh compares the time since the last completed request against this.
     */
    private final long refreshInterval = 30 * 1000;

    /**
     * Overwritten from the arguments in onStart. If arguments exist but lack the key it becomes
     * null, and loadLocalPrinters then matches no branch.
     */
    private DisplayCommand displayCommand = DisplayCommand.ALL;

    /**
     * Location selection; when it is non-empty, searches and LOCATION_BASED loads go through the
     * store's selection-based queries.
     */
    private HashMap<String, String> userSelection;

    private ListView listView;

    private Context context;

    private TextView noDataTextView;

    private TextView noSearchResultTextView;

    private CoordinatorLayout coordinatorLayout;

    /**
     * Set after a failed server fetch. While it is true, loadPrinters skips the store reload, so
     * the cleared list stays empty until a fetch succeeds and resets it.
     */
    private boolean loadFailed = false;

    public PrinterAtWorkFragment() {
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(true);
        // The host must be a BaseActivity, or this cast throws.
        toolbar = ((BaseActivity) getActivity()).getToolbar();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {

        menuInflater.inflate(R.menu.printer_at_work_toolbar_menu, menu);
        searchMenuItem = menu.findItem(R.id.action_printer_filter);
        toolbar.showSearchViewToolbar(searchMenuItem, this);
        super.onCreateOptionsMenu(menu, menuInflater);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped until onCreateOptionsMenu has stored the search item.
        if (null != searchMenuItem) {
            toolbar.showSearchViewToolbar(searchMenuItem, this);
        }
    }

    @Override
    public void onPause() {

        super.onPause();

        toolbar.setUpSearchViewListeners(null);

        toolbar.hideSearchViewToolbar();

    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        // The cast uses getActivity(), and a failure is rethrown with a message naming the
        // required interface.
        try {
            callbacks = (Callbacks) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() +
                    " must implement PrinterAtWorkFragment.Callbacks");
        }

        // Used by loadPrinters for the network check and the offline toast.
        this.context = activity;

    }

    @Override
    public void onStart() {

        super.onStart();

        // Rebuilt on every start from the current userPrinters and the inactive-printer visibility
        // setting read at that moment; listView comes from onCreateView.
        adapter = new PrinterListAdapter(getActivity(), userPrinters,
                ClientSettingsStore.isInactivePrintersVisible());

        listView.setAdapter(adapter);
        adapter.setListener(this);

        // query parameters
        if (null != getArguments()) {
            // The arguments are read before loadPrinters so the first load already uses the
            // requested mode and selection.
            displayCommand = (DisplayCommand) getArguments()
                    .getSerializable("PRINTER_GROUPS_DISPLAY_COMMAND");
            userSelection = (HashMap<String, String>) getArguments().getSerializable
                    ("PRINTER_GROUPS_DISPLAY_COMMAND_USER_SELECTION");

        }
        loadPrinters();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_printer_list, container, false);
        listView = (ListView) view.findViewById(R.id.listView);
        swipeRefreshLayout = (BreezySwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        noDataTextView = (TextView) view.findViewById(R.id.noDataTextView);
        noSearchResultTextView = (TextView) view.findViewById(R.id.noSearchResultTextView);

        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.parentCoordinatorView);
        setupSwipeRefresh();
        return view;
    }


    @Override
    public String getFragmentTitle() {
        return getString(R.string.print_at_work);
    }

    @Override
    public void onRefresh() {

        // The spinner is hidden again by the delayed hide on the offline, no-refresh and
        // fetch-result paths.
        showRefreshing();
        loadPrinters();

    }

    @Override
    public void onSearchQueryEntered(String query) {

        UserPrinters filteredPrinters;

        // A non-empty selection limits the search to those printers; otherwise every stored
        // enterprise printer is searched. A null or empty result shows the no-result text.
        if (null != userSelection && userSelection.size() > 0) {
            filteredPrinters = RealmStore.getInstance().searchEnterprisePrinters(userSelection,
                    query);
        } else {
            filteredPrinters = RealmStore.getInstance().searchPrinters(EndpointType.Enterprise,
                    query);
        }
        adapter.setPrinters(filteredPrinters);

        if (filteredPrinters == null || filteredPrinters.getPrinters() == null || filteredPrinters
                .getPrinters().size() <= 0) {

            noSearchResultTextView.setVisibility(View.VISIBLE);
        } else {
            noSearchResultTextView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onSearchBarShown() {

        // Pull-to-refresh is disabled while searching. The no-result text shows at once when
        // nothing is loaded.
        swipeRefreshLayout.setEnabled(false);
        noDataTextView.setVisibility(View.GONE);

        if (null != userPrinters && null != userPrinters.getPrinters() &&
                userPrinters.getPrinters().size() > 0) {
            noSearchResultTextView.setVisibility(View.GONE);
        } else {
            noSearchResultTextView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onSearchBarClosed() {

        // Restores the unfiltered list and shows the no-data text only when that list is empty.
        adapter.setPrinters(userPrinters);

        noSearchResultTextView.setVisibility(View.GONE);

        if (null != userPrinters && null != userPrinters.getPrinters() &&
                userPrinters.getPrinters().size() != 0) {
            noDataTextView.setVisibility(View.GONE);
        } else {
            noDataTextView.setVisibility(View.VISIBLE);
        }

        swipeRefreshLayout.setEnabled(true);

    }

    @Override
    public void onSearchBarTouched() {

    }

    private void setupSwipeRefresh() {
        swipeRefreshLayout.setColorSchemeResources(R.color.yale_blue_gradient_start, R.color
                .login_red);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setSoundEffectsEnabled(true);

        // Implement the child scroll up callback
        swipeRefreshLayout.setOnChildScrollUpListener(() -> canChildScrollUp());

        swipeRefreshLayout.setEnabled(true);
    }

    /**
     * Returns true while the list is not scrolled to its top, so that a pull does not start a
     * refresh.
     */
    private boolean canChildScrollUp() {

        // Returns false for an empty list, which allows a refresh. At position 0 with the first
        // child's top at -12 it returns true, so the pull only scrolls. With the top at 0 it
        // returns false and the pull refreshes. A missing first child with a non-zero count
        // returns true.
        return null != listView && 0 != listView.getCount() && (0 < listView
                .getFirstVisiblePosition() || null == listView.getChildAt(0) || 0 > listView
                .getChildAt(0).getTop());
    }


    @Override
    public void onPrinterSelected(Printer printer) {

        // Printers whose isValid reports false are ignored.
        if (!printer.isValid()) {
            return;
        }

        delegeteSelection(printer);

    }

    private void delegeteSelection(Printer printer) {

        // If the SearchBar is visible, notify with a slight delay
        int delay = toolbar.isSearchBarVisible() ? 200 : 0;
        // The toolbar is hidden at once. The host is told after 200 ms when the search bar was
        // open, otherwise on the handler's next pass.
        toolbar.setUpSearchViewListeners(null);
        toolbar.hideSearchViewToolbar();

        getHandler().postDelayed(() -> notifyPrinterSelected(printer), delay);

    }

    private void notifyPrinterSelected(Printer printer) {
        // Store-managed printers go through RealmStore.detach before being handed over; others are
        // passed as they are.
        callbacks.onPrinterChosen(printer.isManaged() ? RealmStore.getInstance().detach(printer) :
                printer);
    }

    @Override
    public void onPrinterError(String message) {
        UiHelper.showSnackbar(coordinatorLayout, message);
    }


    private void loadPrinters() {

        // Shows stored printers first so the list is filled before any network result.
        if (!loadFailed) {
            loadLocalPrinters();
        }

        // Offline: a toast is shown, the spinner hides after a second, and the list keeps whatever
        // the store held.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.no_internet_connection_message, Toast.LENGTH_SHORT).show();
            hideRefreshingDelayed();
            return;
        }

        // A fetch runs only when shouldRefresh allows; otherwise the spinner is simply hidden.
        if (shouldRefresh()) {
            fetchPrintersFromServer();

        } else {
            hideRefreshingDelayed();
        }
    }

    private void loadLocalPrinters() {

        // ALL takes the first stored enterprise UserPrinters record. LOCATION_BASED builds one
        // from a non-empty selection. NON_LOCATED takes the printers with no location.
        if (displayCommand == DisplayCommand.ALL) {
            userPrinters = RealmStore.getInstance().findFirstWhereIntEquals("endPointType",
                    EndpointType.Enterprise
                            .getValue(), UserPrinters.class);
        } else if (displayCommand == DisplayCommand.LOCATION_BASED) {
            if (null != userSelection && !userSelection.isEmpty()) {
                userPrinters = RealmStore.getInstance().buildEnterprisePrinters(userSelection);
            }
        } else if (displayCommand == DisplayCommand.NON_LOCATED) {
            userPrinters = RealmStore.getInstance().getUnassignedEnterprisePrinters();
        }

        favoritePrinters = RealmStore.getInstance().findAll(FavoritePrinter.class);

        // An empty result shows the spinner, since a fetch or a later delayed hide is expected to
        // follow.
        if (null == userPrinters || null == userPrinters.getPrinters() || userPrinters
                .getPrinters().size() == 0) {
            showRefreshing();
        }

        adapter.setPrintersAndFavorites(userPrinters, favoritePrinters);
    }

    private void fetchPrintersFromServer() {

        // BUSY is reported before the request. Success reports a completion status and
        // cancellation reports FREE; an error reports no status.
        callbacks.onLoadStatusChanged(LoadStatus.BUSY);
        PrintApiService.getInstance()
                .loadEnterprisePrinters(new ValueTask<UserPrinters>(ThreadDispatcher.ThreadMode
                        .MAIN_THREAD) {
            @Override
            public void onSuccess(UserPrinters result) {

                // Results arriving after the fragment has detached are dropped.
                if (!isAttachedToActivity()) {
                    return;
                }

                loadFailed = false;

                // The save must come before loadLocalPrinters, which reads the printers back from
                // the store. While the fragment is attached the save runs at once on this thread,
                // so the reload sees the new data.
                saveUserPrinters(result);
                // The favorites request runs on its own; its result updates the adapter
                // separately, without waiting for this reload.
                loadFavoritePrinters();
                loadLocalPrinters();

                adapter.setPrinters(userPrinters);

                // With no printers the host gets COMPLETED_NO_RESULT, the no-data text shows and
                // the adapter is cleared.
                if (userPrinters != null && null != userPrinters.getPrinters() && userPrinters
                        .getPrinters
                                ().size() != 0) {
                    noDataTextView.setVisibility(View.GONE);

                    callbacks.onLoadStatusChanged(LoadStatus.COMPLETED_SUCCESSFUL);
                } else {
                    callbacks.onLoadStatusChanged(LoadStatus.COMPLETED_NO_RESULT);
                    noDataTextView.setVisibility(View.VISIBLE);
                    adapter.setPrinters((UserPrinters) null);
                }

                hideRefreshingDelayed();

            }

            @Override
            public void onError(Exception e) {
                if (!isAttachedToActivity()) {
                    return;
                }

                // Marks the failure so the next loadPrinters leaves the cleared list empty instead
                // of reshowing stored printers.
                loadFailed = true;

                String message = e.getMessage();


                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                noDataTextView.setVisibility(View.VISIBLE);
                hideRefreshingDelayed();
                adapter.setPrinters((UserPrinters) null);
            }

            @Override
            public void onCancelled() {
                callbacks.onLoadStatusChanged(LoadStatus.FREE);
            }
        });

    }

    private void showRefreshing() {
        swipeRefreshLayout.setRefreshing(true);
    }

    private void hideRefreshingDelayed() {
        // Hides the spinner one second later through the fragment's handler.
        getHandler().postDelayed(() -> hideRefreshing(), 1 * 1000);
    }

    private void hideRefreshing() {
        swipeRefreshLayout.setRefreshing(false);
    }

    private long getCompletedTimestamp() {
        // The default of 0 makes a missing timestamp older than any interval, so the first load
        // always fetches.
        return PreferenceUtils.getPreference("BREEZY_CLIENT_SHARED_PREFERENCES",
                "COMPLETED_TIME_STAMP_WORK_PRINTER_API_REQUEST", 0l);
    }

    private boolean hasStartedRequest() {
        // A missing flag defaults to false, meaning no request is in progress.
        return PreferenceUtils.getPreference("BREEZY_CLIENT_SHARED_PREFERENCES",
                "STARTED_TIME_STAMP_WORK_PRINTER_API_REQUEST", false);
    }

    /**
     * @return True if the last completion is older than {@link #refreshInterval} and no request
     * has been started
     */
    private boolean shouldRefresh() {
        // For example, with completion at 100,000 ms: at 125,000 ms the gap of 25,000 is not above
        // 30,000, so there is no refresh. At 131,000 ms the gap of 31,000 allows a refresh,
        // provided no request has started.
        return (System.currentTimeMillis() - getCompletedTimestamp()) > refreshInterval &&
                !hasStartedRequest();
    }

    private void saveUserPrinters(UserPrinters result) {

        // When attached, the save runs at once on the calling thread so the following reload sees
        // it. Otherwise it is handed to a background runner.
        if (isAttachedToActivity()) {
            RealmStore.getInstance().saveUserPrinters(result, EndpointType.Enterprise);
        } else {
            AsyncRunner.submit(() -> saveUserPrintersInBackground(result), null);
        }
    }

    /**
     * Static, so the submitted lambda captures only the result and not the fragment.
     */
    private static void saveUserPrintersInBackground(UserPrinters result) throws Exception {
        RealmStore.getInstance().saveUserPrinters(result, EndpointType.Enterprise);
    }

    /**
     * <p>Loads the list of favorite printers from the Api.</p>
     */
    private void loadFavoritePrinters() {

        PrintApiService.getInstance()
                .loadFavoritePrinterIds(new ValueTask<EndpointIdList>(ThreadDispatcher.ThreadMode
                        .MAIN_THREAD) {
                    @Override
                    public void onSuccess(EndpointIdList result) {

                        // The favorites are resolved and stored before the visibility check, so
                        // the store is updated even when the list is not on screen.
                        favoritePrinters = resolveFavoritePrinters(result.getEndpointIds());

                        if (!isVisible()) {
                            return;
                        }

                        // favoritePrinters is null when resolveFavoritePrinters saved in the
                        // background, and then the adapter keeps its current favorites.
                        if (null == favoritePrinters || null == adapter) {
                            return;
                        }

                        adapter.setFavorites(favoritePrinters);
                    }

                    @Override
                    public void onError(Exception e) {

                    }

                    @Override
                    public void onCancelled() {

                    }
                });

    }

    /**
     * Builds FavoritePrinter objects carrying only the ids. When the fragment is visible it
     * replaces every stored favorite at once and returns the store's result. Otherwise the save
     * runs in the background and null is returned.
     */
    private List<FavoritePrinter> resolveFavoritePrinters(List<Integer> endpointIds) {

        List<FavoritePrinter> favoritePrinters = new ArrayList<>();

        for (Integer endpointId : endpointIds) {

            FavoritePrinter favoritePrinter = new FavoritePrinter();
            favoritePrinter.setId(endpointId);

            favoritePrinters.add(favoritePrinter);

        }

        if (isVisible()) {
            return RealmStore.getInstance().replaceAll(FavoritePrinter.class, favoritePrinters);
        } else {
            AsyncRunner.submit(() -> saveFavoritePrintersInBackground(favoritePrinters), null);
        }

        return null;
    }

    private static void saveFavoritePrintersInBackground(List<FavoritePrinter> favoritePrinters)
            throws Exception {
        RealmStore.getInstance().replaceAll(FavoritePrinter.class, favoritePrinters);
    }

    @Override
    public boolean usesBackArrow() {
        return true;
    }

    @Override
    public boolean isPortraitOnly() {
        return false;
    }


    /**
     * Chooses which stored printers loadLocalPrinters shows: every one, those without a location,
     * or those matching userSelection.
     */
    public enum DisplayCommand {
        ALL, NON_LOCATED, LOCATION_BASED
    }

    /**
     * Load states sent to the host during a server fetch.
     */
    public enum LoadStatus {
        BUSY, COMPLETED_SUCCESSFUL, FREE, COMPLETED_NO_RESULT
    }

    public interface Callbacks {

        /**
         * <p>Called when a printer is selected from Printer List.</p>
         *
         * @param printer The printer that is chosen.
         */
        void onPrinterChosen(Printer printer);

        /**
         * Receives BUSY, then COMPLETED_SUCCESSFUL or COMPLETED_NO_RESULT, or FREE on
         * cancellation; a failed fetch sends nothing.
         */
        void onLoadStatusChanged(LoadStatus loadStatus);

    }

}
