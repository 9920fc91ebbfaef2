/*
 * Screen that lists recently used printers and hands the chosen one to the host activity as a
 * Printer. Each start or pull-to-refresh first shows cached endpoints and favorites from
 * RealmStore, unless the previous fetch failed. It then fetches fresh endpoints from
 * PrintApiService when a network is available. A successful fetch saves the endpoints to
 * RealmStore, starts a favorites fetch, and rebinds the adapter from the store. The adapter must
 * exist, from onActivityCreated, before loadData runs in onStart. The refresh indicator is hidden
 * one second after each load path finishes.
 */
package com.pelrinex.android.view.printer.recent;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrinex.android.base.BaseFragment;
import com.pelrinex.print.R;
import com.pelrinex.print.models.EndpointIdList;
import com.pelrinex.print.models.FavoritePrinter;
import com.pelrinex.print.models.Printer;
import com.pelrinex.print.models.RecentlyUsedEndPoint;
import com.pelrinex.print.api.AsyncRunner;
import com.pelrinex.print.api.PrintApiService;
import com.pelrinex.print.store.RealmStore;
import com.pelrinex.print.task.ThreadDispatcher;
import com.pelrinex.print.task.ValueTask;
import com.pelrinex.print.util.NetworkUtils;
import com.pelrinex.print.view.custom.BreezySwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RecentPrintersFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        RecentPrintersAdapter.OnEndPointSelectedListener {

    private ListView listView;
    private RecentPrintersAdapter adapter;
    /**
     * Stays null until loadFromCache first reads the store, and the adapter receives each new list
     * by reference.
     */
    private ArrayList<RecentlyUsedEndPoint> endPoints;
    private List<FavoritePrinter> favoritePrinters;
    private TextView emptyView;

    private OnPrinterSelectedListener listener;
    private BreezySwipeRefreshLayout swipeRefreshLayout;
    private Context context;
    /**
     * Set by a failed fetch so that the next loadData skips the cache and keeps the empty list
     * shown after the error. Cleared by the next successful fetch.
     */
    private boolean loadFailed = false;

    @Override
    public boolean isPortraitOnly() {
        return false;
    }

    @Override
    public boolean usesBackArrow() {
        return true;
    }

    @Override
    public String getFragmentTitle() {
        return getString(R.string.recently_used_printers);
    }

    /**
     * Hands the adapter the current endPoints, which may still be null here. The adapter treats
     * null as an empty list until loadData fills it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new RecentPrintersAdapter(getActivity(), endPoints);
        listView.setAdapter(adapter);
        adapter.setListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs each time the fragment becomes started, so returning to this screen reloads both
        // the cache and the network.
        loadData();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnPrinterSelectedListener. Otherwise attaching fails
        // with a ClassCastException naming this fragment.
        try {
            listener = (OnPrinterSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Parent Activity must implement " + getClass().getSimpleName() + " Callbacks");
        }
        context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_printer_list, container, false);
        listView = view.findViewById(R.id.listView);
        swipeRefreshLayout = view.findViewById(R.id.swipe_container);
        emptyView = view.findViewById(R.id.noDataTextView);
        setupSwipeRefresh();
        return view;
    }

    @Override
    public void onRefresh() {
        showRefreshing();
        loadData();
    }

    private void setupSwipeRefresh() {
        swipeRefreshLayout.setColorSchemeResources(R.color.yale_blue_gradient_start, R.color.login_red);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setSoundEffectsEnabled(true);
        // Lets the refresh layout ask the ListView's own scroll state, so a pull only starts a
        // refresh when the list is at its top.
        swipeRefreshLayout.setOnChildScrollUpListener(() -> this.canChildScrollUp()
        );
        swipeRefreshLayout.setEnabled(true);
    }

    /**
     * For example, if the first visible position is 0 but the first child's top is -12, the list
     * is partly scrolled and this returns true, so pulling scrolls the list instead of refreshing.
     * An empty or absent list returns false.
     */
    private boolean canChildScrollUp() {
        if (listView == null || listView.getCount() == 0) {
            return false;
        } else
            return listView.getFirstVisiblePosition() > 0 || (listView.getChildAt(0) == null || listView.getChildAt(0).getTop() < 0);
    }

    private void showRefreshing() {
        swipeRefreshLayout.setRefreshing(true);
    }

    // Hides the refresh indicator after a short delay.
    private void scheduleHideRefreshing() {
        // Posted with a 1000 ms delay on the fragment's handler, so the indicator stays visible
        // for at least a second after a load path ends.
        getHandler().postDelayed(() ->
                this.hideRefreshing()
                , 1000);
    }

    private void hideRefreshing() {
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * When offline, only cached rows are shown, a toast explains why, and the spinner is hidden
     * with no network call.
     */
    private void loadData() {
        if (!loadFailed) loadFromCache();

        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), R.string.no_internet_connection_message, Toast.LENGTH_SHORT).show();
            scheduleHideRefreshing();
        } else fetchRecentPrinters();
    }

    private void loadFromCache() {
        endPoints = RealmStore.getInstance().getRecentHomeEndPoints();
        favoritePrinters = RealmStore.getInstance().findAll(FavoritePrinter.class);
        // An empty cache turns the spinner on so the user sees that data is still coming.
        if (endPoints == null || endPoints == null || endPoints.size() == 0) {
            showRefreshing();
        }
        adapter.setEndPointsAndFavorites(endPoints, favoritePrinters);
    }

    private void fetchRecentPrinters() {
        PrintApiService.getInstance().loadRecentEndpoints(new ValueTask<RecentlyUsedEndPoint[]>(ThreadDispatcher.ThreadMode.MAIN_THREAD) {
            @Override
            public void onSuccess(RecentlyUsedEndPoint[] endpoints) {
                loadFailed = false;
                // When the fragment is attached, the write finishes before the read below. When it
                // isn't, the write runs in the background and the read can still return the
                // previous rows.
                saveRecentPrinters(Arrays.asList(endpoints));
                // The favorites fetch runs alongside the rest of this callback, so the rows can
                // rebind before the new stars arrive.
                fetchFavoritePrinters();
                endPoints = null;
                // The rows come from a re-read of the store, not from the response array, so the
                // adapter shows the stored rows.
                endPoints = RealmStore.getInstance().getRecentHomeEndPoints();
                adapter.setEndPoints(endPoints);
                boolean noResults = endPoints == null || endPoints.size() == 0;
                if (noResults) {
                    emptyView.setVisibility(View.VISIBLE);
                    adapter.setEndPoints(endPoints);
                } else
                    emptyView.setVisibility(View.GONE);
                scheduleHideRefreshing();
            }

            @Override
            public void onError(Exception e) {
                loadFailed = true;
                // loadFailed is set before this check so that a later loadData skips the cache
                // even if the fragment was detached when the error arrived.
                if (!isAttachedToActivity()) return;
                String msg = e.getMessage();
                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                emptyView.setVisibility(View.VISIBLE);
                scheduleHideRefreshing();
                // An empty list, not null, clears the rows and keeps getCount at 0.
                adapter.setEndPoints(new ArrayList<>());
            }

            @Override
            public void onCancelled() {
            }
        });
    }

    private void fetchFavoritePrinters() {
        ValueTask<EndpointIdList> callback = new ValueTask<EndpointIdList>(ThreadDispatcher.ThreadMode.MAIN_THREAD) {
            @Override
            public void onSuccess(EndpointIdList idList) {
                // If the fragment is not visible, toFavoritePrinters saves in the background and
                // returns null, so the adapter is then not updated.
                favoritePrinters = toFavoritePrinters(idList.getEndpointIds());
                if (isVisible() && favoritePrinters != null && adapter != null)
                    adapter.setFavorites(favoritePrinters);
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onError(Exception e) {

            }
        };
        // Errors and cancellation are ignored, so a failed favorites fetch leaves the current
        // stars unchanged.
        PrintApiService.getInstance().loadFavoritePrinterIds(callback);
    }

    /**
     * Attached fragments write on the calling thread; otherwise the write is submitted to
     * AsyncRunner.
     */
    private void saveRecentPrinters(List<RecentlyUsedEndPoint> endPoints) {
        if (isAttachedToActivity()) RealmStore.getInstance().replaceAll(RecentlyUsedEndPoint.class, endPoints);
        else AsyncRunner.submit(() -> saveRecentPrintersInBackground(endPoints), null);
    }

    /**
     * Static, so the background job holds only the list and not the fragment.
     */
    private static void saveRecentPrintersInBackground(List endpoints) throws Exception {
        RealmStore.getInstance().replaceAll(RecentlyUsedEndPoint.class, endpoints);
    }

    /**
     * Builds one FavoritePrinter per id. When visible, it returns the rows written by
     * RealmStore.replaceAll. Otherwise it submits that write to AsyncRunner and returns null.
     */
    private List<FavoritePrinter> toFavoritePrinters(List<Integer> ids) {
        List<FavoritePrinter> favorites = new ArrayList<>();
        for (Integer id : ids) {
            FavoritePrinter printer = new FavoritePrinter();
            printer.setId(id);
            favorites.add(printer);
        }
        List<FavoritePrinter> result = null;
        if (isVisible()) {
            result = RealmStore.getInstance().replaceAll(FavoritePrinter.class, favorites);
        } else {
            AsyncRunner.submit(() -> saveFavoritePrintersInBackground(favorites), null);
        }
        return result;
    }

    private static void saveFavoritePrintersInBackground(List favorites) throws Exception {
        RealmStore.getInstance().replaceAll(FavoritePrinter.class, favorites);
    }

    /**
     * Copies the endpoint's id, date and display name into a new Printer and hands it to the host
     * activity captured in onAttach.
     */
    @Override
    public void onEndPointSelected(RecentlyUsedEndPoint endPoint) {
        Printer printer = new Printer();
        printer.setEndPointId(endPoint.getEndPointId());
        printer.setRecentUseDate(endPoint.getDate());
        printer.setDisplayName(endPoint.getDisplayName());
        listener.onPrinterSelected(printer);
    }

    public interface OnPrinterSelectedListener {
        public void onPrinterSelected(Printer printer);
    }
}
