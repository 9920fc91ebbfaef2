package com.pelrinex.android.view.fax.inbox;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrinex.android.base.BaseFragment;
import com.pelrinex.print.R;
import com.pelrinex.print.api.AsyncRunner;
import com.pelrinex.print.api.PrintApiService;
import com.pelrinex.print.models.FaxInboxDocument;
import com.pelrinex.print.models.FaxInboxResponse;
import com.pelrinex.print.store.RealmStore;
import com.pelrinex.print.task.CallbackTask;
import com.pelrinex.print.task.ThreadDispatcher;
import com.pelrinex.print.task.ValueTask;
import com.pelrinex.print.util.LogUtils;
import com.pelrinex.print.util.NetworkState;
import com.pelrinex.print.util.NetworkUtils;
import com.pelrinex.print.util.UiHelper;
import com.pelrinex.print.view.recycler.CustomItemAnimator;
import com.pelrinex.print.view.recycler.DragSwipeCallback;
import com.pelrinex.print.view.custom.BreezySwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Shows the fax inbox in a {@linkplain RecyclerView}.
 * Supports pull to refresh, multi-selection through an action mode
 * and swipe to delete with an undo option.
 *
 * @see RecyclerView
 * @see SwipeRefreshLayout
 * @see FaxInboxAdapter
 * @see ItemTouchHelper
 */
public class FaxInboxFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        FaxInboxAdapter.FaxInboxListener {
    private ArrayList<FaxInboxDocument> documents;
    private RecyclerView recyclerView;
    private TextView noDataTextView;
    private BreezySwipeRefreshLayout swipeRefreshLayout;
    private FaxInboxAdapter faxInboxAdapter;
    private ActionMode actionMode;
    private ItemTouchHelper itemTouchHelper;
    /**
     * Shared by the commit timer and the snackbar duration, so the undo action lasts as long as
     * deletions stay pending.
     */
    private final long undoTimeoutMillis = 6000L;
    private DragSwipeCallback swipeHelperAdapter;
    /**
     * Maps list position to document for the batch waiting out the undo period; null when nothing
     * is pending. TreeMap keeps the positions in ascending order.
     */
    private Map<Integer, FaxInboxDocument> pendingDeletions;
    private CommitDeletionRunnable commitRunnable;
    private Snackbar snackbar;
    private Callbacks callbacks;
    private boolean loadFailed = false;
    /**
     * Stays -1 only when there are no arguments. With arguments but no such key, getInt yields 0.
     */
    private int startAction = -1;
    /**
     * Documents filtered out of every reload by documentId. Entries leave only through undo, so
     * committed deletions stay filtered for this instance.
     */
    private List<FaxInboxDocument> hiddenDocuments;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            startAction = arguments.getInt("Fax_Inbox_Fragment_Extras_Action");
        }
    }

    /**
     * {@inheritDoc}
     * Throws {@code ClassCastException} if the parent Activity does not implement
     * {@link Callbacks}.
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            callbacks = (Callbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FaxInboxFragment.Callbacks");
        }
    }

    /**
     * @return title text for fragment
     */
    @Override
    public String getFragmentTitle() {
        return getString(R.string.fax_inbox);
    }

    /**
     * Runs on every start. A new layout manager and a new ItemTouchHelper are attached each time,
     * then a load begins.
     */
    @Override
    public void onStart() {
        super.onStart();
        setupRecyclerView(documents);
        loadDocuments();
        NetworkState.setInboundFaxItemsSeen(true);
    }

    /**
     * Leaving the screen ends the undo period, and pending deletions go to the API at once.
     */
    @Override
    public void onPause() {
        super.onPause();
        cancelPendingCommit();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_fax_inbox,
                container, false);
        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        recyclerView = rootView.findViewById(R.id.faxInboxRecyclerView);
        noDataTextView = rootView.findViewById(R.id.noDataTextView);
        createSnackbar(rootView);
        setupSwipeRefresh();
        return rootView;
    }

    /**
     * Sets up the {@link RecyclerView#setAdapter(RecyclerView.Adapter)}
     * and the {@link RecyclerView#setLayoutManager(RecyclerView.LayoutManager)} of the
     * {@code RecyclerView}, initialized with the given list of {@link FaxInboxDocument}.
     *
     * @see #refreshSelection()
     */
    private void setupRecyclerView(ArrayList<FaxInboxDocument> documents) {
        // Only the first call builds the adapter, from documents as they stand then (null before
        // any load). Later calls keep that adapter.
        if (faxInboxAdapter == null) {
            faxInboxAdapter = new FaxInboxAdapter(documents);
        }
        faxInboxAdapter.setListener(this);

        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        recyclerView.setAdapter(faxInboxAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new CustomItemAnimator());

        //enable swipe and move functionality on recyclerview item
        if (itemTouchHelper != null) {
            itemTouchHelper.attachToRecyclerView(null);
        }
        swipeHelperAdapter = new DragSwipeCallback(faxInboxAdapter);
        itemTouchHelper = new ItemTouchHelper(swipeHelperAdapter);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Removes the hidden documents and hands the current documents to the adapter.
     */
    private void refreshSelection() {
        removeHiddenDocuments();
        faxInboxAdapter.refreshList(documents);
    }

    /**
     * removed Hidden documents from documents
     */
    private void removeHiddenDocuments() {
        // Matches by documentId, not by object, so copies read from the store after a refresh are
        // still filtered.
        if (documents == null || hiddenDocuments == null || hiddenDocuments.size() == 0) return;
        Iterator<FaxInboxDocument> docIterator = documents.iterator();
        while (docIterator.hasNext()) {
            FaxInboxDocument doc1 = docIterator.next();
            for (FaxInboxDocument doc2 : hiddenDocuments) {
                if (doc1.getDocumentId() == doc2.getDocumentId()) {
                    docIterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * call back method triggered when item view is clicked
     *
     * @param document clicked on recyclerView element.
     */
    @Override
    public void onItemClick(final FaxInboxDocument document) {

        // In selection mode a tap only refreshes the action mode title.
        if (faxInboxAdapter.getSelectionMode()) {
            updateSelectionTitle();
        } else {
            // Documents no longer valid in Realm are ignored. Managed ones pass through
            // RealmStore.detach before reaching the host.
            if (!document.isValid()) return;
            callbacks.openDocument(document.isManaged() ?
                    RealmStore.getInstance().detach(document) : document, startAction);
        }
    }

    @Override
    public void onItemDelete(int position) {
        UiHelper.showSnackbar(getView(), "onClickSaveToOneDrive : " + position);
    }

    @Override
    public void onSelectionStarted() {
        Activity activity = getActivity();
        activity.startActionMode(new ActionModeCallback());
        updateSelectionTitle();
        // Passes false to the swipe callback while the action mode is open. onDestroyActionMode
        // passes true again.
        setSwipeEnabled(false);
    }

    @Override
    public void onItemMoved(FaxInboxDocument document, int position) {
        if (faxInboxAdapter == null) return;
        // Any earlier batch is committed first, so only the latest swipe can be undone.
        cancelPendingCommit();
        // The swiped document is keyed by its former position so undo can put it back there.
        pendingDeletions = new TreeMap<>();
        pendingDeletions.put(position, document);
        addHidden(document);
        commitRunnable = new CommitDeletionRunnable();
        getHandler().postDelayed(commitRunnable, undoTimeoutMillis);
        showUndoSnackbar(true);
    }

    /**
     * removes documents from currently hidden documents
     *
     * @param docs collection of document to be removed
     */
    private void removeDocuments(Collection<FaxInboxDocument> docs) {
        // Lets these documents show again on the next refresh. Documents not in the hidden list
        // are skipped.
        if (docs == null || docs.size() == 0 || hiddenDocuments == null || hiddenDocuments.size() == 0)
            return;
        for (FaxInboxDocument doc : docs) {
            if (hiddenDocuments.contains(doc)) {
                hiddenDocuments.remove(doc);
            }
        }
    }

    private void addHidden(FaxInboxDocument doc) {
        if (doc == null) return;
        if (hiddenDocuments == null) {
            hiddenDocuments = new ArrayList<>();
        }
        if (!hiddenDocuments.contains(doc)) {
            hiddenDocuments.add(doc);
        }
    }

    /**
     * Hides the documents temporarily by adding them to a blacklist,
     * which is filtered from the {@code ArrayList} source whenever
     * the documents are reloaded.
     * <p>
     * If UNDO is tapped the documents are removed from the blacklist again,
     * otherwise they are deleted through the API once the undo period is over.
     *
     * @param docs collection of {@code FaxInboxDocument} to hide
     */
    private void hideDocuments(final Collection<FaxInboxDocument> docs) {
        if (docs == null || docs.size() == 0) return;
        // Documents already hidden are skipped, so the list holds no duplicates.
        if (hiddenDocuments == null) {
            hiddenDocuments = new ArrayList<>();
        }
        // Add all of the documents to the blacklist
        docs.stream()
                .filter(this::isNotHidden)
                .forEach(this::hideDocumentHelper);
    }

    private void hideDocumentHelper(FaxInboxDocument document) {
        hiddenDocuments.add(document);
    }

    private boolean isNotHidden(FaxInboxDocument document) {
        return !hiddenDocuments.contains(document);
    }

    /**
     * Callback triggered on swipe refresh operation.
     * This method taking care of pull to refresh feature
     */
    @Override
    public void onRefresh() {
        // Pending deletions are committed before reloading. The hidden list keeps them out of the
        // new results.
        cancelPendingCommit();
        showRefreshing();
        loadDocuments();
    }

    /**
     * setup {@code SwipeRefreshLayout} with its color scheme and listeners
     */
    private void setupSwipeRefresh() {
        swipeRefreshLayout.setColorSchemeResources(R.color.yale_blue_gradient_start,
                R.color.login_red, R.color.dark_teal);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setSoundEffectsEnabled(true);
        swipeRefreshLayout.setOnChildScrollUpListener(this::canScrollUp);
    }

    /**
     * Tells whether the list can still scroll up.
     *
     * @return true if in selection mode or the list is not scrolled to the top
     */
    private boolean canScrollUp() {
        // During selection the list always reports that it can scroll up.
        if (faxInboxAdapter != null && faxInboxAdapter.getSelectionMode())
            return true;
        // Otherwise true only when the first attached child's top is above the list's top, e.g.
        // getTop() of -40 after scrolling. An empty list reports false.
        return recyclerView != null && recyclerView.getChildCount() != 0
                && (recyclerView.getChildAt(0) == null || recyclerView.getChildAt(0).getTop() < 0);

    }

    /**
     * Creates and stored instance of undo confirmation snackBar popup
     *
     * @param rootView the view that presents snackbar
     */
    private void createSnackbar(View rootView) {
        snackbar = Snackbar.make(rootView, "", Snackbar.LENGTH_LONG);
        snackbar.setDuration(((int) undoTimeoutMillis));
    }

    /**
     * Cancel pending commit operation
     */
    private void cancelPendingCommit() {
        // Stops the timer and commits the pending batch right away. Does nothing when nothing is
        // pending.
        if (commitRunnable != null) {
            getHandler().removeCallbacks(commitRunnable);
            commitPendingDeletions();
        }
    }

    /**
     * Restores the documents pending deletion to the list
     */
    private void undoDeletion() {
        if (commitRunnable != null) {
            getHandler().removeCallbacks(commitRunnable);
            commitRunnable = null;
        }
        if (pendingDeletions == null) return;
        // Documents are re-read from the store first, since the held ones may have been removed
        // meanwhile. Those no longer stored are not reinserted.
        refreshPendingDocuments();
        faxInboxAdapter.insertItems(pendingDeletions);
        // Make the documents viewable again in the ArrayList
        removeDocuments(pendingDeletions.values());

        pendingDeletions = null;
        showUndoSnackbar(false);
    }

    private void refreshPendingDocuments() {
        //pendingDocuments may have expired externally.
        //refresh them to ensure validity.
        Iterator<Map.Entry<Integer, FaxInboxDocument>> iterator = pendingDeletions.entrySet().iterator();
        Map.Entry<Integer, FaxInboxDocument> entry;
        int currentId;
        FaxInboxDocument currentDocument;

        while (iterator.hasNext()) {
            entry = iterator.next();
            currentId = entry.getValue().getDocumentId();
            currentDocument = RealmStore.getInstance().findFirstWhereIntEquals("documentId",
                    currentId,
                    FaxInboxDocument.class);
            if (currentDocument != null) {
                // Replacing the value of an existing key is not a structural change, so the
                // iteration stays valid. Only iterator.remove drops entries.
                pendingDeletions.put(entry.getKey(), currentDocument);
            } else {
                iterator.remove();
            }
        }
    }

    /**
     * Show undo confirmation snackBar popup, on item deletion
     *
     * @param visibility status of popup
     */
    private void showUndoSnackbar(boolean visibility) {
        if (visibility) {
            if (snackbar != null && snackbar.isShown()) {
                snackbar.setDuration(100);
            }
            // A fresh snackbar is built for every batch, with the undo timeout as its duration.
            snackbar = Snackbar.make(getView(), "", Snackbar.LENGTH_LONG);
            snackbar.setDuration(((int) undoTimeoutMillis));
            showDeletedCount();
            snackbar.setAction(R.string.undo, this::onUndoClicked);
            getHandler().postDelayed(this::showSnackbar, 500);
        } else {
            if (snackbar != null && snackbar.isShown()) {
                snackbar.dismiss();
            }
        }
    }

    /**
     * On click on undo button item deleted on swip out is again inserted to its
     * original position
     *
     * @param v view
     */
    private void onUndoClicked(View v) {
        undoDeletion();
    }

    private void showSnackbar() {
        snackbar.show();
    }

    /**
     * shows how many number of items are deleted
     */
    private void showDeletedCount() {
        // With two pending items the text reads "2 " followed by the deleted_items string, all in
        // yellow.
        if (pendingDeletions == null || pendingDeletions.size() < 1) return;
        String snackbarDataSize = pendingDeletions.size() + " " + getString(R.string.deleted_items);
        SpannableString string = new SpannableString(snackbarDataSize);
        string.setSpan(new ForegroundColorSpan(Color.YELLOW), 0,
                string.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        snackbar.setText(string);
    }

    /**
     * change title of action mode on change of selection items from current number of selection
     */
    private void updateSelectionTitle() {
        if (faxInboxAdapter == null) return;
        int count = faxInboxAdapter.getSelectedCount();
        // A count of 1 gives "1 Item Selected", 3 gives "3 Items Selected" and 0 gives "0 Item
        // Selected". Needs actionMode set by ActionModeCallback.onCreateActionMode.
        String postfix = (count > 1) ? " Items Selected" : " Item Selected";
        actionMode.setTitle(count + postfix);
    }

    /**
     * permanently delete items from list on dismiss of snackbar
     */
    private void commitPendingDeletions() {
        // Runs only while commitRunnable is set, and pendingDeletions is always set together with
        // it.
        Set<Integer> keys = pendingDeletions.keySet();
        for (Integer key : keys) {
            deleteDocument(pendingDeletions.get(key));
        }
        showUndoSnackbar(false);
        pendingDeletions = null;
        commitRunnable = null;
    }

    private void showRefreshing() {
        swipeRefreshLayout.setRefreshing(true);

    }

    private void hideRefreshing() {
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Selects all the documents in the {@code recyclerView}
     */
    private void selectAll() {
        if (faxInboxAdapter != null) {
            faxInboxAdapter.toggleSelectAll();
        }
        updateSelectionTitle();
    }

    /**
     * Deletes selected items if not empty and clear selection
     */
    private void deleteSelected() {
        if (faxInboxAdapter == null || faxInboxAdapter.getSelectedItems() == null
                || faxInboxAdapter.getSelectedItems().size() < 1) return;

        cancelPendingCommit();

        // takeSelectedItems supplies positions and documents. The batch is hidden, timed and
        // offered for undo the same way as a single swipe.
        pendingDeletions = new TreeMap<>(faxInboxAdapter.takeSelectedItems());
        hideDocuments(pendingDeletions.values());
        commitRunnable = new CommitDeletionRunnable();
        getHandler().postDelayed(commitRunnable, undoTimeoutMillis);
        showUndoSnackbar(true);
        if (actionMode != null) actionMode.finish();

    }

    private void setSwipeEnabled(boolean isSwipeable) {
        if (swipeHelperAdapter == null) return;
        swipeHelperAdapter.setSwipeEnabled(isSwipeable);
    }

    /**
     * Starts loading documents from remote server
     * Attempts to load documents from the local data store while the network request is performed
     * Shows {@code SnackBar} Popup if no network is available.
     *
     * @see #fetchRemoteDocuments()
     */
    private void loadDocuments() {
        // After a failed fetch the store is not read again, so the list stays as the error left it
        // until a fetch succeeds.
        if (!loadFailed) {
            loadLocalDocuments();
        }
        boolean isValidNetworkState = NetworkUtils.isNetworkAvailable(getActivity());
        // If there's no network available, clear loading state and show error
        if (!isValidNetworkState) {
            UiHelper.showSnackbar(getView(), getString(R.string.no_internet_connection_message));
            hideRefreshing();
            return;
        }
        // Otherwise:
        fetchRemoteDocuments();
    }

    /**
     * loads local Documents in {@code recyclerView}
     *
     * @see #fetchRemoteDocuments()
     */
    private void loadLocalDocuments() {
        documents = new ArrayList<>(RealmStore.getInstance().findAll(FaxInboxDocument.class));
        // An empty store shows the spinner until the remote fetch finishes.
        if (documents.size() == 0) {
            showRefreshing();
        }
        refreshSelection();
    }

    /**
     * Replaces the list of items stored in the local data store with the new
     * list of documents
     *
     * @param response containing list of Documents
     */
    private void reloadDocuments(final FaxInboxResponse response) {
        // While visible, the store is replaced on the calling thread and its result becomes the
        // list. Otherwise the store is replaced through AsyncRunner and documents is left
        // unchanged.
        if (isVisible()) {
            documents = null;
            documents = new ArrayList<>(RealmStore
                    .getInstance().replaceAll(FaxInboxDocument.class,
                            response.getFaxes()));
            return;
        }
        AsyncRunner.submit(() -> replaceLocalDocuments(response), null);
    }

    private static void replaceLocalDocuments(FaxInboxResponse response) throws Exception {
        RealmStore.getInstance()
                .replaceAll(FaxInboxDocument.class, response.getFaxes());
    }

    /**
     * Requests the list of documents via {@linkplain PrintApiService},
     * replaces the local model with the response
     * and updates the {@code recyclerView} items.
     * <p>
     * Implemented via {@link ValueTask}.
     *
     * @see ValueTask
     * @see RecyclerView
     */
    private void fetchRemoteDocuments() {

        PrintApiService.getInstance()
                .loadFaxInbox(new ValueTask<FaxInboxResponse>(ThreadDispatcher.ThreadMode.MAIN_THREAD) {
                    @Override
                    public void onSuccess(final FaxInboxResponse response) {
                        loadFailed = false;
                        reloadDocuments(response);
                        // refreshSelection filters hidden documents out before the empty check
                        // below.
                        refreshSelection();
                        if (documents == null || documents.size() == 0) {
                            noDataTextView.setVisibility(View.VISIBLE);
                        } else {
                            noDataTextView.setVisibility(View.GONE);
                        }
                        hideRefreshing();
                    }

                    @Override
                    public void onError(final Exception e) {
                        // Ignored once the fragment is no longer attached.
                        if (!isAttachedToActivity()) return;
                        loadFailed = true;
                        String message = e.getMessage();
                        UiHelper.showSnackbar(getView(), message);
                        noDataTextView.setVisibility(View.VISIBLE);
                        hideRefreshing();
                        // The list is cleared and loadFailed is set, so the next load skips the
                        // local store.
                        documents = null;
                        refreshSelection();
                    }

                    @Override
                    public void onCancelled() {
                    }
                });
    }

    private void deleteDocument(FaxInboxDocument document) {
        final int documentId = document.getDocumentId();

        PrintApiService.getInstance()
                .deleteInboundFaxAsync(documentId, new CallbackTask(ThreadDispatcher.ThreadMode.MAIN_THREAD) {
                    @Override
                    public void onSuccess() {
                        LogUtils.log(Log.DEBUG, getClass().getSimpleName(), "FaxInboxDocument Item is deleted : " + documentId);
                        // The local row is deleted only after the API confirms: synchronously
                        // while visible, otherwise through AsyncRunner. On error this is only
                        // logged, and the document stays in hiddenDocuments.
                        if (isVisible()) {
                            RealmStore.getInstance().deleteWhereIntEquals(FaxInboxDocument.class, "documentId", documentId);
                        } else {

                            AsyncRunner.submit(() -> deleteDocumentById(documentId), null);
                        }
                    }

                    private void deleteDocumentById(int documentId) throws Exception {
                        RealmStore.getInstance().deleteWhereIntEquals(FaxInboxDocument.class, "documentId", documentId);
                    }

                    @Override
                    public void onError(final Exception e) {
                        LogUtils.log(Log.DEBUG, getClass().getSimpleName(), "Error Deleting Fax Inbox : Document ID : " + documentId + e.getMessage());
                    }

                    @Override
                    public void onFinished() {
                    }
                });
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
     * Interface contract for parent {@link android.app.Activity}.
     */
    public interface Callbacks {
        void openDocument(FaxInboxDocument doc, int action);
    }

    /**
     * Handles the contextual action mode used while documents are selected.
     */
    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
            actionMode = mode;
            Activity activity = getActivity();
            activity.getMenuInflater().inflate(R.menu.fax_inbox_action_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
            // Returning false means the menu needs no update after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {

            switch (item.getItemId()) {
                case R.id.action_select_all:
                    selectAll();
                    break;

                case R.id.action_delete:
                    deleteSelected();
                    break;

            }

            return false;
        }

        @Override
        public void onDestroyActionMode(final ActionMode mode) {
            // Ending the action mode clears the selection and gives swiping back.
            if (faxInboxAdapter == null) return;
            faxInboxAdapter.resetSelection();
            faxInboxAdapter.setSelectionMode(false);
            setSwipeEnabled(true);
        }
    }

    /**
     * Posted with the undoTimeoutMillis delay. Running it commits the pending batch.
     */
    private class CommitDeletionRunnable implements Runnable {
        @Override
        public void run() {
            commitPendingDeletions();
        }
    }


}
