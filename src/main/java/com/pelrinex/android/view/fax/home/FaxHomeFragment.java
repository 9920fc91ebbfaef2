/*
 * Lets the user pick a document and a fax number, shows each choice in a row, and reveals the send
 * and preview buttons only once both are chosen. Both choices are read back from the row text
 * views rather than the fields, so setDocument and setFaxNumber must run before any expand
 * decision. A one-shot layout listener records the button container's full height, and
 * animateContainer later animates between zero and that height. Selections survive a pause in a
 * Bundle that onCreateView restores before applying launch arguments. Every user action and every
 * send or preview request goes through the parent activity's Callbacks.
 */
package com.pelrinex.android.view.fax.home;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrinex.android.base.BaseFragment;
import com.pelrinex.print.gcm.GcmManager;
import com.pelrinex.print.R;
import com.pelrinex.print.gcm.NotificationAction;
import com.pelrinex.print.models.FaxPrintTarget;
import com.pelrinex.print.models.PrintDocument;
import com.pelrinex.print.util.NetworkState;

/**
 * Requires the hosting activity to implement Callbacks, because onAttach casts to it and rethrows
 * with a clearer message when it does not.
 */
public class FaxHomeFragment extends BaseFragment implements View.OnClickListener {

    private RelativeLayout selectDocumentRow;
    private RelativeLayout selectFaxNumberRow;
    private TextView documentNameText;
    private TextView faxNumberText;
    private TextView selectDocumentRowSelectText;
    private TextView selectFaxNumberRowText;

    private Button sendFaxButton;
    private Button previewButton;
    private LinearLayout faxAndPreviewButtonContainer;
    private ImageView newFaxLabel;

    private Callbacks callbacks;
    private Handler handler;
    /**
     * Held in a field so that onPause can remove the exact Runnable instance that onResume posted.
     */
    private final Runnable updateButtonStatesTask = this::updateButtonStates;
    /**
     * Written only by saveState in onPause and read by onCreateView, so selections outlive the
     * view but not the fragment instance.
     */
    private Bundle savedState;

    private PrintDocument selectedDocument = null;
    private FaxPrintTarget selectedFaxNumber = null;
    /**
     * Stays 0 until the first global layout pass measures the container, so any animation started
     * before then runs between 0 and 0.
     */
    private int containerHeight = 0;
    /**
     * Tracks the requested state, not the visible one; animateContainer flips it before its 200 ms
     * animation ends.
     */
    private boolean containerExpanded = false;

    @Override
    public String getFragmentTitle() {
        return getString(R.string.title_fragment_fax_home);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callbacks = (Callbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement Callbacks from " + getClass().getSimpleName());
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        setHasOptionsMenu(true);
    }

    /**
     * Button states update one second after resume on handler. They read the text views that
     * onCreateView has already filled from restored and passed selections.
     */
    @Override
    public void onResume() {
        super.onResume();
        handler.postDelayed(updateButtonStatesTask, 1000);
    }

    private void updateButtonStates() {
        // Expands only when both rows show a real selection; for example, a document with the
        // placeholder fax text still collapses the container.
        animateContainer(hasBothSelections());
        setNewFaxLabelVisible(!NetworkState.isInboundFaxItemsSeen());
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(updateButtonStatesTask);
        // Saving here, rather than in onSaveInstanceState, means a return from another screen
        // restores the choices through onCreateView.
        saveState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_fax_home, container, false);
        selectDocumentRow = rootView.findViewById(R.id.selectDocumentRow);
        selectFaxNumberRow = rootView.findViewById(R.id.selectFaxNumberRow);
        documentNameText = rootView.findViewById(R.id.documentNameText);
        faxNumberText = rootView.findViewById(R.id.faxNumberText);
        selectDocumentRowSelectText = rootView.findViewById(R.id.selectDocumentRowSelectText);
        selectFaxNumberRowText = rootView.findViewById(R.id.selectFaxNumberRowText);
        faxAndPreviewButtonContainer = rootView.findViewById(R.id.fax_and_preview_button_container);
        sendFaxButton = rootView.findViewById(R.id.sendFaxButton);
        previewButton = rootView.findViewById(R.id.previewButton);
        // The order matters: listeners and the height observer need the views found above, and
        // restoreState runs before handleArguments so an incoming attachment replaces a restored
        // document.
        bindClickListeners();
        observeLayoutHeight();
        restoreState(savedState);
        handleArguments();
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fax_home_fragment_menu, menu);
        MenuItem fragmentMenuItem = menu.findItem(R.id.action_inbox);
        View layout = fragmentMenuItem.getActionView();
        // The label lives inside the action view, so updateButtonStates can only show or hide it
        // after the menu has been inflated; before that setNewFaxLabelVisible does nothing.
        newFaxLabel = layout.findViewById(R.id.newFaxLabel);
        layout.setOnClickListener(this::onInboxClicked);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void onInboxClicked(View view) {
        if (callbacks != null) {
            callbacks.openFaxInbox(1);
        }
    }

    public void setOptionsMenuEnabled(boolean e) {
        setHasOptionsMenu(e);
    }

    private void setNewFaxLabelVisible(boolean visible) {
        if (newFaxLabel != null) {
            newFaxLabel.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void saveState() {
        savedState = new Bundle();
        // A fresh Bundle each pause; null selections are stored as null and come back as null.
        savedState.putSerializable("SELECTED_DOCUMENT", selectedDocument);
        savedState.putSerializable("SELECTED_FAX_NUMBER", selectedFaxNumber);
    }

    private void restoreState(final Bundle savedInstanceState) {
        if (savedInstanceState == null) return;
        selectedDocument = (PrintDocument) savedInstanceState.getSerializable("SELECTED_DOCUMENT");
        selectedFaxNumber = (FaxPrintTarget) savedInstanceState.getSerializable("SELECTED_FAX_NUMBER");
        // Routing through the setters refreshes the row texts, which the hasXSelected checks
        // depend on.
        setDocument(selectedDocument);
        setFaxNumber(selectedFaxNumber);
    }

    private void bindClickListeners() {
        selectDocumentRow.setOnClickListener(this);
        selectFaxNumberRow.setOnClickListener(this);
        sendFaxButton.setOnClickListener(this);
        previewButton.setOnClickListener(this);
    }

    @Override
    public void onClick(final View v) {
        int viewId = v.getId();
        // Matches on view ids, so each of the four views must keep a distinct id in the layout.
        if (selectDocumentRow.getId() == viewId) {
            onDocumentRowClicked();
        } else if (selectFaxNumberRow.getId() == viewId) {
            onFaxNumberRowClicked();
        } else if (sendFaxButton.getId() == viewId) {
            onSendFaxAction();
        } else if (previewButton.getId() == viewId) {
            onPreviewAction();
        }
    }

    private void handleArguments() {
        Bundle arguments = getArguments();
        if (arguments == null) return;
        handleFaxAttachment(arguments);
        handleInboundFaxNotification(arguments);

        // Clearing means a later onCreateView on the same fragment will not reapply the attachment
        // or reopen the inbound fax.
        arguments.clear();
    }

    private void handleFaxAttachment(Bundle arguments) {
        // A document handed over from printing is shown first, then the fax number chooser opens
        // on its own.
        if (!arguments.containsKey("Fax_Activity_File_Attachment_From_Print_Activity")) return;
        PrintDocument attachment = (PrintDocument) arguments.getSerializable("Fax_Activity_File_Attachment_From_Print_Activity");
        setDocument(attachment);
        // onChooseFaxNumber is called 500 ms after the attachment is shown.
        handler.postDelayed(() -> invokeChooseFaxNumberForAttachment(), 500);
    }

    private void invokeChooseFaxNumberForAttachment() {
        callbacks.onChooseFaxNumber();
    }

    private void handleInboundFaxNotification(Bundle arguments) {
        if (arguments == null) return;
        // Opens the inbound fax only for notification arguments carrying the view-inbound-fax
        // action; other arguments are ignored here.
        if (!GcmManager.isNotificationAction(arguments, NotificationAction.VIEW_INBOUND_FAX_DOCUMENT)) {
            return;
        }
        if (callbacks != null) {
            callbacks.onOpenInboundFax();
        }
    }

    private void onDocumentRowClicked() {
        int delay = 0;
        // When the buttons are showing, they are collapsed first; the 500 ms wait outlasts the 200
        // ms collapse before the chooser opens.
        if (containerExpanded) {
            animateContainer(false);
            delay = 500;
        }
        new Handler().postDelayed(() -> invokeChooseDocument(), delay);
    }

    private void invokeChooseDocument() {
        callbacks.onChooseDocument();
    }

    /**
     * Same collapse-then-wait rule as onDocumentRowClicked, posted on handler.
     */
    private void onFaxNumberRowClicked() {
        int delay = 0;
        if (containerExpanded) {
            animateContainer(false);
            delay = 500;
        }
        handler.postDelayed(() -> invokeChooseFaxNumber(), delay);
    }

    private void invokeChooseFaxNumber() {
        callbacks.onChooseFaxNumber();
    }


    private void onSendFaxAction() {
        // Either selection may be null here; the fields are passed exactly as last set.
        callbacks.onSend(selectedFaxNumber, selectedDocument);
    }

    private void onPreviewAction() {
        callbacks.onPreview(selectedDocument);
    }

    public void setFaxNumber(final FaxPrintTarget n) {
        selectedFaxNumber = n;
        // A null number shows the placeholder text, and hasFaxNumberSelected then reports false
        // because it compares the row text with that same placeholder.
        String selectedFaxNumberString = (selectedFaxNumber == null)
                ? getString(R.string.no_fax_number_selected)
                : n.getFaxNumber();
        faxNumberText.setText(selectedFaxNumberString);
        selectFaxNumberRowText.setText(hasFaxNumberSelected() ? R.string.change : R.string.select);
    }


    public void setDocument(final PrintDocument document) {
        selectedDocument = document;
        // Same pattern as setFaxNumber: the placeholder text marks no document, and the select or
        // change label follows from it.
        String selectedDocumentName = (selectedDocument == null)
                ? getString(R.string.no_document_selected)
                : document.getDocumentName();
        documentNameText.setText(selectedDocumentName);
        selectDocumentRowSelectText.setText(hasDocumentSelected() ? R.string.change : R.string.select);
    }

    public void clearSelection() {
        // Clearing both rows makes hasBothSelections false, so the next updateButtonStates
        // collapses the buttons.
        setDocument(null);
        setFaxNumber(null);
    }

    private String getFaxNumberText() {
        return faxNumberText.getText().toString();
    }

    private String getDocumentNameText() {
        return documentNameText.getText().toString();
    }

    private boolean hasBothSelections() {
        return hasFaxNumberSelected() && hasDocumentSelected();
    }


    private boolean hasDocumentSelected() {
        // The comparison ignores case and uses the displayed text, so the result depends on what
        // setDocument last wrote, not on selectedDocument.
        return !getDocumentNameText().equalsIgnoreCase(getString(R.string.no_document_selected));
    }

    private boolean hasFaxNumberSelected() {
        return !getFaxNumberText().equalsIgnoreCase(getString(R.string.no_fax_number_selected));
    }

    @Override
    public boolean usesBackArrow() {
        return false;
    }

    @Override
    public boolean isPortraitOnly() {
        return false;
    }

    private void observeLayoutHeight() {
        faxAndPreviewButtonContainer.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Taken before the height is forced to 0 below; this is the only place
                        // containerHeight is set, and the listener removes itself so later
                        // collapses cannot overwrite it with 0.
                        containerHeight = faxAndPreviewButtonContainer.getMeasuredHeight();
                        // The removal method was renamed in Jelly Bean, so older platforms need
                        // the deprecated name.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            faxAndPreviewButtonContainer.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                        } else {
                            faxAndPreviewButtonContainer.getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                        }

                        // Unless already expanded, the container starts collapsed at height 0
                        // while keeping its full height in containerHeight.
                        if (containerExpanded) {
                            faxAndPreviewButtonContainer.setVisibility(View.VISIBLE);
                        } else {
                            faxAndPreviewButtonContainer.getLayoutParams().height = 0;
                            faxAndPreviewButtonContainer.requestLayout();
                        }
                    }
                });
    }

    public void animateContainer(boolean show) {
        // Repeated calls with the same state return at once, so the one-second resume update does
        // not restart a running animation.
        if (containerExpanded == show) return;
        containerExpanded = show;
        int start;
        int end;
        boolean hideOnEnd;

        // The direction comes from the container's current visibility, not from show: INVISIBLE
        // grows from 0 to containerHeight, any other visibility shrinks from containerHeight to 0.
        // For example, with containerHeight 120 an invisible container animates 0 to 120 over 200
        // ms.
        if (faxAndPreviewButtonContainer.getVisibility() == View.INVISIBLE) {
            start = 0;
            end = containerHeight;
            hideOnEnd = false;
        } else {
            start = containerHeight;
            end = 0;
            hideOnEnd = true;
        }
        if (faxAndPreviewButtonContainer.getVisibility() == View.INVISIBLE) {
            // Made visible before the animation starts so the growing height is actually drawn.
            faxAndPreviewButtonContainer.setVisibility(View.VISIBLE);
        }
        ValueAnimator valueAnimator = ValueAnimator.ofInt(start, end);
        valueAnimator.setDuration(200);
        valueAnimator.addUpdateListener((newValue) -> onContainerAnimationUpdate(hideOnEnd, newValue));
        valueAnimator.start();
    }

    /**
     * Interface contract for parent {@link android.app.Activity}.
     */
    public interface Callbacks {
        /**
         * Receives 1 from the inbox action view in the options menu.
         */
        void openFaxInbox(int action);

        void onChooseFaxNumber();

        void onChooseDocument();

        void onOpenInboundFax();

        void onSend(FaxPrintTarget n, PrintDocument document);

        void onPreview(PrintDocument document);
    }

    private void onContainerAnimationUpdate(boolean hideOnEnd, ValueAnimator newValue) {
        Integer value = (Integer) newValue.getAnimatedValue();
        // Each frame writes the animated value straight into the layout height and asks for a new
        // layout pass.
        faxAndPreviewButtonContainer.getLayoutParams().height = value;
        faxAndPreviewButtonContainer.requestLayout();
        // Marking the container INVISIBLE at 0 is what makes the next animateContainer call grow
        // it rather than shrink it.
        if (hideOnEnd && value == 0) {
            faxAndPreviewButtonContainer.setVisibility(View.INVISIBLE);
        }
    }
}
