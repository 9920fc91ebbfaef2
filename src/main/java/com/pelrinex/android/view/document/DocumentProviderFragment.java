/*
 * Gets one document for a listener and converts it into a DocumentFile. The provider type comes
 * from the fragment arguments and defaults to stored documents. For stored documents, onCreate
 * lists every activity that answers a GET_CONTENT intent; if any are found, the fragment stays a
 * dialog whose grid launches the chosen one. In every other case the dialog is switched off and
 * the intent is started at once. onActivityResult then saves the photo or caches the picked URI,
 * passes the result to the listener and dismisses the fragment. Failures go to the listener's
 * showError and dismiss it too.
 */
package com.pelrinex.android.view.document;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.GridView;

import com.pelrinex.print.R;
import com.pelrinex.print.models.DocumentFile;
import com.pelrinex.print.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Gets a document from the camera, the gallery or a stored-documents app and hands it to its
 * listener as the app's DocumentFile. Camera and gallery start at once with no dialog of their
 * own; stored documents first show a grid of the apps that can provide one.
 */
public class DocumentProviderFragment extends DialogFragment implements DocumentProviderAdapter.ItemClickListener {

    /**
     * The int value is one of the TYPE_ constants; a missing argument or key falls back to
     * TYPE_STORED.
     */
    public static final String ARG_PROVIDER_TYPE = "ARG_PROVIDER_TYPE";

    private static final int TYPE_CAMERA = 0;
    private static final int TYPE_GALLERY = 1;
    private static final int TYPE_STORED = 2;
    /**
     * The result of the started activity is accepted only when it carries this code.
     */
    private static final int REQUEST_DOCUMENT = 7301;

    private ProviderListener providerListener;
    private int providerType;
    /**
     * Filled only for the stored type and handed to the grid's adapter in onCreateDialog.
     */
    private final List<DocumentProviderItem> items = new ArrayList<>();

    public void setProviderListener(ProviderListener providerListener) {
        this.providerListener = providerListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        providerType = getArguments() == null ? TYPE_STORED : getArguments().getInt(ARG_PROVIDER_TYPE, TYPE_STORED);
        if (providerType == TYPE_STORED) {
            PackageManager packageManager = getActivity().getPackageManager();
            for (ResolveInfo info : packageManager.queryIntentActivities(createStoredIntent(), 0)) {
                // The "package/class" form is what ComponentName.unflattenFromString parses back
                // when an item is chosen.
                String name = info.activityInfo.packageName + "/" + info.activityInfo.name;
                items.add(new DocumentProviderItem(name, info.loadIcon(packageManager),
                        String.valueOf(info.loadLabel(packageManager)), info.activityInfo.packageName));
            }
            // Returning here leaves the fragment showing as a dialog, so onCreateDialog builds the
            // grid of providers.
            if (!items.isEmpty()) {
                return;
            }
        }
        // With no dialog, the fragment stays added only so that it can receive the activity
        // result.
        setShowsDialog(false);
        // After the fragment is recreated, the result of the activity started earlier still
        // arrives, so it is not launched a second time.
        if (savedInstanceState == null) {
            // A stored type with no providers passes null here, which launch reports as no
            // document provider.
            launch(providerType == TYPE_CAMERA ? createCameraIntent()
                    : providerType == TYPE_GALLERY ? createGalleryIntent() : null);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        GridView grid = new GridView(getActivity());
        grid.setNumColumns(3);
        DocumentProviderAdapter adapter = new DocumentProviderAdapter(items, getActivity());
        adapter.setItemClickListener(this);
        grid.setAdapter(adapter);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.select_document_title)
                .setView(grid)
                .create();
    }

    @Override
    public void onItemSelected(DocumentProviderItem item) {
        Intent intent = createStoredIntent();
        // Setting the component explicitly opens the chosen app directly instead of going through
        // a system chooser.
        intent.setComponent(ComponentName.unflattenFromString(item.getProviderName()));
        launch(intent);
    }

    private Intent createCameraIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // The camera app writes the photo into the app's shared file.
            Uri output = FileUtils.createSharedFileUri(getActivity(), getActivity().getPackageName() + ".fileprovider");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception e) {
            return null;
        }
        return intent;
    }

    private Intent createGalleryIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        return intent;
    }

    private Intent createStoredIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    private void launch(Intent intent) {
        // resolveActivity returns null when no installed app handles the intent.
        if (intent == null || intent.resolveActivity(getActivity().getPackageManager()) == null) {
            reportError(getString(R.string.screens_no_document_provider));
            return;
        }
        startActivityForResult(intent, REQUEST_DOCUMENT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_DOCUMENT) {
            return;
        }
        // A cancelled pick just closes the fragment, without reporting an error.
        if (resultCode != Activity.RESULT_OK) {
            close();
            return;
        }
        try {
            DocumentFile document = providerType == TYPE_CAMERA ? savePhoto() : cacheSelection(data);
            if (providerListener != null) {
                providerListener.onDocumentSelected(document);
            }
            close();
        } catch (Exception e) {
            reportError(getString(R.string.screens_document_not_supported));
        }
    }

    /**
     * The shared file is reused by every capture, so the photo is copied out under its own name.
     */
    private DocumentFile savePhoto() throws Exception {
        File shot = new File(FileUtils.getAppCacheDir(), "shared_file_provider");
        // File.length() is 0 both for an empty file and for one that does not exist, so both cases
        // count as no photo.
        if (shot.length() == 0) {
            throw new IllegalStateException("No photo was taken");
        }
        return FileUtils.saveStreamToFile(new FileInputStream(shot), FileUtils.getBreezyPhotosDir(),
                "photo_" + System.currentTimeMillis() + ".jpg", "image/jpeg");
    }

    private DocumentFile cacheSelection(Intent data) throws Exception {
        Uri uri = data == null ? null : data.getData();
        // A null intent, a missing URI or a URI that FileUtils rejects throws here, and
        // onActivityResult reports the error.
        if (uri == null || !FileUtils.isSupportedUri(getActivity(), uri)) {
            throw new IllegalArgumentException("Unsupported document: " + uri);
        }
        return FileUtils.cacheUriFile(getActivity(), uri);
    }

    private void reportError(String message) {
        if (providerListener != null) {
            providerListener.showError(message);
        }
        close();
    }

    private void close() {
        // The state-loss variant allows dismissal even when a result arrives after the activity
        // has saved its state; isAdded skips it once the fragment is gone.
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }

    /**
     * Told of the chosen document, or of why none could be had.
     */
    public interface ProviderListener {
        void showError(String message);

        void onDocumentSelected(DocumentFile documentFile);
    }
}
