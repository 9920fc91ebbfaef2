/*
 * Receives view, print and send intents, turns each into one document file for WelcomeActivity,
 * and then finishes. onResume starts handleIntent once per instance. A data string with the
 * release prefix skips all file work and forwards only a flag. Any other accepted action first
 * asks PermissionManager for storage access, and openIntentContent runs once access is granted.
 * That method resolves a Uri from the intent, checks it with FileUtils, caches a copy and forwards
 * the copy; each failure shows an error dialog that is given finish as its callback.
 */
package com.pelrinex.android.base;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.pelrinex.android.view.navigation.NavigationItemType;
import com.pelrinex.android.view.welcome.WelcomeActivity;
import com.pelrinex.print.R;
import com.pelrinex.print.models.DocumentFile;
import com.pelrinex.print.permission.AndroidPermission;
import com.pelrinex.print.permission.PermissionManager;
import com.pelrinex.print.util.FileUtils;
import com.pelrinex.print.util.LogUtils;
import com.pelrinex.print.util.UiHelper;

import java.io.IOException;

/**
 * Handles the intents that open, print or share documents with the app.
 */
public class IntentFilterActivity extends BaseActivity {

    private static final String LOG_TAG = IntentFilterActivity.class.getSimpleName();

    /**
     * onResume runs on every return to the foreground, so this flag keeps the same intent from
     * being handled twice; onDestroy clears it.
     */
    private boolean intentHandled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intent_filter);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is set before handling starts, so a resume that happens while the permission
        // request is open does not issue a second request.
        if (!intentHandled) {
            intentHandled = true;
            handleIntent(getIntent());
        }
    }

    /**
     * Reports no navigation entry and an empty title, since this screen only routes the intent and
     * then closes.
     */
    @Override
    public NavigationItemType getNavigationItem() {
        return NavigationItemType.INVALID;
    }

    @Override
    public String getScreenTitle() {
        return "";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        intentHandled = false;
    }

    private void handleIntent(Intent intent) {
        // An intent without an action is ignored, and the activity stays open showing its layout.
        if (intent == null || intent.getAction() == null) {
            return;
        }

        String action = intent.getAction();
        String intentDataStr = intent.getDataString();

        // Four actions are accepted: ACTION_VIEW, the two custom PRINT actions and ACTION_SEND;
        // any other action is dropped without finishing.
        if (action.equals(Intent.ACTION_VIEW) || action.equals("org.androidprinting.intent.action.PRINT") ||
                action.equals("com.pelrinex.android.intent.action.PRINT") || action.equals(Intent.ACTION_SEND)) {
            // A data string starting with the release prefix goes straight to WelcomeActivity,
            // with no permission request and no file handling.
            if (intentDataStr != null && intentDataStr.startsWith("breezy://uq/release")) {
                forwardReleaseCommand();
            } else {
                requestStorageAndHandle(intent);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands the system's permission result to PermissionManager, the same helper that made the
        // request in requestStorageAndHandle.
        PermissionManager.with(this)
                .onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void requestStorageAndHandle(final Intent intent) {

        // Asks for storage permission first.
        // If granted, open the content.
        PermissionManager.with(this).requestPermissions(new PermissionManager.PermissionCallback() {
            @Override
            public void onGranted() {
                // permission granted
                openIntentContent(intent);
            }

            @Override
            public View getSnackbarView() {
                // permission denied: finish after a delay
                Handler handler = new Handler();
                // The finish is queued 2000 ms ahead on a handler for the current thread's looper,
                // so the activity stays up for two seconds after this view is returned.
                handler.postDelayed(this::finishAfterDenial, 2000);
                return findViewById(R.id.intent_filter_activity_parent_view);
            }

            @Override
            public String getRationale() {
                // permission permanently denied: offer the settings and finish after a delay
                PermissionManager.showSettingsSnackbar(IntentFilterActivity.this,
                        findViewById(R.id.intent_filter_activity_parent_view));
                Handler handler = new Handler();
                handler.postDelayed(this::finishAfterPermanentDenial, 2000);
                // No rationale text is returned; the settings snackbar shown above is the only
                // message, and finish follows 2000 ms later.
                return null;
            }

            private void finishAfterDenial() {
                finish();
            }

            private void finishAfterPermanentDenial() {
                // Finishes the activity after delay.
                finish();
            }
        }, AndroidPermission.STORAGE);
    }

    private void openIntentContent(Intent intent) {
        Uri file;
        // For ACTION_SEND the file comes from the extras; for the view and print actions it is the
        // intent's data Uri.
        if (intent.getAction().equals(Intent.ACTION_SEND)) {
            String type = intent.getType();
            LogUtils.log(android.util.Log.DEBUG, LOG_TAG, "Action send MIME type:" + intent.getType());
            // Text shares are a special case: an attached PDF stream takes priority, and otherwise
            // the EXTRA_TEXT body is saved as a .txt or .html file.
            if ("text/plain".equals(type) || "text/html".equals(type)) {
                if (isGoogleDocPdf(intent)) {
                    file = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                } else {
                    // Shared text is written into a file and handled as that file
                    file = extractTextToFile(intent, type);
                    // A null result means writing the file failed; extractTextToFile has already
                    // shown the error dialog, so this method only returns.
                    if (file == null) {
                        return;
                    }
                }
            } else {
                file = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            }
        } else {
            file = intent.getData();
        }

        // The support check runs before caching, so an unsupported type ends in a dialog and no
        // copy is made.
        if (!FileUtils.isSupportedUri(this, file)) {
            UiHelper.showDialogWithOk(this, getString(R.string.error),
                    getString(R.string.file_type_not_supported), true, this::finish);
            return;
        }


        DocumentFile copyFile = null;
        try {
            // The cached copy is forwarded, not the incoming Uri. Because the catch takes any
            // Exception, a permission error while reading the Uri also ends in the error dialog.
            copyFile = FileUtils.cacheUriFile(this, file);
        } catch (Exception e) {
            // We cannot access the file or something goes wrong.
            UiHelper.showDialogWithOk(this, getString(R.string.error_caching_file),
                    getString(R.string.file_reading_failed_security), true,
                    this::finish);
            return;
        }

        // On success this activity finishes inside forwardToWelcome, not here.
        forwardToWelcome(copyFile);
    }

    // Checks whether the shared stream is a PDF.
    private boolean isGoogleDocPdf(Intent intent) {
        // EXTRA_STREAM is read through the raw extras; a text share with no stream gives null and
        // is treated as not a PDF.
        Uri uri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
        LogUtils.log(android.util.Log.DEBUG, LOG_TAG, "URI from GoogleDoc method : " + uri);
        if (uri == null) {
            return false;
        }

        String mimeType = FileUtils.getUriMimeType(this, uri);
        LogUtils.log(android.util.Log.DEBUG, LOG_TAG, "MIME Type from GoogleDoc method : " + mimeType);
        // Only the exact application/pdf type counts; for example, text/plain returns false and
        // the shared text is written to a file instead.
        return mimeType.equals("application/pdf");
    }

    // Writes the shared text into a clipboard file and returns its URI.
    private Uri extractTextToFile(Intent intent, String type) {

        // Get the text content
        String content = intent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        DocumentFile file = null;
        try {
            // The extension follows the MIME type: text/html gives .html, and the only other type
            // that reaches this point, text/plain, gives .txt.
            String fileExtension = type.equals("text/html") ? ".html" : ".txt";
            file = FileUtils.writeClipboardContent(content, FileUtils.getBreezyClipboardDir(),
                    fileExtension);
        } catch (IOException e) {
            LogUtils.log(android.util.Log.ERROR, LOG_TAG, "Writing clipboard file failed: " + e.getMessage());
            UiHelper.showDialogWithOk(this, getString(R.string.error_caching_file),
                    getString(R.string.file_reading_failed_security), true,
                    this::finish);
            return null;
        }

        // The file Uri points at the written copy, which then goes through the same support check
        // and caching as any shared file.
        return Uri.fromFile(file);
    }

    private void forwardToWelcome(DocumentFile preparedFile) {
        Bundle extras = new Bundle();
        // The key is a string literal, so whatever reads this extra must use exactly the same
        // string.
        extras.putSerializable("com.pelrinex.print.FileAttachment", preparedFile);
        WelcomeActivity.start(this, extras);
        // Finishing right after starting WelcomeActivity keeps this routing screen off the back
        // stack.
        finish();
    }

    private void forwardReleaseCommand() {
        Bundle extras = new Bundle();
        // Flags the release command scheme for the welcome screen.
        extras.putBoolean("Release_Uq_Document_Command_Scheme", true);

        WelcomeActivity.start(this, extras);
        finish();
    }

}
