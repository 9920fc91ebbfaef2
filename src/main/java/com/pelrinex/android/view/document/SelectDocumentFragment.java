/*
 * Shows the screen where the user picks where a document to print comes from, hides each source
 * row that PermissionHelper does not allow, and hands the choice to the host activity through
 * Callbacks. Clicks are dispatched by view id, and most sources first request runtime permissions
 * through PermissionManager and act only in onGranted. Stored documents, gallery browsing and the
 * camera open a DocumentProviderFragment with this fragment as its ProviderListener, and the
 * chosen file comes back through onDocumentSelected. The image row expands with a height animation
 * to reveal gallery and camera options, and the expanded flag survives view recreation.
 */
package com.pelrinex.android.view.document;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrinex.android.base.BaseFragment;
import com.pelrinex.print.R;
import com.pelrinex.print.models.ConnectionType;
import com.pelrinex.print.models.DocumentFile;
import com.pelrinex.print.models.PrintDocument;
import com.pelrinex.print.models.PrintSource;
import com.pelrinex.print.permission.AndroidPermission;
import com.pelrinex.print.permission.PermissionManager;
import com.pelrinex.print.util.PermissionHelper;
import com.pelrinex.print.util.SdkUtils;
import com.pelrinex.print.util.UiHelper;

import java.util.ArrayList;

public class SelectDocumentFragment extends BaseFragment implements
        View.OnClickListener, DocumentProviderFragment.ProviderListener {

    private LinearLayout myUqLayout, faxInboxLayout, storedDocumentLayout, websiteLayout, clipboardLayout, imageLayout;
    private TextView browseGalleryText, takePhotoText;
    private RelativeLayout imageOptionsContainer;
    private LinearLayout horizontalSeparator;

    private Callbacks callbacks;

    private boolean expanded = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Callbacks; the cast fails at attach time with a message
        // naming the activity, instead of at the first click.
        try {
            callbacks = (SelectDocumentFragment.Callbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SelectDocumentFragment.Callbacks");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        onPauseHook();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_select_document, container, false);

        myUqLayout = (LinearLayout)view.findViewById(R.id.myUQ);
        faxInboxLayout = (LinearLayout)view.findViewById(R.id.faxInbox);
        storedDocumentLayout = (LinearLayout)view.findViewById(R.id.storedDocument);
        websiteLayout = (LinearLayout) view.findViewById(R.id.website);
        clipboardLayout = (LinearLayout)view.findViewById(R.id.clipboard);
        imageLayout = (LinearLayout) view.findViewById(R.id.image);

        browseGalleryText = (TextView) view.findViewById(R.id.imageBrowseGallery);
        takePhotoText = (TextView) view.findViewById(R.id.imageTakePhoto);
        horizontalSeparator = (LinearLayout) view.findViewById(R.id.horizontalSeparator);
        imageOptionsContainer = (RelativeLayout) view.findViewById(R.id.imageOptionsContainer);

        // expanded outlives the view, so a recreated view reopens the image options without
        // animating; updateSourceVisibility below can still hide them when photos are not allowed.
        if (expanded) {
            horizontalSeparator.setVisibility(View.VISIBLE);
            imageOptionsContainer.setVisibility(View.VISIBLE);
        }

        bindClickListeners();
        updateSourceVisibility();
        return view;
    }

    @Override
    public String getFragmentTitle() {
        return getActivity().getString(R.string.select_document_title);
    }

    public void bindClickListeners() {
        myUqLayout.setOnClickListener(this);
        faxInboxLayout.setOnClickListener(this);
        storedDocumentLayout.setOnClickListener(this);
        websiteLayout.setOnClickListener(this);
        clipboardLayout.setOnClickListener(this);
        imageLayout.setOnClickListener(this);
        browseGalleryText.setOnClickListener(this);
        takePhotoText.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Each branch compares against the id of a view bound in onCreateView, so the bound views
        // need distinct ids; a click from any other view does nothing.
        int clickedId = view.getId();
        if (clickedId == myUqLayout.getId()) {
            onMyUqClicked();
        } else if (clickedId == faxInboxLayout.getId()) {
            onFaxClicked();
        } else if (clickedId == storedDocumentLayout.getId()) {
            onStoredDocumentClicked();
        } else if (clickedId == websiteLayout.getId()) {
            onWebsiteClicked();
        } else if (clickedId == imageLayout.getId()) {
            onImageClicked();
        } else if (clickedId == browseGalleryText.getId()) {
            onBrowseGalleryClicked();
        } else if (clickedId == takePhotoText.getId()) {
            onTakePhotoClicked();
        } else if (clickedId == clipboardLayout.getId()) {
            requestClipboardPermission();
        }
    }

    private void updateSourceVisibility() {
        // Rows are only hidden here, never shown, so the freshly inflated layout decides the
        // default visibility. Stored documents stay visible if either local or cloud documents are
        // allowed, the website row also needs KitKat or later, and the UQ row is hidden as well
        // when the selected printer is a UQ printer.
        ArrayList<PrintSource> allowedSources = PermissionHelper.getInstance().getAllowedSources();
        if (!allowedSources.contains(PrintSource.UQ) || isUqPrinter()) {
            myUqLayout.setVisibility(View.GONE);
        }
        if (!allowedSources.contains(PrintSource.LOCAL_DOCUMENT) &&
                !allowedSources.contains(PrintSource.CLOUD_DOCUMENT)) {
            storedDocumentLayout.setVisibility(View.GONE);
        }
        if (!allowedSources.contains(PrintSource.CLIPBOARD)) {
            clipboardLayout.setVisibility(View.GONE);
        }
        if (!allowedSources.contains(PrintSource.PHOTO)) {
            imageLayout.setVisibility(View.GONE);
            imageOptionsContainer.setVisibility(View.GONE);
        }
        if ((!allowedSources.contains(PrintSource.WEB_SITE)) || !SdkUtils.isKitKatOrLater()) {
            websiteLayout.setVisibility(View.GONE);
        }
        if (!allowedSources.contains(PrintSource.FAX)) {
            faxInboxLayout.setVisibility(View.GONE);
        }
    }

    private boolean isUqPrinter() {
        Bundle arguments = getArguments();
        if (arguments == null) {
            return false;
        }

        // Enum constants keep their identity through Bundle serialization, so == is a valid test;
        // missing arguments or a missing entry count as not a UQ printer.
        Object printerType = arguments.getSerializable("SELECTED_PRINTER_TYPE");
        return printerType == ConnectionType.UQ;
    }

    private void requestClipboardPermission() {
        // Clipboard access is gated on storage permission; the host is told only once it is
        // granted, and the rationale appears as a snackbar on this fragment's root view.
        PermissionManager.with(this)
                .requestPermissions(new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        callbacks.onClipboardRequested();
                    }

                    @Override
                    public String getRationale() {
                        return getString(R.string.storage_access_permissions_rationale);
                    }

                    @Override
                    public View getSnackbarView() {
                        return getView();
                    }
                }, AndroidPermission.STORAGE);
    }

    private void onMyUqClicked() {
        callbacks.onMyUqRequested();
    }

    private void onFaxClicked() {
        callbacks.openFaxInbox(2);
    }

    private void onStoredDocumentClicked() {
        // Stored documents open the provider dialog with type 2, gallery browsing with 1 and the
        // camera with 0; DocumentProviderFragment receives the value under ARG_PROVIDER_TYPE.
        PermissionManager.with(this)
                .requestPermissions(new PermissionManager.PermissionCallback() {
                       @Override
                       public void onGranted() {
                           openDocumentProvider(2);
                       }

                       @Override
                       public String getRationale() {
                           return getString(R.string.storage_access_permissions_rationale);
                       }

                       @Override
                       public View getSnackbarView() {
                           return getView();
                       }
                   }, AndroidPermission.STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Routes the platform's permission result back into PermissionManager, the same helper the
        // click handlers use to request permissions.
        PermissionManager.with(this)
                .onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void launchCamera() {
        Bundle args = new Bundle();
        args.putInt(DocumentProviderFragment.ARG_PROVIDER_TYPE, 0);

        DocumentProviderFragment dialog = new DocumentProviderFragment();
        dialog.setArguments(args);
        dialog.setProviderListener(this);
        // Unlike openDocumentProvider, this adds the dialog through its own show method instead of
        // a transaction committed here.
        dialog.show(getActivity().getSupportFragmentManager(), dialog.getTag());
    }

    private void openDocumentProvider(int providerType) {
        Bundle args = new Bundle();
        args.putInt(DocumentProviderFragment.ARG_PROVIDER_TYPE, providerType);

        DocumentProviderFragment dialog = new DocumentProviderFragment();
        dialog.setArguments(args);
        // Registering this fragment as listener routes the picked file to onDocumentSelected and
        // errors to showError.
        dialog.setProviderListener(this);

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.add(dialog, dialog.getTag());
        // commitAllowingStateLoss lets the add go through even when the permission grant arrives
        // after the activity has saved its state, where commit would throw IllegalStateException;
        // the added dialog may then be absent after a restore.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void showError(String message) {
        UiHelper.showSnackbar(getView(), message);
    }

    @Override
    public void onDocumentSelected(DocumentFile documentFile) {
        // Guards against a result delivered before onAttach has set callbacks.
        if (callbacks != null) {
            callbacks.onPrintDocumentChosen(documentFile);
        }
    }

    private void onWebsiteClicked() {
        // The website source also waits for storage permission before the host is told.
        PermissionManager.with(this)
                .requestPermissions(new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        callbacks.onWebsiteRequested();
                    }

                    @Override
                    public String getRationale() {
                        return getString(R.string.storage_access_permissions_rationale);
                    }

                    @Override
                    public View getSnackbarView() {
                        return getView();
                    }
                }, AndroidPermission.STORAGE);
    }

    private void onImageClicked() {
        toggleImageOptions();
    }

    private void onBrowseGalleryClicked() {
        PermissionManager.with(this)
                .requestPermissions(new PermissionManager.PermissionCallback() {
                       @Override
                       public void onGranted() {
                           openDocumentProvider(1);
                       }

                       @Override
                       public String getRationale() {
                           return getString(R.string.storage_access_permissions_rationale);
                       }

                       @Override
                       public View getSnackbarView() {
                           return getView();
                       }
                   }, AndroidPermission.STORAGE);
    }

    private void onTakePhotoClicked() {
        // Taking a photo needs both storage and camera permissions and uses its own rationale
        // text.
        PermissionManager.with(this)
                .requestPermissions(new PermissionManager.PermissionCallback() {
                       @Override
                       public void onGranted() {
                           launchCamera();
                       }

                       @Override
                       public String getRationale() {
                           return getString(R.string.image_capture_camera_and_storage_permissions_rationale);
                       }

                       @Override
                       public View getSnackbarView() {
                           return getView();
                       }
                   }, AndroidPermission.STORAGE, AndroidPermission.CAMERA);
    }

    // Doubles the image row's height when expanding, halves it when collapsing
    private void toggleImageOptions() {
        // The image row stops taking clicks until the animation reaches its end height, so a
        // second tap cannot start an overlapping animation from a midway height.
        imageLayout.setClickable(false);
        // expanded flips before the heights are computed, so it already describes the target
        // state.
        expanded = !expanded;
        final int currentHeight = imageLayout.getMeasuredHeight();
        // Example: a measured height of 120 px animates to 240 when expanding and back to 120 when
        // collapsing; an odd height such as 121 halves to 60 by integer division.
        final int finalHeight = expanded ? currentHeight * 2 : currentHeight / 2;

        ValueAnimator animator = ValueAnimator.ofInt(currentHeight, finalHeight);
        animator.setDuration(200);
        animator.addUpdateListener(animation -> onImageAnimationUpdate(finalHeight, animation));
        animator.start();
    }

    private void onImageAnimationUpdate(int finalHeight, ValueAnimator animation) {
        Integer value = (Integer) animation.getAnimatedValue();
        // Each frame writes the animated value into the layout params and asks for a layout pass,
        // since changing the params alone does not re-measure the row.
        imageLayout.getLayoutParams().height = value;
        imageLayout.requestLayout();
        // At the end height the separator and the options container flip from their current
        // visibility rather than from expanded, and the row becomes clickable again.
        if (value == finalHeight) {
            horizontalSeparator.setVisibility(horizontalSeparator.getVisibility() == View.VISIBLE ?
                    View.GONE : View.VISIBLE);
            imageOptionsContainer.setVisibility(imageOptionsContainer.getVisibility() == View.VISIBLE ?
                    View.GONE : View.VISIBLE);
            imageLayout.setClickable(true);
        }
    }

    @Override
    public boolean usesBackArrow() {
        return true;
    }

    @Override
    public boolean isPortraitOnly() {
        return false;
    }

    private void onPauseHook() {
    }

    /**
     * The host activity implements these; onPrintDocumentChosen receives the DocumentFile picked
     * through the provider dialog, and openFaxInbox receives the fixed value 2 from the fax row.
     */
    public interface Callbacks {
        void onWebsiteRequested();
        void onPrintDocumentChosen(PrintDocument printDocument);
        void openFaxInbox(int action);
        void onMyUqRequested();
        void onClipboardRequested();
    }
}
