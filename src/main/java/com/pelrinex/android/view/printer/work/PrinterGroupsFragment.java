/*
 * Shows a drill-down list of printer location groups, with pull-to-refresh that loads enterprise
 * printers from the server, caches them in RealmStore and rebuilds the current level from that
 * cache through PrinterGroupsNavigator. Tapping a group moves one level deeper; at the last level,
 * or on the unlocated "other" entry, the selections go to the hosting activity's Callbacks, and
 * back press climbs one level. A toolbar search swaps the ListView over to a PrinterListAdapter of
 * matching printers and swaps it back when the search closes. onCreateView must run before
 * onStart, which builds the navigator and adapter and starts the first load.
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
import com.pelrinex.print.models.PrinterSearchEntry;
import com.pelrinex.print.models.UserPrinters;
import com.pelrinex.print.oauth.ClientSettingsStore;
import com.pelrinex.print.store.RealmStore;
import com.pelrinex.print.task.ThreadDispatcher;
import com.pelrinex.print.task.ValueTask;
import com.pelrinex.print.util.NetworkUtils;
import com.pelrinex.print.util.UiHelper;
import com.pelrinex.print.view.custom.BreezySwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PrinterGroupsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, PrinterListAdapter.OnPrinterSelectedListener, PrinterGroupsAdapter.OnGroupClickListener, BreezyToolbar.PrinterGroupCallbacks, SearchViewController.SearchViewCallbacks {
  private MenuItem filterMenuItem;
  private PrinterGroupsNavigator navigator;
  private PrinterGroupsAdapter adapter;
  /**
   * The entries of the level on screen. It is shared by the group adapter, back and forward
   * navigation, and the search bar show and close handlers.
   */
  private ArrayList<PrinterSearchEntry> printerGroups;

  private Context context;
  private boolean searchBarShown = false;
  private boolean searchBarTouched = false;
  /**
   * Set when the last server fetch failed. While it is true, loadPrinters skips the cache rebuild,
   * so the list stays as onError left it until a fetch succeeds and clears the flag.
   */
  private boolean loadFailed = false;

  /**
   * The hosting activity, cast in onAttach; every group and printer result leaves the fragment
   * through it.
   */
  private Callbacks callbacks;

  private CoordinatorLayout coordinatorLayout;
  private ListView printerListView;

  private TextView noDataTextView;
  private TextView noSearchResultTextView;
  private BreezySwipeRefreshLayout refreshLayout;

  private PrinterListAdapter searchAdapter;
  /**
   * The favorites read from RealmStore once, when the search adapter is first created, and reused
   * for every later query.
   */
  private List<FavoritePrinter> favoritePrinters;

  @Override
  public String getFragmentTitle() {
    return getString(R.string.printer_groups);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override
  public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
    inflater.inflate(R.menu.printer_at_work_toolbar_menu, menu);

    filterMenuItem = menu.findItem(R.id.action_printer_filter);

    // Attaches the search toolbar to the filter item and registers this fragment for its search
    // events.
    getToolbar().showSearchViewToolbar(filterMenuItem, this);

    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public void onResume() {
    super.onResume();

    // filterMenuItem stays null until the options menu has been created. After that, each resume
    // restores the search toolbar that onPause hid.
    if (filterMenuItem != null) {
      getToolbar().showSearchViewToolbar(filterMenuItem, this);
    }

    getToolbar().setPrinterGroupCallbacks(this);
  }

  @Override
  public void onPause() {
    super.onPause();

    //Stop listening to the search view events
    getToolbar().setUpSearchViewListeners(null);
    // The toolbar is hidden and its group callbacks are cleared, so it does not call into the
    // fragment while it is paused.
    getToolbar().hideSearchViewToolbar();
    getToolbar().setPrinterGroupCallbacks(null);
  }

  @Override
  public boolean onBackPressed() {
    // go up in the tree
    printerGroups = navigator.navigateBack();

    // navigateBack returns null at the top level. Returning false then leaves the back press to
    // the activity.
    if (printerGroups != null) {
      adapter.setGroups(printerGroups);
      return true;
    }

    //already at the top level
    return false;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    try {
      // Uses getActivity(); a host that does not implement Callbacks gets a ClassCastException
      // with a message naming the requirement.
      callbacks = (Callbacks) getActivity();
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString()
          + " must implement PrinterAtWorkFragment.Callbacks");
    }

    // Kept for the navigator's string lookups and for the network check in loadPrinters.
    this.context = activity;
  }

  @Override
  public void onStart() {
    super.onStart();

    // A new navigator starts at position 0, so each onStart reloads from the root level instead of
    // the level last shown.
    navigator = new PrinterGroupsNavigator(context);

    // printerGroups may still be null here; the adapter then shows zero rows until
    // loadCachedGroups fills it.
    adapter = new PrinterGroupsAdapter(getActivity(), printerGroups, this);
    // printerListView must already be set by onCreateView, which the fragment lifecycle runs
    // before onStart.
    printerListView.setAdapter(adapter);

    //start to load data from the server,
    loadPrinters();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View rootView = inflater.inflate(R.layout.fragment_printer_list, container, false);

    //setup the views
    printerListView = (ListView) rootView.findViewById(R.id.listView);
    refreshLayout = (BreezySwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
    noDataTextView = (TextView) rootView.findViewById(R.id.noDataTextView);
    noSearchResultTextView = (TextView) rootView.findViewById(R.id.noSearchResultTextView);
    coordinatorLayout = (CoordinatorLayout) rootView.findViewById(R.id.parentCoordinatorView);

    setupRefreshLayout();

    return rootView;
  }

  private void setupRefreshLayout() {
    // Configure the refreshing colors
    refreshLayout.setColorSchemeResources(R.color.yale_blue_gradient_start, R.color.login_red);
    refreshLayout.setOnRefreshListener(this);
    refreshLayout.setSoundEffectsEnabled(true);
    // Decides whether a downward swipe scrolls the list or starts a refresh.
    refreshLayout.setOnChildScrollUpListener(() -> canChildScrollUp());

    // enable refreshing
    refreshLayout.setEnabled(true);
  }

  /**
   * Returns true whenever the list is not at its very top. For example, first visible position 0
   * with the first child's top at -12 gives true, while position 0 with top 0 gives false. An
   * empty list returns false, so a swipe refreshes.
   */
  private boolean canChildScrollUp() {
    if (printerListView == null || printerListView.getCount() == 0) {
      // printerListView doesn't exist or it's empty.
      return false;
    } else if (printerListView.getFirstVisiblePosition() > 0
        || printerListView.getChildAt(0) == null || printerListView.getChildAt(0).getTop() < 0) {
      // printerListView is not at the very top.
      return true;
    }
    return false;
  }

// region ---> interface PrinterGroupsAdapter.OnGroupClickListener
  @Override
  public void onGroupClicked(PrinterSearchEntry group) {

    //the search bar is to be closed first
    if (getToolbar().isSearchBarVisible()) {
      // Closes the search bar before the group list changes under it.
      getToolbar().hideSearchViewToolbar();
    }

    //This is to show all the items without groups
    if (group.getLocationType() == PrinterSearchEntry.LocationType.NON_LOCATED) {
      //null means all
      if (callbacks != null) {
        callbacks.onGroupsReady((HashMap<String, String>) null);
      }
      // Returning here leaves the navigator on its current level.
      return;
    }

  //go down to the next level
    printerGroups = navigator.navigateInto(group.getName());

    // A null result means the current level was the last one. navigateInto has already recorded
    // the tapped value, so getSelectedValues holds one value per level. For example, with the
    // grouping order Building then Floor, tapping "North" shows the floors, and tapping "2" sends
    // {Building=North, Floor=2}.
    if (printerGroups != null) {
      //we did not reach the end
      adapter.setGroups(printerGroups);
    } else {
      //we are done, return all the selected options
      if (callbacks != null) {
        callbacks.onGroupsReady(navigator.getSelectedValues());
      }
    }
  }
// endregion

// region ---> interface SearchViewController.SearchViewCallbacks
  @Override
  public void onSearchQueryEntered(String searchTerm) {

    // The search runs only against the enterprise printers already cached in RealmStore; it does
    // not call the server.
    UserPrinters printers = RealmStore.getInstance().searchPrinters(EndpointType.Enterprise, searchTerm);
    //implement the filtering :
    if (searchAdapter == null) {
      // The search adapter is created lazily on the first query and kept, so the favorites
      // snapshot dates from that moment.
      favoritePrinters = RealmStore.getInstance().findAll(FavoritePrinter.class);
      searchAdapter = new PrinterListAdapter(getActivity(), null, ClientSettingsStore.isInactivePrintersVisible());
      searchAdapter.setListener(this);
    }

    // The ListView is pointed at the search adapter on every query; onSearchBarClosed points it
    // back at the group adapter.
    printerListView.setAdapter(searchAdapter);
    searchAdapter.setPrintersAndFavorites(printers, favoritePrinters);

    //The no-search result check :
    if (printers == null || printers.getPrinters() == null || printers.getPrinters().size() <= 0) {
      noSearchResultTextView.setVisibility(View.VISIBLE);
    } else {
      noSearchResultTextView.setVisibility(View.GONE);
    }
  }

  @Override
  public void onSearchBarShown() {
    searchBarShown = true;
    searchBarTouched = true;

    // Pull-to-refresh stays off while the search bar is open; onSearchBarClosed turns it on again.
    refreshLayout.setEnabled(false);

    noDataTextView.setVisibility(View.GONE);

    // Until a query runs, the empty-result message depends only on whether the current level has
    // any groups.
    if (printerGroups != null && printerGroups.size() > 0) {
      noSearchResultTextView.setVisibility(View.GONE);
    } else {
      noSearchResultTextView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onSearchBarClosed() {
    searchBarShown = false;
    searchBarTouched = false;

    printerListView.setAdapter(adapter);
    // Rebinds the group list, since printerGroups may have been replaced while the search results
    // were shown.
    adapter.setGroups(printerGroups);

    noSearchResultTextView.setVisibility(View.GONE);

    if (printerGroups != null && printerGroups.size() > 0) {
      noDataTextView.setVisibility(View.GONE);
    } else {
      noDataTextView.setVisibility(View.VISIBLE);
    }

    refreshLayout.setEnabled(true);
  }

  @Override
  public void onSearchBarTouched() {
    searchBarTouched = true;
  }
// endregion

// region ---> interface SwipeRefreshLayout.OnRefreshListener

  @Override
  public void onRefresh() {
    // The spinner shows at once; scheduleHideRefreshing hides it later on the no-network and
    // cancelled paths.
    showRefreshing();

    loadPrinters();
  }

// endregion

  //region ---> interface PrinterListAdapter.OnPrinterSelectedListener

  @Override
  public void onPrinterSelected(final Printer printer) {

    int delay = 0;
    //the search bar is to be closed first
    if (getToolbar().isSearchBarVisible()) {
      // When the search bar is open, the host is notified 200 ms later, after the toolbar has
      // closed; otherwise the call is still posted, with a delay of 0, to run after the current
      // event.
      delay = 200;
    }

    getToolbar().setUpSearchViewListeners(null);
    getToolbar().hideSearchViewToolbar();

    getHandler().postDelayed(() -> notifyPrinterSelected(printer), delay);
  }

  private void notifyPrinterSelected(final Printer printer) {
    // A managed printer is passed through RealmStore.detach before it reaches the host; an
    // unmanaged one is passed on unchanged.
    callbacks.onPrinterChosen(printer.isManaged() ? RealmStore.getInstance().detach(printer) : printer);
  }
  //endregion

  @Override
  public void onPrinterError(String message) {
    UiHelper.showSnackbar(coordinatorLayout, message);
  }

  private void showRefreshing() {
    refreshLayout.setRefreshing(true);
  }

  private void scheduleHideRefreshing() {
    // The spinner stays visible for 1000 ms before it is hidden.
    getHandler().postDelayed(this::hideRefreshing, 1000);
  }

  private void hideRefreshing() {
    refreshLayout.setRefreshing(false);
  }

  private void loadPrinters() {
    if (!loadFailed) {
      loadCachedGroups();
    }

    // Without a network the cached groups are still shown, a snackbar explains why nothing new
    // loads, and the spinner hides after one second.
    if (!NetworkUtils.isNetworkAvailable(context)) {
      UiHelper.showSnackbar(coordinatorLayout, getString(R.string.no_internet_connection_message));
      scheduleHideRefreshing();
    } else {
      fetchPrintersFromServer();
    }
  }

  private void loadCachedGroups() {
    // Rebuilds through the navigator from RealmStore. At level 0 the root is reloaded, including
    // the "other" entry; at deeper levels only the current level is replaced.
    printerGroups = navigator.refreshGroups();

    // The spinner starts only when nothing is cached; a swipe refresh has already shown it.
    if (printerGroups == null || printerGroups.size() == 0) {
      //start the activity indicator if the list is empty
      showRefreshing();
    }
    adapter.setGroups(printerGroups);
  }

  private void fetchPrintersFromServer() {

    // MAIN_THREAD dispatch lets the callbacks below touch views directly.
    PrintApiService.getInstance().loadEnterprisePrinters(new ValueTask<UserPrinters>(ThreadDispatcher.ThreadMode.MAIN_THREAD) {
      @Override
      public void onSuccess(UserPrinters result) {
        // The result is dropped once the fragment has left its activity.
        if (!isAttachedToActivity()) {
          return;
        }

        loadFailed = false;
        // The printers must be saved before loadCachedGroups, because the groups are read back
        // from RealmStore. When the fragment is not attached the save runs in the background.
        saveUserPrinters(result);
        // Starts a separate request for favorite printer IDs; its result is not awaited before the
        // groups are rebuilt.
        fetchPrinterGroups();

        // Rebuilding after the save makes the current level reflect the printers just received.
        loadCachedGroups();
        if (printerGroups != null && printerGroups.size() != 0) {
          noDataTextView.setVisibility(View.GONE);
        } else {
          noDataTextView.setVisibility(View.VISIBLE);
          // Clearing the adapter makes the empty state match the visible no-data message.
          adapter.setGroups(null);
        }
        //Special case: no grouping order, or no printers in the first level of groups
        if (navigator.hasNoUsableGroups(result)) {
          if (callbacks != null) {
            callbacks.onNoPrinterGroups();
          }
        }
      }

      @Override
      public void onError(Exception e) {
        if (!isAttachedToActivity()) {
          return;
        }
        // Makes the next loadPrinters skip the cache rebuild until a fetch succeeds.
        loadFailed = true;

        String message = e.getMessage();
        UiHelper.showSnackbar(coordinatorLayout, message);

        noDataTextView.setVisibility(View.VISIBLE);
        adapter.setGroups(null);
      }

      @Override
      public void onCancelled() {
        if (!isAttachedToActivity()) {
          return;
        }
        scheduleHideRefreshing();
      }
    });
  }

  private void fetchPrinterGroups() {
    // Fetches favorite printer IDs. On success, the cached FavoritePrinter records are replaced
    // with one record per ID; errors and cancellation are ignored.
    PrintApiService.getInstance().loadFavoritePrinterIds(new ValueTask<EndpointIdList>(ThreadDispatcher.ThreadMode.MAIN_THREAD) {
      @Override
      public void onSuccess(EndpointIdList result) {
        loadFavoritePrinters(result.getEndpointIds());
      }

      @Override
      public void onError(Exception e) {

      }

      @Override
      public void onCancelled() {

      }
    });
  }

  private void saveUserPrinters(final UserPrinters userPrinters) {
    //Cache the printers
    if (isAttachedToActivity()) {
      // Saves on the calling thread while the fragment is attached; otherwise the save is handed
      // to AsyncRunner.
      RealmStore.getInstance().saveUserPrinters(userPrinters, EndpointType.Enterprise);
    } else {
      AsyncRunner.submit(() -> saveUserPrintersInBackground(userPrinters), null);
    }
  }

  private static void saveUserPrintersInBackground(final UserPrinters userPrinters) throws Exception {
    RealmStore.getInstance().saveUserPrinters(userPrinters, EndpointType.Enterprise);
  }

  /**
   * Builds FavoritePrinter objects that carry only an ID. When the fragment is visible, replaceAll
   * runs at once and its result is returned; otherwise the save runs in the background and null is
   * returned. fetchPrinterGroups does not use the return value.
   */
  private List<FavoritePrinter> loadFavoritePrinters(List<Integer> printerIds) {

    List<FavoritePrinter> favorites = new ArrayList<>();

    for (Integer printerId : printerIds) {
      FavoritePrinter favoritePrinter = new FavoritePrinter();
      favoritePrinter.setId(printerId);
      favorites.add(favoritePrinter);
    }

    List<FavoritePrinter> favoritePrinters = null;
    //Cache the favorites
    if (isVisible()) {
      favoritePrinters = RealmStore.getInstance().replaceAll(FavoritePrinter.class, favorites);
    } else {
      // run in the background thread
      AsyncRunner.submit(() -> saveFavoritesInBackground(favorites), null);
    }

    return favoritePrinters;
  }

  /**
   * Static, so the background lambda calls it without capturing the fragment instance.
   */
  private static void saveFavoritesInBackground(final List<FavoritePrinter> toSave) throws Exception {
    RealmStore.getInstance().replaceAll(FavoritePrinter.class, toSave);
  }

  @Override
  public boolean usesBackArrow() {
    return true;
  }

  @Override
  public boolean isPortraitOnly() {
    return true;
  }

  /**
   * Contract the hosting activity must implement; onAttach enforces it with a cast.
   */
  public interface Callbacks {

    /**
     * Called when a printer has been picked from the groups
     *
     * @param printer the printer that was selected by the user
     */
    void onPrinterChosen(final Printer printer);

    /**
     * Called when the last level of groups has been reached
     *
     * @param locationStructure the selected value for each group, or null for all printers
     */
    void onGroupsReady(final HashMap<String, String> locationStructure);

    /**
     * Called when the printers have no grouping order,
     * or no group of the first level has printers
     */
    void onNoPrinterGroups();
  }

}
