/*
 * Hosts the print flow as a stack of fragments above one home fragment. On creation handleIntent
 * picks what to show: the progress of a running print job, a result handed over by an
 * upload-service launch, or home with the launch extras as its arguments. Home and the picker
 * fragments report back through the callback methods here. Most screens are pushed after a short
 * delay through show, and choices are applied to home through onHome once home is on top again.
 * The chosen document is kept in a field for openPrinterList and openFax. Each result callback
 * pops to root, pushes a success or error screen and stops PrintService.
 */
package com.pelrinex.android.view.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.FrameLayout;

import com.pelrinex.android.base.BaseActivity;
import com.pelrinex.android.base.DebouncedHandler;
import com.pelrinex.android.service.PrintJobState;
import com.pelrinex.android.service.PrintService;
import com.pelrinex.android.view.document.SelectDocumentFragment;
import com.pelrinex.android.view.document.clipboard.ClipBoardFragment;
import com.pelrinex.android.view.document.uqueue.UQueueFragment;
import com.pelrinex.android.view.document.website.PrintWebsiteFragment;
import com.pelrinex.android.view.fax.FaxActivity;
import com.pelrinex.android.view.fax.inbox.FaxInboxFragment;
import com.pelrinex.android.view.jobResult.JobErrorFragment;
import com.pelrinex.android.view.jobResult.PrintJobSuccessFragment;
import com.pelrinex.android.view.navigation.NavigationItemType;
import com.pelrinex.android.view.preview.PreviewFragment;
import com.pelrinex.android.view.printer.SelectPrinterFragment;
import com.pelrinex.android.view.printer.home.PrintAtHomeFragment;
import com.pelrinex.android.view.printer.network.PrinterNetworkFragment;
import com.pelrinex.android.view.printer.recent.RecentPrintersFragment;
import com.pelrinex.android.view.printer.wifi.WifiPrintersFragment;
import com.pelrinex.android.view.printer.work.PrinterAtWorkFragment;
import com.pelrinex.android.view.printer.work.PrinterGroupsFragment;
import com.pelrinex.android.view.progress.PrintFaxProgressFragment;
import com.pelrinex.android.view.scanner.QrScannerFragment;
import com.pelrinex.print.R;
import com.pelrinex.print.error.GenericException;
import com.pelrinex.print.models.ConnectionType;
import com.pelrinex.print.models.DocumentFile;
import com.pelrinex.print.models.FaxInboxDocument;
import com.pelrinex.print.models.PrintDocument;
import com.pelrinex.print.models.PrintOptions;
import com.pelrinex.print.models.PrintTarget;
import com.pelrinex.print.models.Printer;
import com.pelrinex.print.models.UqDocument;
import com.pelrinex.print.util.DeviceInfo;
import com.pelrinex.print.util.FileUtils;
import com.pelrinex.print.util.UiHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Main screen of the print flow. Home, document and printer pickers, preview, progress and result
 * screens are pushed as fragments in response to the callbacks implemented here.
 */
public class PrintActivity extends BaseActivity implements PrintHomeFragment.Callbacks, SelectDocumentFragment.Callbacks,
    ClipBoardFragment.PrintListener, UQueueFragment.OnSubmitListener, PrintWebsiteFragment.PrintWebsiteCallbacks,
    FaxInboxFragment.Callbacks, SelectPrinterFragment.SelectPrinterCallbacks, RecentPrintersFragment.OnPrinterSelectedListener,
    PrintAtHomeFragment.PrintAtHomeCallbacks, PrinterNetworkFragment.PrinterSelectionListener, WifiPrintersFragment.Callbacks,
    PrinterAtWorkFragment.Callbacks, PrinterGroupsFragment.Callbacks, QrScannerFragment.Callbacks,
    PrintJobSuccessFragment.PrintJobSuccessCallbacks, JobErrorFragment.JobErrorCallbacks,
    PrintFaxProgressFragment.PrintFaxProgressListener {

  /** Action passed to QrScannerFragment when a printer's QR code is scanned. */
  private static final int QR_PRINTER_SCAN = 1;

  /** Like FaxActivity's: a notification's result is shown once per id within the process. */
  private static int lastNotificationId = -1;

  /**
   * Id of the main container that all flow screens go into; previews use a separate container.
   */
  private int fragmentContainerId;
  /**
   * Delays fragment pushes, previews and back presses; it must exist before handleIntent runs.
   */
  private DebouncedHandler handler;
  /**
   * One home instance for the activity's lifetime. Its arguments are set in handleIntent before it
   * is first added.
   */
  private PrintHomeFragment homeFragment;
  /**
   * Last chosen document; null until a picker reports one and again after onStartNewFaxJob.
   * openPrinterList and openFax read it.
   */
  private PrintDocument document;

  public static void start(Context context) {
    startWithExtras(context, null);
  }

  public static void startWithExtras(Context context, Bundle extras) {
    Intent intent = new Intent(context, PrintActivity.class);
    // The activity starts in a new task with any previous activities of that task cleared.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    // With null extras, handleIntent shows plain home without arguments.
    if (extras != null) intent.putExtras(extras);
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_fax_home);
    fragmentContainerId = R.id.fragmentContainer;
    handler = new DebouncedHandler();
    homeFragment = new PrintHomeFragment();
    // Runs after homeFragment and handler are created, because handleIntent pushes homeFragment.
    handleIntent(getIntent().getExtras());
  }

  @Override
  public NavigationItemType getNavigationItem() {
    return NavigationItemType.PRINT;
  }

  @Override
  public String getScreenTitle() {
    // Uses the current fragment's title when it has one, else the activity title.
    return getCurrentFragmentTitle() != null ? getCurrentFragmentTitle() : getString(R.string.title_activity_print);
  }

  @Override
  public void onBackPressed() {
    // A job result cannot be backed out of.
    if (isJobResultShown()) return;
    // The search bar and the printer group list take the back press first, as in AdminActivity.
    if (getToolbar() != null && (getToolbar().canSearchViewToolbarConsumeBackPress()
        || getToolbar().onBackPressedPrinterGroupFragment())) return;
    // The preview fades out at once while the actual pop waits for the delayed call below.
    if (hasFragment(PreviewFragment.class)) {
      setPreviewVisible(false);
    }
    // The pop happens 200 ms later through the handler, the same delay that show uses for pushes.
    handler.postDelayed(() -> callSuperOnBackPressed(), 200);
  }

  private void callSuperOnBackPressed() {
    // Wrapper so the delayed lambda can reach the superclass back handling.
    super.onBackPressed();
  }

  @Override
  public void handleBackNavigation() {
    // The superclass runs first in every case; the checks below only decide whether a back press
    // follows.
    super.handleBackNavigation();
    // Web history and the partner map's own panels are walked back first.
    if (hasFragment(PrintWebsiteFragment.class) && !getToolbar().isWebHistoryEmpty())
      return;
    if (hasFragment(PrinterNetworkFragment.class) && getToolbar().canPrinterNetworkFragmentHandleBackPress())
      return;
    // Skips this class's onBackPressed, so the result-screen check and the 200 ms delay do not
    // apply here.
    super.onBackPressed();
  }

  /**
   * True while progress, success or error is anywhere in the stack, so onBackPressed ignores back
   * until a new job or a pop to root.
   */
  private boolean isJobResultShown() {
    return hasFragment(PrintFaxProgressFragment.class)
        || hasFragment(PrintJobSuccessFragment.class)
        || hasFragment(JobErrorFragment.class);
  }

  /**
   * As in FaxActivity: an active job shows its progress; an upload-service launch shows its result
   * once; otherwise the extras are handed to home.
   */
  private void handleIntent(Bundle extras) {
    // A launch from recents carries stale extras, so it neither shows a result nor passes the
    // extras to home.
    boolean fromHistory = (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
    // A running job wins over any extras: home goes underneath and progress is pushed on top at
    // once.
    if (PrintService.isPrintActive()) {
      replaceFragmentIfPresent(homeFragment, fragmentContainerId, true);
      pushFragment(new PrintFaxProgressFragment(), fragmentContainerId, true, true);
      return;
    }
    // With no active job, the service is stopped before any result or home is shown.
    PrintService.stopPrintService(this);
    // An upload-service launch is recognized only by this exact action string under the navigation
    // key.
    boolean fromUploadService = extras != null
        && "extra_action_navigated_from_Upload_Service".equals(extras.getString("Activity_Navigation_Actions"));
    // A missing key gives 0, and the start value of lastNotificationId is -1, so the first launch
    // with id 0 still counts as new.
    int notificationId = extras != null ? extras.getInt("notification_Id_InTenT") : 0;
    // lastNotificationId is static and so outlives activity recreation. For example, a second
    // launch for notification 7 after 7 was shown falls to the else branch, and home just gets
    // those extras as arguments.
    if (!fromHistory && fromUploadService && notificationId != lastNotificationId) {
      lastNotificationId = notificationId;
      replaceFragmentIfPresent(homeFragment, fragmentContainerId, true);
      // Statuses other than SUCCESS and FAILURE leave only home on screen.
      PrintJobState status = (PrintJobState) extras.getSerializable("navigation_extras_upload_status");
      if (status == PrintJobState.SUCCESS) {
        onPrintFinished((PrintTarget) extras.getSerializable("navigation_extras_selected_print_target"));
      } else if (status == PrintJobState.FAILURE) {
        onPrintFailed(extras.getString("navigation_extras_error_message"));
      }
    } else {
      if (extras != null && !fromHistory) {
        // Arguments must be set before home is added by the next line.
        homeFragment.setArguments(extras);
      }
      replaceFragmentIfPresent(homeFragment, fragmentContainerId, true);
    }
  }

  /**
   * Runs the action on home: at once when home is on top (say, while it handles its own
   * arguments), else once the fragment stack has been popped back to it.
   */
  private void onHome(Runnable action) {
    // An empty stack means home is on top, so the action can touch home's views at once.
    if (isFragmentStackEmpty()) {
      action.run();
    } else {
      // Otherwise the action is deferred through runOnHome until the stack is back at home.
      runOnHome(action::run);
    }
  }

  private void show(Fragment fragment) {
    // Every picker push goes through here, 200 ms late, using the handler's replacing post.
    // Preview and result screens push directly instead.
    handler.postDelayedReplacing(() -> pushFragment(fragment, fragmentContainerId, true, true), 200);
  }

  // region PrintHomeFragment.Callbacks

  /** The document row: the document picker, told which printer type is selected. */
  @Override
  public void openPrinterPicker(ConnectionType connectionType) {
    // Opens the document picker with the selected printer type as its argument.
    SelectDocumentFragment fragment = new SelectDocumentFragment();
    Bundle args = new Bundle();
    args.putSerializable("SELECTED_PRINTER_TYPE", connectionType);
    fragment.setArguments(args);
    show(fragment);
  }

  /** The printer row: the printer picker, told which document type is selected. */
  @Override
  public void openPrinterList() {
    SelectPrinterFragment fragment = new SelectPrinterFragment();
    Bundle args = new Bundle();
    // Null when no document has been chosen yet.
    args.putSerializable("SELECTED_DOCUMENT_TYPE", document == null ? null : document.getDocumentType());
    fragment.setArguments(args);
    show(fragment);
  }

  @Override
  public void startPrint(PrintDocument selectedDocument, Printer selectedPrinter, PrintOptions printOptions,
                         boolean saveOptions, boolean enableColor) {
    // The progress fragment gets everything it needs to submit the job. The printer type is read
    // from the printer itself.
    Bundle args = new Bundle();
    args.putSerializable("BUNDLE_DOCUMENT_KEY", selectedDocument);
    args.putSerializable("BUNDLE_PRINT_TARGET_KEY", selectedPrinter);
    args.putSerializable("BUNDLE_PRINT_OPTIONS_KEY", printOptions);
    args.putBoolean("BUNDLE_SAVE_AS_DEFAULT_KEY", saveOptions);
    args.putBoolean("BUNDLE_IS_FAVORITE_KEY", enableColor);
    args.putSerializable("BUNDLE_PRINTER_TYPE_KEY", selectedPrinter.getPrintTargetType());
    PrintFaxProgressFragment fragment = new PrintFaxProgressFragment();
    fragment.setArguments(args);
    show(fragment);
  }

  @Override
  public void onUqDocumentAttachment(PrintDocument attachment) {
    onPrintDocumentChosen(attachment);
  }

  @Override
  public void onInboundFaxAttachment(PrintDocument attachment) {
    onPrintDocumentChosen(attachment);
  }

  @Override
  public void openPreview(PrintDocument document) {
    // The preview is shown 500 ms later in the preview container, not on the main stack.
    handler.postDelayedReplacing(() -> showPreview(document), 500);
  }

  /** A breezy://uq/release link: the user's UQ documents, to pick the one to release. */
  @Override
  public void releaseUqDocument() {
    show(new UQueueFragment());
  }

  /** Scan-and-print: the printer is picked by scanning its QR code. */
  @Override
  public void startScanAndPrint() {
    // Goes straight to the QR scanner as though camera permission had been granted.
    onCameraPermissionGranted();
  }

  // endregion

  // region document pickers

  @Override
  public void onPrintDocumentChosen(PrintDocument printDocument) {
    // Stored before home is updated, so openPrinterList and openFax see the new document even
    // while onHome is still waiting for the stack to pop.
    document = printDocument;
    onHome(() -> homeFragment.setDocument(printDocument));
  }

  @Override
  public void onWebsiteRequested() {
    show(new PrintWebsiteFragment());
  }

  /** Action 2, from the document picker, opens the fax inbox to select a document. */
  @Override
  public void openFaxInbox(int action) {
    FaxInboxFragment fragment = new FaxInboxFragment();
    Bundle extras = new Bundle();
    extras.putInt("Fax_Inbox_Fragment_Extras_Action", action);
    fragment.setArguments(extras);
    show(fragment);
  }

  @Override
  public void onMyUqRequested() {
    show(new UQueueFragment());
  }

  @Override
  public void onClipboardRequested() {
    show(new ClipBoardFragment());
  }

  @Override
  public void onPrintFileReady(DocumentFile result) {
    onPrintDocumentChosen(result);
  }

  @Override
  public void onDocumentReady(DocumentFile documentFile) {
    onPrintDocumentChosen(documentFile);
  }

  /** Several documents go as the first one, carrying all ids, as in FaxActivity. */
  @Override
  public void onSubmit(ArrayList<UqDocument> documents) {
    // The first document stands for the whole selection. For example, three documents with ids 4,
    // 9 and 11 give the first one the "multiple selected" name and the ids [4, 9, 11]. A single
    // document keeps its friendly name.
    UqDocument uq = documents.get(0);
    uq.setDocumentName(documents.size() > 1 ? getString(R.string.multiple_uq_documents_selected) : uq.getFriendlyName());
    int[] ids = new int[documents.size()];
    for (int i = 0; i < documents.size(); i++) {
      ids[i] = documents.get(i).getDocumentId();
    }
    uq.setMultipleDocumentIds(ids);
    onPrintDocumentChosen(uq);
  }

  /** Action 1 previews an inbox fax, action 2 selects it as the document. */
  @Override
  public void openDocument(FaxInboxDocument doc, int action) {
    // Any other action is ignored.
    if (action == 1) {
      showPreview(doc);
    } else if (action == 2) {
      onPrintDocumentChosen(doc);
    }
  }

  // endregion

  // region printer pickers

  private void selectPrinter(Printer printer, ConnectionType type) {
    // Null keeps the type the printer already carries.
    if (type != null) printer.setPrintTargetType(type);
    onHome(() -> homeFragment.setPrinter(printer));
  }

  @Override
  public void openPrintersAtWork() {
    show(new PrinterGroupsFragment());
  }

  @Override
  public void openPrintersAtHome() {
    show(new PrintAtHomeFragment());
  }

  @Override
  public void onLocationPermissionGranted() {
    show(new PrinterNetworkFragment());
  }

  @Override
  public void openRecentPrinters() {
    show(new RecentPrintersFragment());
  }

  @Override
  public void onCameraPermissionGranted() {
    QrScannerFragment fragment = new QrScannerFragment();
    Bundle args = new Bundle();
    args.putInt("QR_CODE_FRAGMENT_ACTION", QR_PRINTER_SCAN);
    fragment.setArguments(args);
    show(fragment);
  }

  @Override
  public void openUq() {
    // The UQ choice is a Printer built here with only a display name and the UQ type.
    Printer printer = new Printer();
    printer.setDisplayName(getString(R.string.screens_uq_printer_name));
    selectPrinter(printer, ConnectionType.UQ);
  }

  /** Fax is sent from FaxActivity, which gets the selected document. */
  @Override
  public void openFax() {
    Bundle extras = new Bundle();
    // The document may be null if none was chosen; this screen then closes.
    extras.putSerializable("Fax_Activity_File_Attachment_From_Print_Activity", document);
    FaxActivity.startWithExtras(this, extras);
    finish();
  }

  @Override
  public void onStoragePermissionGranted() {
    show(new WifiPrintersFragment());
  }

  @Override
  public void onPrinterSelected(Printer printer) {
    selectPrinter(printer, ConnectionType.HOME_AND_ENTERPRISE);
  }

  @Override
  public void openPrinter(Printer printer) {
    selectPrinter(printer, ConnectionType.HOME_AND_ENTERPRISE);
  }

  @Override
  public void onPartnerPrinterSelected(Printer printer) {
    selectPrinter(printer, ConnectionType.PARTNER_PRINTER);
  }

  /** Wi-Fi and Wi-Fi Direct printers come with their type set. */
  @Override
  public void onPrinterConnected(Printer printer) {
    selectPrinter(printer, null);
  }

  @Override
  public void onPrinterChosen(Printer printer) {
    selectPrinter(printer, ConnectionType.HOME_AND_ENTERPRISE);
  }

  /**
   * Load progress of the work printer list is not used here.
   */
  @Override
  public void onLoadStatusChanged(PrinterAtWorkFragment.LoadStatus loadStatus) {
  }

  @Override
  public void onGroupsReady(HashMap<String, String> locationStructure) {
    Bundle bundle = new Bundle();
    // A null map gives the non-located list; otherwise the location-based list, with the map
    // passed as the user selection.
    bundle.putSerializable("PRINTER_GROUPS_DISPLAY_COMMAND", locationStructure == null
        ? PrinterAtWorkFragment.DisplayCommand.NON_LOCATED : PrinterAtWorkFragment.DisplayCommand.LOCATION_BASED);
    bundle.putSerializable("PRINTER_GROUPS_DISPLAY_COMMAND_USER_SELECTION", locationStructure);
    PrinterAtWorkFragment fragment = new PrinterAtWorkFragment();
    fragment.setArguments(bundle);
    show(fragment);
  }

  /** The printers have no groups: the plain list of printers at work. */
  @Override
  public void onNoPrinterGroups() {
    show(new PrinterAtWorkFragment());
  }

  @Override
  public void onHomeItemUpdated(String value, int action) {
    // The scanned QR value serves as both the printer's code and its display name.
    Printer printer = new Printer();
    printer.setQrCode(value);
    printer.setDisplayName(value);
    selectPrinter(printer, ConnectionType.QR_CODE);
  }

  // endregion

  // region preview, progress and results

  private void showPreview(PrintDocument document) {
    PreviewFragment previewFragment = new PreviewFragment();
    Bundle extras = new Bundle();
    extras.putSerializable("Preview_Fragment_Extras_Document_Attachment", document);
    previewFragment.setArguments(extras);
    // Pushed directly into the preview container, which then fades in.
    pushFragment(previewFragment, R.id.previewFragmentContainer, true, true);
    setPreviewVisible(true);
  }

  private void setPreviewVisible(boolean visible) {
    // If the layout has no preview container, nothing fades and the call is a no-op.
    FrameLayout previewContainer = (FrameLayout) findViewById(R.id.previewFragmentContainer);
    if (previewContainer != null) {
      UiHelper.fadeView(this, previewContainer, visible ? View.VISIBLE : View.GONE);
    }
  }

  @Override
  public void onPrintFinished(PrintTarget printTarget) {
    // FileUtils' working directories are cleared first. popToRoot then leaves home directly under
    // the result screen.
    FileUtils.clearAllBreezyDirs();
    popToRoot();
    Bundle extras = new Bundle();
    // Only a Printer target supplies a display name; a null target gives a null type.
    if (printTarget instanceof Printer) {
      extras.putString("Bundle_Printer_KEY", ((Printer) printTarget).getDisplayName());
    }
    extras.putSerializable("Bundle_Printer_Type_KEY", printTarget == null ? null : printTarget.getPrintTargetType());
    PrintJobSuccessFragment fragment = new PrintJobSuccessFragment();
    fragment.setArguments(extras);
    pushFragment(fragment, fragmentContainerId, true, true);
    // The service is stopped after the success screen is pushed.
    PrintService.stopPrintService(this);
  }

  @Override
  public void onPrintFailed(String message) {
    // Same order as onPrintFinished: pop to home, push the error screen, stop the service.
    popToRoot();
    JobErrorFragment errorFragment = new JobErrorFragment();
    Bundle args = new Bundle();
    args.putSerializable("job_type_key", JobErrorFragment.JobType.PRINT);
    args.putString("error_key", message);
    errorFragment.setArguments(args);
    pushFragment(errorFragment, fragmentContainerId, true, true);
    PrintService.stopPrintService(this);
  }

  @Override
  public void onPrintCancelled() {
    // Cancelling only pops to home. It shows no result and does not stop the service.
    popToRoot();
  }

  @Override
  public void onStartNewFaxJob() {
    // Clears both the stored document and home's selection, so the next job starts empty.
    document = null;
    onHome(() -> homeFragment.resetSelection());
  }

  @Override
  public void onTryAgain() {
    // Files are cleared before the reset, as in onPrintFinished.
    FileUtils.clearAllBreezyDirs();
    onStartNewFaxJob();
  }

  @Override
  public void onContactSupport() {
    try {
      DeviceInfo.sendSupportEmail(this);
    } catch (GenericException e) {
      // Raised when the device has no app that can send the support email.
      UiHelper.showInfoDialog(this, getString(R.string.error), getString(R.string.no_email_application_found));
    }
  }

  // endregion
}
