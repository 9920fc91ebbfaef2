/*
 * Shows the user's UQ documents as a checkable list and passes the checked ones to the host
 * activity. The list is loaded asynchronously through PrintApiService with callbacks on the main
 * thread; each callback does nothing once the fragment is detached. The documents list and the
 * adapter rows are filled in the same order, so a checked row position indexes straight into
 * documents. The submit button stays enabled only while at least one row is checked.
 */
package com.pelrinex.android.view.document.uqueue;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrinex.android.base.BaseFragment;
import com.pelrinex.print.R;
import com.pelrinex.print.api.PrintApiService;
import com.pelrinex.print.models.UqDocument;
import com.pelrinex.print.models.UqDocumentList;
import com.pelrinex.print.task.ThreadDispatcher;
import com.pelrinex.print.task.ValueTask;
import com.pelrinex.print.util.UiHelper;
import com.pelrinex.print.view.custom.DarkBackgroundProgressBar;

import java.util.ArrayList;

/**
 * Lists the user's UQ documents; the checked ones are handed to the host activity on submit.
 */
public class UQueueFragment extends BaseFragment {

    /**
     * Set in onAttach from the host activity; the cast fails there if the activity does not
     * implement the interface.
     */
    private OnSubmitListener listener;
    /**
     * Must stay aligned one-to-one with the adapter rows, because getCheckedDocuments maps row
     * positions to documents by index.
     */
    private final ArrayList<UqDocument> documents = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private ListView listView;
    private TextView emptyView;
    private Button submitButton;
    private DarkBackgroundProgressBar progressBar;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnSubmitListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement UQueueFragment.OnSubmitListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_uqueue, container, false);
        listView = (ListView) view.findViewById(R.id.uqueue_list);
        emptyView = (TextView) view.findViewById(R.id.uqueue_empty);
        submitButton = (Button) view.findViewById(R.id.uqueue_submit);
        progressBar = (DarkBackgroundProgressBar) view.findViewById(R.id.uqueue_progress);

        // The multiple-choice row layout draws a checkbox for each row, and CHOICE_MODE_MULTIPLE
        // makes the ListView track the checked state.
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice, new ArrayList<>());
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // By the time the click listener runs, the list has already toggled the row's check, so
        // the button reflects the new selection.
        listView.setOnItemClickListener((parent, v, position, id) -> updateSubmitButton());
        submitButton.setOnClickListener(v -> onSubmitClicked());
        // Nothing is checked yet, so the button starts disabled.
        updateSubmitButton();
        loadDocuments();
        return view;
    }

    private void loadDocuments() {
        progressBar.setVisibility(View.VISIBLE);
        PrintApiService.getInstance().loadUqDocuments(new ValueTask<UqDocumentList>(ThreadDispatcher.ThreadMode.MAIN_THREAD) {
            @Override
            public void onSuccess(UqDocumentList result) {
                // A response can arrive after the fragment has left its activity; touching views
                // or resources then is skipped.
                if (!isAttachedToActivity()) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
                showDocuments(result);
            }

            @Override
            public void onError(Exception error) {
                if (!isAttachedToActivity()) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
                // On failure the old list is cleared and the empty view is shown, together with an
                // error snackbar.
                showDocuments(null);
                UiHelper.showErrorSnackbar(getView(), getString(R.string.screens_uqueue_load_error));
            }

            @Override
            public void onCancelled() {
                // A cancelled load only hides the progress bar and leaves the current rows as they
                // are.
                if (isAttachedToActivity()) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    private void showDocuments(UqDocumentList list) {
        // Both lists are cleared together to keep their indices aligned.
        documents.clear();
        adapter.clear();
        if (list != null && list.getDocuments() != null) {
            for (UqDocument document : list.getDocuments()) {
                documents.add(document);
                adapter.add(document.getFriendlyName());
            }
        }
        // Checked positions belong to the old rows, so they are cleared before the new rows can be
        // taken as checked.
        listView.clearChoices();
        emptyView.setVisibility(documents.isEmpty() ? View.VISIBLE : View.GONE);
        updateSubmitButton();
    }

    private ArrayList<UqDocument> getCheckedDocuments() {
        ArrayList<UqDocument> checked = new ArrayList<>();
        SparseBooleanArray positions = listView.getCheckedItemPositions();
        for (int i = 0; i < documents.size(); i++) {
            // getCheckedItemPositions can also hold rows that were unchecked (stored as false), so
            // each position is tested. Walking in index order returns the documents in list order.
            if (positions != null && positions.get(i)) {
                checked.add(documents.get(i));
            }
        }
        return checked;
    }

    private void updateSubmitButton() {
        submitButton.setEnabled(!getCheckedDocuments().isEmpty());
    }

    private void onSubmitClicked() {
        ArrayList<UqDocument> checked = getCheckedDocuments();
        // Guards against a click that arrives while nothing is checked, even though the button is
        // normally disabled then.
        if (!checked.isEmpty()) {
            listener.onSubmit(checked);
        }
    }

    @Override
    public String getFragmentTitle() {
        return getString(R.string.screens_uqueue_title);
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
     * The host activity receives the checked documents, in list order.
     */
    public interface OnSubmitListener {
        void onSubmit(ArrayList<UqDocument> documents);
    }
}
