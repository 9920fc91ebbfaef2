/*
 * Drives a print home screen where the user picks a document and a printer, loads that printer's
 * print options, and then starts a print or a preview through a host activity that implements
 * Callbacks. The selection lives in selectedDocument and selectedPrinter, but whether something
 * counts as selected is read back from the text shown in the two name views, so setDocument and
 * setPrinter must keep both in step. On view creation the selection is restored from the last
 * onPause snapshot and launch arguments are applied once; onActivityCreated then reapplies the
 * most recently used printer stored in preferences. A second after each resume, options are
 * fetched when both are selected: from the print API for cloud and QR printers, over IPP for Wi-Fi
 * printers, or from the panel defaults otherwise.
 */
package com.pelrinex.android.view.home;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrinex.android.base.BaseActivity;
import com.pelrinex.android.base.BaseFragment;
import com.pelrinex.print.gcm.GcmManager;
import com.pelrinex.android.view.options.PrintOptionsPanel;
import com.pelrinex.android.view.printer.wifi.IppRequests;
import com.pelrinex.print.R;
import com.pelrinex.print.api.AsyncRunner;
import com.pelrinex.print.api.PrintApiService;
import com.pelrinex.print.task.ReturningTask;
import com.pelrinex.print.task.ThreadDispatcher;
import com.pelrinex.print.task.ValueTask;
import com.pelrinex.print.models.PrintOptions;
import com.pelrinex.print.models.Printer;
import com.pelrinex.print.models.PrintSource;
import com.pelrinex.print.models.ConnectionType;
import com.pelrinex.print.models.SavedPrinter;
import com.pelrinex.print.models.EndpointInfo;
import com.pelrinex.print.models.DocumentSource;
import com.pelrinex.print.models.PrintDocument;
import com.pelrinex.print.models.DocumentFile;
import com.pelrinex.print.oauth.ClientSettingsStore;
import com.pelrinex.print.util.FileUtils;
import com.pelrinex.print.util.LogUtils;
import com.pelrinex.print.util.UiHelper;
import com.pelrinex.print.util.AppUtils;
import com.pelrinex.print.util.PreferenceUtils;
import com.pelrinex.print.util.PermissionHelper;
import com.pelrinex.print.gcm.NotificationAction;
import com.pelrinex.print.view.custom.DarkBackgroundProgressBar;

import java.net.SocketTimeoutException;

/**
 * Hosts must implement Callbacks, which onAttach enforces, and every navigation or print action is
 * delegated to them.
 */
public class PrintHomeFragment extends BaseFragment
        implements View.OnClickListener, PrintOptionsPanel.PrintOptionsListener {

    private RelativeLayout documentRow;
    private RelativeLayout printerRow;

    private TextView printerNameView;
    private TextView documentNameView;
    private TextView printerSelectView;
    private TextView documentSelectView;

    private Button printButton;
    private Button previewButton;

    private DarkBackgroundProgressBar progressBar;

    /**
     * Snapshot taken in onPause and read back in onCreateView; it is held only in this fragment
     * instance, not in the framework's saved-instance bundle.
     */
    private Bundle savedState;
    private Printer selectedPrinter = null;
    /**
     * Sent as the colour flag to startPrint; it is set from the favourite flag of the printer
     * returned by a successful options fetch, and is otherwise false until a fetch succeeds.
     */
    private boolean useColor;
    private PrintDocument selectedDocument = null;
    /**
     * Filled either from a fetched printer's settings, from panel defaults, or rebuilt from the
     * panel at print time for the four network printer types.
     */
    private PrintOptions printOptions;

    private PrintOptionsPanel printerPanel;
    private Callbacks callbacks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The panel is created before any view exists; its views are attached later by bindViews
        // in onCreateView.
        printerPanel = new PrintOptionsPanel(getActivity(), this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Failing here surfaces a missing Callbacks implementation at attach time rather than
            // at the first click.
            callbacks = (Callbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement PrintHomeFragment.Callbacks");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        saveState();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onCreateView, so the stored most recent printer replaces the printer
        // restored from savedState unless a UQ document is selected.
        restoreMostRecentPrinter();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((BaseActivity) getActivity()).lockDrawers();

        // The one-second delay lets the restored selection and argument handling settle before the
        // ready check runs.
        getHandler().postDelayed(this::onResumeDelayed, 1000);
    }

    private void onResumeDelayed() {
        if (isReadyToPrint()) {
            fetchPrintOptions();
        } else if (printerPanel.isOptionsVisible()) {
            // Collapses a panel left open from an earlier selection when the printer or document
            // is no longer chosen.
            printerPanel.setOptionsExpanded(false, false);
        }
    }

    private boolean isReadyToPrint() {
        // Both checks compare on-screen text with the "none selected" strings, so this depends on
        // setPrinter and setDocument having updated the views.
        return hasPrinterSelected() && hasDocumentSelected();
    }

    private void saveState() {
        // A fresh bundle each pause, so it always reflects the latest selection, including nulls.
        savedState = new Bundle();
        savedState.putSerializable("DOCUMENT_OBJECT", selectedDocument);
        savedState.putSerializable("PRINTER_OBJECT", selectedPrinter);
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }

        selectedDocument = (PrintDocument) savedInstanceState.getSerializable("DOCUMENT_OBJECT");
        selectedPrinter = (Printer) savedInstanceState.getSerializable("PRINTER_OBJECT");

        // Going through the setters rather than only assigning fields keeps the name views, which
        // the selection checks read, consistent with the restored objects.
        setDocument(selectedDocument);
        setPrinter(selectedPrinter);
    }

    private void handleArguments() {
        Bundle arguments = getArguments();
        if (arguments == null) {
            return;
        }

        // IMPORTANT: Do not reorder
        handleOpenInAttachment(arguments);
        handleReleaseUqCommand(arguments);
        handleUqDocumentGcm(arguments);
        handleInboundFaxGcm(arguments);

        // Clear the bundle so the arguments are handled only once
        arguments.clear();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The panel is refreshed before the superclass handles the new configuration.
        printerPanel.refresh();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_print_home, container, false);

        documentRow = (RelativeLayout) view.findViewById(R.id.selectDocumentRow);
        printerRow = (RelativeLayout) view.findViewById(R.id.selectPrinterRow);
        documentSelectView = (TextView) view.findViewById(R.id.selectDocumentRowSelectText);
        printerSelectView = (TextView) view.findViewById(R.id.selectPrinterRowSelectText);
        documentNameView = (TextView) view.findViewById(R.id.documentNameText);
        printerNameView = (TextView) view.findViewById(R.id.printerNameText);
        progressBar = (DarkBackgroundProgressBar) view.findViewById(R.id.progressBar);
        printButton = (Button) view.findViewById(R.id.printButton);
        previewButton = (Button) view.findViewById(R.id.previewButton);

        printerPanel.bindViews(view);

        setClickListeners();

        // Restore the saved selection
        restoreState(savedState);

        // Process any options / arguments passed
        handleArguments();

        return view;
    }

    @Override
    public boolean usesBackArrow() {
        return false;
    }

    @Override
    public boolean isPortraitOnly() {
        return false;
    }

    private void setClickListeners() {
        documentRow.setOnClickListener(this);
        printerRow.setOnClickListener(this);
        printButton.setOnClickListener(this);
        previewButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Ids are read from the bound views instead of resource constants, so this depends on
        // onCreateView having run.
        if (id == documentRow.getId()) {
            onSelectDocumentClicked();
        } else if (id == printerRow.getId()) {
            onSelectPrinterClicked();
        } else if (id == printButton.getId()) {
            onPrintClicked();
        } else if (id == previewButton.getId()) {
            onPreviewClicked();
        }
    }

    @Override
    public void onPanelStateChanged(boolean shown) {
        // Print and preview are usable only while the options panel is shown; collapsing it
        // disables both.
        printButton.setEnabled(shown);
        previewButton.setEnabled(shown);
    }

    @Override
    public void onAdvancedRequested() {
        UiHelper.showSnackbar(getView(), getString(R.string.advanced_finishing_options_not_available));
    }

    @Override
    public String getFragmentTitle() {
        return getString(R.string.title_activity_print);
    }

    /**
     * Sets the given printer as the one that will be used when launching a print job.
     *
     * @param printer The printer used in print job.
     */
    public void setPrinter(Printer printer) {
        selectedPrinter = printer;

        // A null printer is treated as connection type NONE, and a printer whose own type is NONE
        // is displayed as unselected too.
        ConnectionType printerConnectionType = printer == null
                ? ConnectionType.NONE : printer.getPrintTargetType();
        String printerText = selectedPrinter == null || (printerConnectionType == ConnectionType.NONE)
                ? getString(R.string.no_printer_selected) : selectedPrinter.getDisplayName();

        // If the display name is blank, the views keep their previous text, so a blank-named
        // printer leaves the earlier selection state shown.
        if (!AppUtils.isBlank(printerText)) {
            printerNameView.setText(printerText);
            // hasPrinterSelected reads the text just set, so the Change or Select label follows
            // the shown name.
            if (hasPrinterSelected()) {
                printerSelectView.setText(R.string.change);
            } else {
                printerSelectView.setText(R.string.select);
            }
        }

        // Advanced finishing options are only enabled for Wi-Fi printers
        boolean isAdvancedEnabled = printerConnectionType == ConnectionType.WIFI
                || printerConnectionType == ConnectionType.WIFI_DIRECT;
        // Called for every printer, including null, so selecting a non-Wi-Fi printer switches
        // advanced finishing back off.
        printerPanel.setAdvancedFinishingEnabled(isAdvancedEnabled);
    }

    public String getPrinterName() {
        return printerNameView.getText().toString();
    }

    /**
     * Sets the given document as the one to use when launching a print job.
     *
     * @param printDocument The document used in the print job.
     */
    public void setDocument(PrintDocument printDocument) {
        selectedDocument = printDocument;
        // A null document shows the "no document selected" text, which is exactly what
        // hasDocumentSelected tests against.
        String documentText = selectedDocument == null ? getString(R.string.no_document_selected)
                : printDocument.getDocumentName();

        documentNameView.setText(documentText);
        if (hasDocumentSelected()) {
            documentSelectView.setText(R.string.change);
        } else {
            documentSelectView.setText(R.string.select);
        }
    }

    /**
     * Removes the selected {@link PrintDocument} from view and restores the most recent printer
     */
    public void resetSelection() {
        setDocument(null);
        // The printer falls back to the stored most recent one rather than being cleared; a
        // missing preference gives the unselected display.
        Printer mostRecentPrinter = loadMostRecentPrinter();
        setPrinter(mostRecentPrinter);
    }

    public String getDocumentName() {
        return documentNameView.getText().toString();
    }

    private boolean hasDocumentSelected() {
        String documentName = getDocumentName();
        String noDocumentText = getString(R.string.no_document_selected);
        // A document literally named like the "no document selected" text, in any letter case,
        // would read as unselected.
        return !documentName.equalsIgnoreCase(noDocumentText);
    }

    private boolean hasPrinterSelected() {
        String printerText = getPrinterName();
        String noPrinterText = getString(R.string.no_printer_selected);
        // While a QR lookup runs, the name view holds the retrieving-details text, so this reports
        // a printer as selected during that time.
        return !printerText.equalsIgnoreCase(noPrinterText);
    }

    public void onSelectDocumentClicked() {
        int delay = 0;
        if (printerPanel.isOptionsVisible()) {
            printerPanel.setOptionsExpanded(false, false);
            // 500 ms gives the collapse time to run before the picker opens; with the panel
            // already hidden the picker opens on the next handler turn.
            delay = 500;
        }

        getHandler().postDelayed(this::openPrinterPicker, delay);
    }

    private void openPrinterPicker() {
        ConnectionType printerConnectionType = selectedPrinter == null
                ? ConnectionType.NONE : selectedPrinter.getPrintTargetType();

        // The picker receives the current printer's connection type, or NONE when no printer is
        // chosen.
        callbacks.openPrinterPicker(printerConnectionType);
    }

    public void onSelectPrinterClicked() {
        if (printerPanel.isOptionsVisible()) {
            printerPanel.setOptionsExpanded(false, false);
            // Same 500 ms wait as the document row, used only when the panel first has to
            // collapse.
            getHandler().postDelayed(this::openPrinterListDelayed, 500);
        } else {
            callbacks.openPrinterList();
        }
    }

    private void openPrinterListDelayed() {
        callbacks.openPrinterList();
    }

    private void fetchPrintOptions() {
        final ConnectionType printerConnectionType = selectedPrinter == null
                ? ConnectionType.NONE : selectedPrinter.getPrintTargetType();
        // No null guard here; callers reach this only after isReadyToPrint, and setPrinter(null)
        // shows the unselected text, so that check fails for a null printer.
        final int endpointId = selectedPrinter.getEndPointId();
        // The task works on this captured reference and id, so a later change of selectedPrinter
        // does not redirect a fetch already in flight.
        final Printer targetPrinter = selectedPrinter;

        ReturningTask loadTask = () -> loadPrinter(targetPrinter, endpointId);
        // The callback is built for the main thread and is shared by the cloud task and the IPP
        // request below.
        ValueTask<SavedPrinter> callback = new ValueTask<SavedPrinter>(ThreadDispatcher.ThreadMode.MAIN_THREAD) {

            @Override
            public void onSuccess(SavedPrinter printer) {
                // The fetch can finish after the fragment is detached; touching views or getString
                // then would fail, so the result is dropped.
                if (!isAttachedToActivity()) {
                    return;
                }

                printOptions = printer.getSettings();
                useColor = printer.isFavorite();
                // The panel expands after 500 ms, before the fetched configuration is bound at
                // 1000 ms.
                getHandler().postDelayed(() -> bindPrinterSettings(printer), 1_000);
                getHandler().postDelayed(this::expandOptionsAndHideProgress, 500);
            }

            private void bindPrinterSettings(SavedPrinter printer) {
                printerPanel.bindPrintConfig(printer);
            }

            private void expandOptionsAndHideProgress() {
                printerPanel.setOptionsExpanded(true, false);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(Exception e) {
                // Logging happens before the attachment check, so errors are still recorded after
                // the fragment has gone.
                LogUtils.logWithException(Log.DEBUG, getClass().getSimpleName(), e == null ? "Error is Null" : e.getMessage(), e);
                LogUtils.log(Log.DEBUG, getClass().getSimpleName(),
                        e == null ? "Error is Null" : "StackTrace : " + IppRequests.stackTraceOf(e));
                if (!isAttachedToActivity()) {
                    return;
                }

                String errorMessage = getString(R.string.failed_to_get_print_options);
                // For Wi-Fi printers only a socket timeout adds detail, appended after ". "; other
                // Wi-Fi errors show just the base text. Every other type appends ". Error : " and
                // the exception message, or " is empty" when no exception was passed.
                if (printerConnectionType == ConnectionType.WIFI_DIRECT
                        || printerConnectionType == ConnectionType.WIFI) {
                    if (e instanceof SocketTimeoutException) {
                        errorMessage = errorMessage + ". " + getString(R.string.socket_timed_out_in_printer_settings);
                    }
                } else {
                    errorMessage = errorMessage + ". Error : " + (e == null ? " is empty" : e.getMessage());
                }

                UiHelper.showSnackbar(getView(), errorMessage);

                // A failed fetch clears the selection, and saving straight after records that
                // cleared state as the most recent printer.
                setPrinter(null);
                saveMostRecentPrinter();

                getHandler().postDelayed(this::collapseOptionsAndHideProgress, 500);
            }

            private void collapseOptionsAndHideProgress() {
                printerPanel.setOptionsExpanded(false, false);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onCancelled() {
                //do nothing;
            }
        };

        // Cloud and QR printers go through the print API on a submitted task, with the spinner
        // shown until the callback hides it.
        if (printerConnectionType == ConnectionType.HOME_AND_ENTERPRISE || printerConnectionType == ConnectionType.QR_CODE) {
            progressBar.setVisibility(View.VISIBLE);
            AsyncRunner.submitWithResult(loadTask, callback);
        } else if (printerConnectionType == ConnectionType.WIFI_DIRECT || printerConnectionType == ConnectionType.WIFI) {
            progressBar.setVisibility(View.VISIBLE);
            // Wi-Fi printers are queried by IP and printer URI, reusing the same callback for
            // success and failure.
            new IppRequests().getDynamicPrinter(selectedPrinter.getIpAddress(), selectedPrinter.getSupportedPrinterUri(), callback);
        } else {
            // Any other type, including UQ, skips the network and expands the panel with default
            // options at once.
            loadPrintOptions();
            printerPanel.setOptionsExpanded(true, true);
        }
    }

    private SavedPrinter loadPrinter(Printer targetPrinter, int endpointId) throws Exception {
        // QR code printers have their details fetched first
        if (targetPrinter.getPrintTargetType() == ConnectionType.QR_CODE) {
            // View changes are posted to the fragment handler instead of being made directly from
            // this task.
            getHandler().post(this::showRetrievingDetails);

            EndpointInfo endpointInfo = PrintApiService.getInstance()
                    .fetchPrinterDetails(targetPrinter.getQrCode());
            // Updates the printer being loaded itself, and the endpoint id from the lookup
            // replaces the one passed in.
            targetPrinter.setDisplayName(endpointInfo.getDisplayName());
            targetPrinter.setEndPointId(endpointInfo.getEndpointId());
            // The id from the QR lookup overrides the one captured on the main thread, so the
            // settings fetch uses the resolved endpoint.
            endpointId = endpointInfo.getEndpointId();

            // targetPrinter is the object selectedPrinter pointed to when the fetch started, so
            // re-running setPrinter on selectedPrinter shows the name just looked up.
            getHandler().post(this::refreshPrinterView);
        }

        // Any exception from either API call propagates to the callback's onError.
        return PrintApiService.getInstance().fetchSettings(endpointId);
    }

    private void showRetrievingDetails() {
        printerNameView.setText(getString(R.string.retrieving_printer_details));
    }

    private void refreshPrinterView() {
        setPrinter(selectedPrinter);
    }

    private void onPrintClicked() {
        // Nothing happens without both selections; the button is also disabled while the panel is
        // hidden.
        if (selectedDocument == null || selectedPrinter == null) {
            return;
        }

        ConnectionType printerConnectionType = selectedPrinter.getPrintTargetType();
        // For the four network types the options are rebuilt from the panel's current choices;
        // other types send whatever printOptions already holds, such as the defaults loaded in
        // fetchPrintOptions.
        if (printerConnectionType == ConnectionType.QR_CODE
                || printerConnectionType == ConnectionType.HOME_AND_ENTERPRISE
                || printerConnectionType == ConnectionType.WIFI_DIRECT
                || printerConnectionType == ConnectionType.WIFI) {
            // Prepare print options
            printOptions = printerPanel.buildPrintOptions();
        }

        callbacks.startPrint(selectedDocument, selectedPrinter,
                printOptions, printerPanel.isSaveAsDefault(),useColor);
        // The printer is remembered only after the print is handed to the host, so a later reset
        // or restart brings it back.
        saveMostRecentPrinter();
    }

    private void onPreviewClicked() {
        if (selectedDocument == null || selectedPrinter == null) {
            return;
        }

        // A client setting can turn preview off; the user then gets a snackbar instead.
        if (!ClientSettingsStore.isPrintPreviewVisible()) {
            UiHelper.showSnackbar(getView(), getString(R.string.print_preview_disabled));
            return;
        }

        callbacks.openPreview(selectedDocument);
    }

    private void loadPrintOptions() {
        // Load default print options
        printOptions = printerPanel.getDefaultOptions();
    }

    private void handleReleaseUqCommand(Bundle bundle) {
        if (bundle == null) {
            return;
        }

        // Command to release the UQ document
        if (bundle.containsKey("Release_Uq_Document_Command_Scheme")
                && bundle.getBoolean("Release_Uq_Document_Command_Scheme")) {
            callbacks.releaseUqDocument();
        }
    }

    private void handleUqDocumentGcm(Bundle bundle) {
        if (bundle == null) {
            return;
        }

        // The two actions are checked separately because the scan-and-print variant also attaches
        // the document before starting the scan flow.
        boolean isPrintUq = GcmManager.isNotificationAction(bundle, NotificationAction.PRINT_UQ_DOCUMENT);
        boolean isScanAndPrint = GcmManager.isNotificationAction(bundle, NotificationAction.SCAN_AND_PRINT_UQ_DOCUMENT);
        if (!isPrintUq && !isScanAndPrint) { // Not a UQ doc related GCM push
            return;
        }

        PrintDocument uqDocument = (PrintDocument) bundle.getSerializable("GCM_NOTIFICATION_UQ_DOCUMENT_ATTACHMENT");
        // A notification without a document payload still starts scan-and-print when that action
        // matches.
        if (uqDocument != null) {
            callbacks.onUqDocumentAttachment(uqDocument);
        }

        // Start the scan-and-print flow
        if (isScanAndPrint) {
            callbacks.startScanAndPrint();
        }
    }

    private void handleInboundFaxGcm(Bundle bundle) {
        if (bundle == null) {
            return;
        }

        // Mirrors the UQ handler, using the inbound-fax actions and payload key.
        boolean isPrintInboundFax = GcmManager.isNotificationAction(bundle, NotificationAction.PRINT_INBOUND_FAX_DOCUMENT);
        boolean isScanAndPrint = GcmManager.isNotificationAction(bundle, NotificationAction.SCAN_AND_PRINT_INBOUND_FAX_DOCUMENT);
        if (!isPrintInboundFax && !isScanAndPrint) { // Not an inbound fax related GCM push
            return;
        }

        PrintDocument inboundFax = (PrintDocument) bundle.getSerializable("GCM_NOTIFICATION_INBOUND_FAX_DOCUMENT_ATTACHMENT");
        if (inboundFax != null) {
            callbacks.onInboundFaxAttachment(inboundFax);
        }

        // Start the scan-and-print flow
        if (isScanAndPrint) {
            callbacks.startScanAndPrint();
        }
    }

    /**
     * If the app is opened via an 'open-in' intent, the attached file from the bundle
     * is selected as the document, unless opening files this way is not permitted.
     */
    private void handleOpenInAttachment(Bundle bundle) {
        // No null check on the bundle here; handleArguments returns early before calling this when
        // there are no arguments.
        DocumentFile open_in_file = (DocumentFile) bundle.getSerializable("com.pelrinex.print.FileAttachment");
        if (open_in_file == null) {
            return;
        }

        if (!PermissionHelper.getInstance().isSourceAllowed(PrintSource.OPEN_IN)) {
            // The snackbar waits 500 ms so the view can finish being set up, while the stored
            // open-in files are removed at once.
            getHandler().postDelayed(this::showOpenInNotAllowed, 500);
            // Clear out open-in files if they are not allowed.
            FileUtils.clearAllBreezyDirs();
            return;
        }

        // The file is set as the document directly, which works because DocumentFile is cast to
        // this PrintDocument setter's type.
        setDocument(open_in_file);
    }

    private void showOpenInNotAllowed() {
        UiHelper.showSnackbarDuration(getView(), getString(R.string.client_permissions_open_in_not_allowed), 5000);
    }

    private void restoreMostRecentPrinter() {
        Printer mostRecentPrinter = loadMostRecentPrinter();

        /* With a UQ document selected the most recent printer is not restored,
           and a UQ printer is cleared */
        if (selectedDocument != null && selectedDocument.getDocumentType() == DocumentSource.UQ) {
            if (mostRecentPrinter != null && mostRecentPrinter.getPrintTargetType() == ConnectionType.UQ) {
                setPrinter(null);
            }
        } else {
            setPrinter(mostRecentPrinter);
        }
    }

    private void saveMostRecentPrinter() {
        // The printer object, possibly null after a failed fetch, is written as a single object
        // preference under a fixed store and key.
        PreferenceUtils.putPreference("SharedPreferencesObjectCacheStore",
                "SharedPreferencesObjectCacheStore_MostRecentPrinter", selectedPrinter);
    }

    private Printer loadMostRecentPrinter() {
        return PreferenceUtils.getObjectPreference(
                "SharedPreferencesObjectCacheStore",
                "SharedPreferencesObjectCacheStore_MostRecentPrinter",
                Printer.class
        );
    }

    /**
     * Implemented by the host activity; the fragment never navigates or prints by itself.
     */
    public interface Callbacks {

        void openPrinterPicker(ConnectionType connectionType);

        /**
         * saveOptions carries the panel's save-as-default choice, and enableColor carries
         * useColor.
         */
        void startPrint(PrintDocument selectedDocument, Printer selectedPrinter,
                        PrintOptions printOptions, boolean saveOptions, boolean enableColor);

        void onUqDocumentAttachment(PrintDocument attachment);

        void onInboundFaxAttachment(PrintDocument attachment);

        void openPreview(PrintDocument document);

        void openPrinterList();

        void releaseUqDocument();

        void startScanAndPrint();
    }

}
