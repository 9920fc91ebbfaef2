/*
 * Lists the user's home printers and passes the one the user taps to the host activity. Each
 * refresh first shows the UserPrinters of type Home cached in RealmStore. If the network is up, it
 * then loads them from PrintApiService, saves them to the store, reads them back and updates the
 * adapter and the empty view. The refresh runs on every onStart and on each swipe-to-refresh
 * gesture. The views are bound in onCreateView, the adapter is built in onStart, and only then
 * does the refresh run, because loading the cache already writes to the adapter. When the list is
 * empty, a row appears that opens a confirm dialog to email the user a home connector download
 * link.
 */
package com.pelrinex.android.view.printer.home;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrinex.android.base.BaseFragment;
import com.pelrinex.android.view.printer.work.PrinterListAdapter;
import com.pelrinex.print.R;
import com.pelrinex.print.api.AsyncRunner;
import com.pelrinex.print.api.PrintApiService;
import com.pelrinex.print.models.EndpointType;
import com.pelrinex.print.models.Printer;
import com.pelrinex.print.models.User;
import com.pelrinex.print.models.UserPrinters;
import com.pelrinex.print.store.RealmStore;
import com.pelrinex.print.task.CallbackTask;
import com.pelrinex.print.task.ThreadDispatcher;
import com.pelrinex.print.task.ValueTask;
import com.pelrinex.print.util.NetworkUtils;
import com.pelrinex.print.util.UiHelper;
import com.pelrinex.print.view.custom.BreezySwipeRefreshLayout;
import com.pelrinex.print.view.custom.CustomDialog;

public class PrintAtHomeFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, PrinterListAdapter.OnPrinterSelectedListener {

    public interface PrintAtHomeCallbacks {
        void openPrinter(Printer printer);
    }

    /**
     * Holds the printers last read from RealmStore. It is null until a read finds a record, and
     * the adapter is always fed from this field, never from the network result directly.
     */
    private UserPrinters userPrinters;

    /**
     * Set when a network load fails and cleared when one succeeds. While it is set, a refresh
     * skips reloading the cache, so the list cleared by the failure stays empty until a fetch
     * succeeds.
     */
    private boolean loadFailed = false;

    private PrintAtHomeCallbacks callbacks;

    private PrinterListAdapter printerAdapter;

    private ListView printerListView;

    private BreezySwipeRefreshLayout swipeContainer;

    private LinearLayout homeConnectorLayout;

    private TextView noDataTextView;

    private CustomDialog confirmDialog;

    /**
     * The attached activity, saved so that the email callbacks can build their toasts from it.
     */
    private Context context;

    private CoordinatorLayout coordinatorLayout;

    /**
     * Read once in onCreate and then used in the success message of the download-link email.
     */
    private String userEmail;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            callbacks = (PrintAtHomeCallbacks)activity;
        } catch (ClassCastException cce) {
            throw new ClassCastException(" Parent Activity Must Implement " +
                    "Callbacks from " + getClass().getSimpleName());
        }

        this.context = activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // A new adapter is built on every start from whatever userPrinters holds, which is null on
        // the first start. This must come before refreshPrinters, because loadCachedPrinters calls
        // setPrinters on the adapter.
        printerAdapter = new PrinterListAdapter(getActivity(), userPrinters, false);
        printerListView.setAdapter(printerAdapter);
        printerAdapter.setListener(this);

        refreshPrinters();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Empty when the store has no managed User record.
        userEmail = getUserEmail();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {
        View view = inflater.inflate(R.layout.fragment_printer_list, container, false);

        printerListView = (ListView)view.findViewById(R.id.listView);
        swipeContainer = (BreezySwipeRefreshLayout)view.findViewById(R.id.swipe_container);
        noDataTextView = (TextView)view.findViewById(R.id.noDataTextView);
        homeConnectorLayout = (LinearLayout)view.findViewById(R.id.downloadHomeConnectorView);
        coordinatorLayout = (CoordinatorLayout)view.findViewById(R.id.parentCoordinatorView);

        setupSwipeRefresh();
        setupDownloadClick();

        return view;
    }

    @Override
    public String getFragmentTitle() {
        return getString(R.string.print_at_home);
    }

    @Override
    public boolean usesBackArrow() {
        return true;
    }

    @Override
    public boolean isPortraitOnly() {
        return false;
    }

    @Override
    public void onRefresh() {
        showRefreshing();

        refreshPrinters();
    }

    @Override
    public void onPrinterSelected(Printer printer) {
        // A printer that no longer passes isValid is ignored without calling the host.
        if (!printer.isValid()) {
            return;
        }

        // A store-managed printer is passed through RealmStore.detach, so the host gets a copy and
        // not the managed instance. An unmanaged printer is passed as it is.
        callbacks.openPrinter(
                ((printer.isManaged() ? RealmStore.getInstance().detach(printer) : printer))
        );
    }

    @Override
    public void onPrinterError(String message) {
        UiHelper.showSnackbar(coordinatorLayout, message);
    }

    private void setupSwipeRefresh() {
        swipeContainer.setColorSchemeResources(R.color.yale_blue_gradient_start, R.color.login_red);
        swipeContainer.setOnRefreshListener(this);
        swipeContainer.setSoundEffectsEnabled(true);
        // Lets the layout ask this list whether it can still scroll up before it treats a pull as
        // a refresh.
        swipeContainer.setOnChildScrollUpListener(() -> canChildScrollUp());
        swipeContainer.setEnabled(true);
    }

    // The list can scroll up unless its first row is fully visible at the top.
    private boolean canChildScrollUp() {
        // A missing or empty list returns false, so the pull gesture can start a refresh at once.
        // A missing first child counts as scrollable. For example, first visible position 0 with a
        // top of -12 returns true, so a refresh waits until the first row is fully in view.
        if (printerListView == null) {
            return false;
        }

        if (printerListView.getCount() == 0) {
            return false;
        }

        return printerListView.getFirstVisiblePosition() > 0
                || printerListView.getChildAt(0) == null
                || printerListView.getChildAt(0).getTop() < 0;
    }

    private void refreshPrinters() {
        // The cache is shown first so the list fills before the network answers, except after a
        // failed load.
        if (!loadFailed) {
            loadCachedPrinters();
        }

        // With no network the spinner is still stopped after the usual delay, and the cached list,
        // if any, stays on screen.
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), R.string.no_internet_connection_message, Toast.LENGTH_SHORT).show();
            scheduleRefreshStop();
        } else {
            fetchUserPrinters();
        }
    }

    private void loadCachedPrinters() {
        // Reads the first UserPrinters whose endPointType equals the Home value. If nothing is
        // found, or it has no printers, the spinner is shown while the network load runs, and the
        // adapter is given the null or empty value.
        userPrinters = RealmStore.getInstance()
                .findFirstWhereIntEquals("endPointType", EndpointType.Home.getValue(), UserPrinters.class);
        if (userPrinters == null || userPrinters.getPrinters() == null || userPrinters.getPrinters().size() == 0) {
            showRefreshing();
        }

        printerAdapter.setPrinters(userPrinters);
    }

    private void setEmptyViewVisibility(int visibility) {
        // The no-data text and the download row are always shown or hidden together, so the
        // download prompt appears only when the list is empty.
        noDataTextView.setVisibility(visibility);
        homeConnectorLayout.setVisibility(visibility);
    }

    private void setupDownloadClick() {
        homeConnectorLayout.setOnClickListener(view -> showHomeConnectorDialog(view));
    }

    private void showHomeConnectorDialog(View v) {
        LayoutInflater factory = getActivity().getLayoutInflater();
        final View confirmLayout = factory.inflate(R.layout.confirm_send_home_connector_download_link, null, false);

        // The dialog is kept in a field so that the delayed cancel, continue and dismiss handlers
        // can reach it. Opening the dialog again replaces the field with a new one.
        confirmDialog = new CustomDialog(getActivity())
                .setTitle(getString(R.string.home_connector_confirmation_dialog_window_title))
                .setView(confirmLayout)
                .setNegativeButton(getString(R.string.cancel),  view -> onCancelClicked(view))
                .setPositiveButton(getString(R.string.continue_anyway), view -> onContinueAnywayClicked(view));
        confirmDialog.setOnCancelListener(() -> onDialogCancelled());

        // Showing waits 50 ms on the fragment's handler instead of running immediately.
        getHandler().postDelayed(() -> showHomeDialog(), 50);
    }

    private void onCancelClicked(View v) {
        // Each dialog action is also deferred: cancel and continue wait 200 ms and an outside
        // cancel waits 20 ms before the dialog is dismissed.
        getHandler().postDelayed(() -> dismissDialog(), 200);
    }

    private void dismissDialog() {
        confirmDialog.dismiss();
    }

    private void onContinueAnywayClicked(View v) {
        getHandler().postDelayed(() -> sendEmailAndDismiss(), 200);
    }

    private void sendEmailAndDismiss() {
        // The email request is started before the dismiss. Its result arrives later as a toast,
        // not inside the dialog.
        sendHomeConnectorEmail();
        confirmDialog.dismiss();
    }

    private void onDialogCancelled() {
        getHandler().postDelayed(() -> dismissHomeDialog(), 20);
    }

    private void dismissHomeDialog() {
        confirmDialog.dismiss();
    }

    private void showHomeDialog() {
        confirmDialog.show();
    }

    private void sendHomeConnectorEmail() {
        Toast.makeText(getActivity(), R.string.sending_email, Toast.LENGTH_SHORT).show();

        // The callbacks run on the main thread and build their toasts from the saved context
        // rather than from getActivity. The success text joins the two strings around the address
        // with a space before it; if userEmail is empty, only that space is left between them.
        PrintApiService.getInstance().sendHomeConnectorEmailAsync(new CallbackTask(ThreadDispatcher.ThreadMode.MAIN_THREAD) {
            @Override
            public void onSuccess() {
                String message = context.getString(R.string.email_sent_to_your_email) + " " + userEmail + context.getString(R.string.check_your_email_address_for_home_connector_link);
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(Exception e) {
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinished() {

            }
        });
    }

    private void fetchUserPrinters() {
        PrintApiService.getInstance().loadHomePrinters(new ValueTask<UserPrinters>(ThreadDispatcher.ThreadMode.MAIN_THREAD) {
            @Override
            public void onSuccess(UserPrinters userPrinters) {
                // A success clears the failure flag so later refreshes show the cache again.
                loadFailed = false;
                savePrinters(userPrinters);
                // The adapter gets the field that savePrinters re-read from the store, not the
                // parameter. When the fragment is detached the field is not re-read, so the
                // adapter receives the earlier value.
                printerAdapter.setPrinters(PrintAtHomeFragment.this.userPrinters);

                // The empty check also looks at the re-read field. When it is empty, the empty
                // views are shown and the adapter is cleared with null.
                if (PrintAtHomeFragment.this.userPrinters == null
                        || PrintAtHomeFragment.this.userPrinters.getPrinters() == null
                        || PrintAtHomeFragment.this.userPrinters.getPrinters().size() == 0) {
                    setEmptyViewVisibility(View.VISIBLE);
                    printerAdapter.setPrinters((UserPrinters)null);
                } else {
                    setEmptyViewVisibility(View.GONE);
                }

                scheduleRefreshStop();
            }

            @Override
            public void onError(Exception e) {
                // After detaching, the error is dropped without a toast and without changing the
                // flag or the views.
                if (!isAttachedToActivity()) {
                    return;
                }

                loadFailed = true;

                final String message = e.getMessage();
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

                setEmptyViewVisibility(View.VISIBLE);
                scheduleRefreshStop();

                // The list is cleared after a failure. Because loadFailed stays set, the next
                // refresh does not reload the cache over the empty list.
                printerAdapter.setPrinters((UserPrinters)null);
            }

            @Override
            public void onCancelled() {

            }
        });
    }

    private void showRefreshing() {
        swipeContainer.setRefreshing(true);
    }

    private void scheduleRefreshStop() {
        // The spinner is hidden 1000 ms after a load finishes or is skipped, not at once.
        getHandler().postDelayed(() -> hideRefreshing(), 1000L);
    }

    private void hideRefreshing() {
        swipeContainer.setRefreshing(false);
    }

    private void savePrinters(UserPrinters userPrinters) {
        // When attached, the save runs on this thread and the field is re-read from the store.
        // Otherwise the save is submitted to AsyncRunner and the field keeps its earlier value.
        if (isAttachedToActivity()) {
            // The field is replaced by what the store now holds for Home, so later reads and the
            // adapter use the stored record.
            RealmStore.getInstance().saveUserPrinters(userPrinters, EndpointType.Home);

            this.userPrinters = null;

            this.userPrinters = RealmStore.getInstance()
                    .findFirstWhereIntEquals("endPointType",
                            EndpointType.Home.getValue(),
                            UserPrinters.class);
        }  else {
            final UserPrinters printers = userPrinters;

            // The save runs as a task on AsyncRunner, and the lambda captures only the local
            // printers reference.
            AsyncRunner.submit(() -> savePrintersToStore(printers), null);
        }
    }

    /**
     * Being static, this method lets the submitted lambda call it without holding a reference to
     * the fragment.
     */
    private static void savePrintersToStore(UserPrinters userPrinters) throws Exception {
        RealmStore.getInstance().saveUserPrinters(userPrinters, EndpointType.Home);
    }

    private String getUserEmail() {
        User user = RealmStore.getInstance().findFirst(User.class);
        // A user record that is missing or not managed by the store gives an empty string, which
        // then shows up in the email success message.
        if (user == null || !user.isManaged()) {
            return "";
        }

        return user.getEmail();
    }
}
