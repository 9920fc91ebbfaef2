/*
 * Hosts the fax flow: a home fragment where a document and a fax number are picked, with fragments
 * pushed over it for choosing documents (file picker, clipboard, website, queue, fax inbox),
 * previewing, sending and showing the result. Child fragments report back through the callback
 * interfaces this activity implements, and the chosen document or number is handed to the home
 * fragment through runOnHome. Sending pushes a progress fragment whose outcome arrives in
 * onPrintFinished or onPrintFailed; both pop to the root, show a success or error screen and stop
 * PrintService. At creation, handleIntent decides whether to resume a running job, show a result
 * delivered through a notification, or just open home.
 */
package com.pelrinex.android.view.fax;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.pelrinex.android.view.fax.home.FaxHomeFragment;
import com.pelrinex.android.view.fax.inbox.FaxInboxFragment;
import com.pelrinex.android.view.fax.select_fax_number.SelectFaxNumberFragment;
import com.pelrinex.android.view.jobResult.FaxJobSuccessFragment;
import com.pelrinex.android.view.jobResult.JobErrorFragment;
import com.pelrinex.android.view.navigation.NavigationEventListener;
import com.pelrinex.android.view.navigation.NavigationItemType;
import com.pelrinex.android.view.preview.PreviewFragment;
import com.pelrinex.android.view.progress.PrintFaxProgressFragment;
import com.pelrinex.print.R;
import com.pelrinex.print.error.GenericException;
import com.pelrinex.print.models.ConnectionType;
import com.pelrinex.print.models.DocumentFile;
import com.pelrinex.print.models.DocumentSource;
import com.pelrinex.print.models.FaxInboxDocument;
import com.pelrinex.print.models.FaxPrintTarget;
import com.pelrinex.print.models.PrintDocument;
import com.pelrinex.print.models.PrintTarget;
import com.pelrinex.print.models.UqDocument;
import com.pelrinex.print.util.DeviceInfo;
import com.pelrinex.print.util.FileUtils;
import com.pelrinex.print.util.UiHelper;

import java.util.ArrayList;

public class FaxActivity extends BaseActivity implements SelectDocumentFragment.Callbacks, ClipBoardFragment.PrintListener, UQueueFragment.OnSubmitListener, PrintWebsiteFragment.PrintWebsiteCallbacks, FaxHomeFragment.Callbacks, FaxInboxFragment.Callbacks,
    SelectFaxNumberFragment.FaxNumberCallbacks, FaxJobSuccessFragment.FaxJobSuccessCallbacks, JobErrorFragment.JobErrorCallbacks, NavigationEventListener,
    PrintFaxProgressFragment.PrintFaxProgressListener {

  /**
   * Id of the last notification whose result was shown. It is static, so it outlives a recreated
   * activity in the same process, and its start value of -1 differs from the 0 that a missing
   * extra yields, so a first notification with id 0 still counts as new.
   */
  private static int lastNotificationId = -1;

  private int fragmentContainerId;
  private int previewContainerId;
  private DebouncedHandler handler;

  /**
   * Starts the activity in a new task, clearing any activities already in that task.
   */
  public static void start(Context context) {
    Intent intent = new Intent(context, FaxActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    context.startActivity(intent);
  }

  /**
   * Same as start, but copies the given extras into the intent when non-null; they reach
   * handleIntent in onCreate.
   */
  public static void startWithExtras(Context context, Bundle extras) {
    Intent intent = new Intent(context, FaxActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    if (extras != null) intent.putExtras(extras);
    context.startActivity(intent);
  }

  /**
   * Root fragment kept for the activity's whole life; selections from child fragments are written
   * into it, and drawer events animate it.
   */
  private FaxHomeFragment homeFragment;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_fax_home);
    fragmentContainerId = R.id.fragmentContainer;
    previewContainerId = R.id.previewFragmentContainer;
    handler = new DebouncedHandler();

    homeFragment = new FaxHomeFragment();

    // Must run after homeFragment and the container ids are set, since handleIntent places
    // homeFragment into fragmentContainerId.
    handleIntent(getIntent().getExtras());
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Paired with the unregister in onPause, so drawer events reach this activity only while it is
    // resumed.
    registerNavigationListener((NavigationEventListener) this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    unregisterNavigationListener(this);
  }

  /**
   * Never reassigned in this class; onSend passes it to the progress fragment as the printer type.
   */
  private ConnectionType printerType = ConnectionType.FAX;
  private DocumentSource documentType;

  @Override
  public NavigationItemType getNavigationItem() {
    return NavigationItemType.FAX;
  }

  @Override
  public String getScreenTitle() {
    // Falls back to the fax home title when the current fragment supplies none.
    return getCurrentFragmentTitle() != null ? getCurrentFragmentTitle() : getString(R.string.title_fragment_fax_home);
  }

  @Override
  public void onBackPressed() {
    // Back is ignored while a progress, success or error screen is on top, so such a screen cannot
    // be left with the back key.
    if(isJobResultShown()) return;

    // The preview lives in its own container, so that container is faded out first; the real back
    // step runs 200 ms later through the debounced handler.
    if (isPreviewShown()) {
      hidePreviewContainer();
    }
    handler.postDelayed(() -> callSuperOnBackPressed(),200);
  }

  private void callSuperOnBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void handleBackNavigation() {
    super.handleBackNavigation();
    // While the website screen is showing and its toolbar still has web history, stop after the
    // base handling instead of also leaving the screen.
    if (isWebsiteShown() && !getToolbar().getPrintWebsiteToolbar().isWebHistoryEmpty())
      return;
    super.onBackPressed();
  }

  /**
   * The home container animation runs only while home is visible: false when the drawer opens,
   * true when it closes.
   */
  @Override
  public void onNavigationDrawerOpened() {
    if(homeFragment != null && homeFragment.isVisible()){
      homeFragment.animateContainer(false);
    }
  }

  @Override
  public void onNavigationDrawerClosed() {
    if (homeFragment != null && homeFragment.isVisible()) {
      homeFragment.animateContainer(true);
    }
  }

  private boolean isWebsiteShown() {
    return hasFragment(PrintWebsiteFragment.class);
  }

  private boolean isJobResultShown() {
    return hasFragment(PrintFaxProgressFragment.class)
        || hasFragment(FaxJobSuccessFragment.class)
        || hasFragment(JobErrorFragment.class);
  }

  /**
   * Three outcomes. With a job still printing, home is placed and a progress fragment is pushed
   * over it. Otherwise the print service is stopped, and a fresh notification result is shown over
   * home; any other case just shows home.
   */
  private void handleIntent(Bundle extras) {
    // Extras of an activity relaunched from recent apps must not be handled again.
    boolean navigatedFromQuickPrintNotification = (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
    if (PrintService.isPrintActive()) {
      replaceFragmentIfPresent(homeFragment, fragmentContainerId, true);
      PrintFaxProgressFragment progressFragment = new PrintFaxProgressFragment();
      pushFragment(progressFragment, fragmentContainerId, true, true);
    } else {
      PrintService.stopPrintService(this);
      // A notification result is recognised by the navigation action extra being equal to the
      // upload-service action string.
      boolean navigatedFromQuickPrint = (extras != null &&
          extras.getString("Activity_Navigation_Actions") != null &&
          "extra_action_navigated_from_Upload_Service".equals(extras.getString("Activity_Navigation_Actions")));

      // Bundle.getInt returns 0 for a missing key. Example: id 7 with lastNotificationId -1 is new
      // and gets recorded as 7; the same intent delivered again with 7 is not new and falls
      // through to plain home, with its extras as arguments.
      int notificationId = (extras != null) ? extras.getInt("notification_Id_InTenT") : 0;

      boolean newNotification = extras != null && notificationId != lastNotificationId;

      if (!navigatedFromQuickPrintNotification && navigatedFromQuickPrint && newNotification) {
        lastNotificationId = notificationId;
        replaceFragmentIfPresent(homeFragment, fragmentContainerId, true);
        // A status other than SUCCESS or FAILURE, including a missing one, leaves only home shown.
        PrintJobState status = (PrintJobState) extras.getSerializable("navigation_extras_upload_status");
        if (status == PrintJobState.SUCCESS) {
          onPrintFinished((PrintTarget) extras.getSerializable("navigation_extras_selected_print_target"));
        } else if (status == PrintJobState.FAILURE) {
          onPrintFailed(extras.getString("navigation_extras_error_message"));
        }
      } else {
        // Relaunches from history skip the extras, so home does not apply them again.
        if (extras != null && !navigatedFromQuickPrintNotification) {
          homeFragment.setArguments(extras);
        }
        replaceFragmentIfPresent(homeFragment, fragmentContainerId, true);
      }
    }
  }

  @Override
  public void onNavigationDrawerOpening() {

  }

  @Override
  public void onOpenInboundFax() {
    // Action 1 is passed to the inbox as its action extra.
    openFaxInbox(1);
  }
  private void showSelectDocument() {
    pushFragment(new SelectDocumentFragment(), fragmentContainerId, true, true);
  }

  @Override
  public void onChooseDocument() {
    handler.postDelayed(() -> showSelectDocument(), 200);
  }

  private void showSelectFaxNumber() {
    pushFragment(new SelectFaxNumberFragment(), fragmentContainerId, true, true);
  }

  @Override
  public void onChooseFaxNumber() {
    handler.postDelayed(() -> showSelectFaxNumber(), 200);
  }

  @Override
  public void onSend(FaxPrintTarget printTarget, PrintDocument document) {
    // The progress fragment gets the document and target, no print options, not saved as default,
    // not a favourite, and printerType, which stays FAX in this class.
    Bundle args = new Bundle();
    args.putSerializable("BUNDLE_DOCUMENT_KEY", document);
    args.putSerializable("BUNDLE_PRINT_TARGET_KEY", printTarget);
    args.putSerializable("BUNDLE_PRINT_OPTIONS_KEY", null);
    args.putBoolean("BUNDLE_SAVE_AS_DEFAULT_KEY", false);
    args.putBoolean("BUNDLE_IS_FAVORITE_KEY", false);
    args.putSerializable("BUNDLE_PRINTER_TYPE_KEY", printerType);

    PrintFaxProgressFragment fragment = new PrintFaxProgressFragment();
    fragment.setArguments(args);

    handler.postDelayedReplacing(() -> showProgress(fragment), 200);

  }

  private void showProgress(PrintFaxProgressFragment fragment) {
    pushFragment(fragment, fragmentContainerId, true, true);
  }

  private void showPreview(PrintDocument document) {
    showPreviewFragment(document);
  }

  @Override
  public void onPreview(PrintDocument document) {
    // The preview is posted 500 ms later, while the other screens here use 200 ms.
    handler.postDelayedReplacing(() -> showPreview(document),500);
  }

  private void showUQueue() {
    pushFragment(new UQueueFragment(), fragmentContainerId, true, true);
  }

  @Override
  public void onMyUqRequested() {
    handler.postDelayedReplacing(() -> showUQueue(),200);
  }

  @Override
  public void openFaxInbox(int action) {
    FaxInboxFragment inboxFragment = new FaxInboxFragment();
    Bundle extras = new Bundle();
    extras.putInt("Fax_Inbox_Fragment_Extras_Action", action);
    inboxFragment.setArguments(extras);
    // The action is put into the arguments before the delayed push, so it is in place when the
    // fragment is added.
    handler.postDelayedReplacing(() -> showInboxFragment(inboxFragment),200);
  }

  private void showInboxFragment(FaxInboxFragment inboxFragment) {
    pushFragment(inboxFragment, fragmentContainerId, true, true);
  }

  private void showWebsite(){
    pushFragment(new PrintWebsiteFragment(), fragmentContainerId, true, true);
  }

  @Override
  public void onWebsiteRequested() {
    handler.postDelayed(() -> showWebsite(),200);
  }

  @Override
  public void onPrintDocumentChosen(PrintDocument document) {
    // Records the source type, then hands the document to home through runOnHome.
    // onPrintFileReady, onDocumentReady, onSubmit and openDocument with action 2 all end here.
    documentType = document.getDocumentType();
    runOnHome(() -> selectDocumentDeferred(document));
  }

  private void selectDocumentDeferred(PrintDocument document) {
    setPreviewDocument(document);
  }

  private void showClipBoard() {
    pushFragment(new ClipBoardFragment(), fragmentContainerId, true, true);
  }

  @Override
  public void onClipboardRequested() {
    handler.postDelayed(() -> showClipBoard(),200);
  }

  private void setPreviewDocument(PrintDocument document) {
    if (homeFragment != null) {
      homeFragment.setDocument(document);
    }
  }

  private void setPrintTarget(FaxPrintTarget printTarget) {
    if (homeFragment != null) {
      homeFragment.setFaxNumber(printTarget);
    }
  }

  @Override
  public void onFaxNumberSelected(FaxPrintTarget printTarget) {
    // The selected number reaches home through runOnHome, the same way documents do.
    runOnHome(() -> setPrintTarget(printTarget));
  }

  @Override
  public void onPrintFileReady(DocumentFile printDocument) {
    onPrintDocumentChosen(printDocument);
  }

  private void resetHomeFragment() {
    if (homeFragment != null) {
      homeFragment.clearSelection();
    }
  }

  @Override
  public void onStartNewFaxJob() {
    runOnHome(() -> resetHomeFragment());
  }

  @Override
  public void onPrintFinished(PrintTarget printTarget) {
    // Clears files through FileUtils and pops to the root first, so the success screen sits
    // directly over home; the print service is stopped last.
    FileUtils.clearAllBreezyDirs();
    popToRoot();

    FaxJobSuccessFragment fragment = new FaxJobSuccessFragment();
    Bundle extras = new Bundle();
    // The display number of the fax target is what is passed under the fax-numbers key. A non-fax
    // target throws here.
    extras.putString("Extras_Fax_Numbers_KEY", ((FaxPrintTarget) printTarget).getDisplayNumber());
    fragment.setArguments(extras);
    pushFragment(fragment, fragmentContainerId, true, true);
    PrintService.stopPrintService(this);
  }

  @Override
  public void onPrintFailed(String error) {
    // Like onPrintFinished, but pushes a fax-type error screen that carries the error message; no
    // files are cleared here.
    popToRoot();
    JobErrorFragment errorFragment = new JobErrorFragment();
    Bundle args = new Bundle();
    args.putSerializable("job_type_key", JobErrorFragment.JobType.FAX);
    args.putString("error_key", error);
    errorFragment.setArguments(args);
    pushFragment(errorFragment, fragmentContainerId, true, true);
    PrintService.stopPrintService(this);
  }

  @Override
  public void onContactSupport() {
    // A GenericException from the support email call is shown as a dialog saying no email
    // application was found.
    try {
      DeviceInfo.sendSupportEmail(this);
    } catch (GenericException e) {
      UiHelper.showInfoDialog(this, getString(R.string.error), getString(R.string.no_email_application_found));
    }
  }

  @Override
  public void onTryAgain() {
    // Clears files, clears the home selection through runOnHome and resets the document source to
    // NONE, so the next attempt starts empty.
    FileUtils.clearAllBreezyDirs();
    runOnHome(() -> resetHome());
    documentType = DocumentSource.NONE;
  }

  private void resetHome() {
    if (homeFragment != null) {
      homeFragment.clearSelection();
    }
  }

  @Override
  public void onPrintCancelled() {
    // Cancelling only pops back to the root; the print service is not stopped here.
    popToRoot();
  }

  @Override
  public void onSubmit(ArrayList<UqDocument> documents) {
    // Needs a non-empty list, because the first queue document stands for the whole selection.
    // Example: three documents with ids 4, 9 and 12 give the first one the multiple-documents name
    // and the id array [4, 9, 12]; a single document gets its friendly name and a one-element
    // array.
    UqDocument uq = documents.get(0);
    if (documents.size() > 1) {
      uq.setDocumentName(getString(R.string.multiple_uq_documents_selected));
    } else {
      uq.setDocumentName(uq.getFriendlyName());
    }
    int[] ids = new int[documents.size()];
    for (int i = 0; i < documents.size(); i++) {
      ids[i] = documents.get(i).getDocumentId();
    }
    uq.setMultipleDocumentIds(ids);
    onPrintDocumentChosen(uq);
  }


  @Override
  public void onDocumentReady(DocumentFile printDocument) {
    onPrintDocumentChosen(printDocument);
  }


  /**
   * The preview goes into its own container rather than the main one, and that container is then
   * faded in; hidePreviewContainer fades it back out on back press.
   */
  private void showPreviewFragment(PrintDocument document) {
    PreviewFragment previewFragment = new PreviewFragment();
    Bundle extras = new Bundle();
    extras.putSerializable("Preview_Fragment_Extras_Document_Attachment", document);
    previewFragment.setArguments(extras);
    pushFragment(previewFragment, previewContainerId, true, true);
    FrameLayout previewContainer = (FrameLayout) findViewById(R.id.previewFragmentContainer);
    if (previewContainer != null) {
      UiHelper.fadeView(this, previewContainer, View.VISIBLE);
    }
  }

  private void hidePreviewContainer() {
    FrameLayout previewContainer = (FrameLayout) findViewById(R.id.previewFragmentContainer);
    if (previewContainer != null) {
      UiHelper.fadeView(this, previewContainer, View.GONE);
    }
  }

  private boolean isPreviewShown() {
    return hasFragment(PreviewFragment.class);
  }

  @Override
  public void openDocument(FaxInboxDocument inboxDocument, int action) {
    // Action 1 previews the inbox document and 2 selects it for sending; other values do nothing.
    if (action == 1) {
      showPreviewFragment(inboxDocument);
    } else if(action == 2){
      onPrintDocumentChosen(inboxDocument);
    }
  }

}
