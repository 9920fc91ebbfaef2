/*
 * Shows a menu of ways to pick a printer and hands the user's choice to the host activity through
 * SelectPrinterCallbacks. When the view is created, each row gets this fragment as its click
 * listener, and any row whose target is missing from PermissionHelper's allowed list is hidden.
 * Clicks are routed by view id. Three rows first ask PermissionManager for a runtime permission
 * and call the host only from onGranted. The system's permission results come back through
 * onRequestPermissionsResult and are handed to the same PermissionManager entry point.
 */
package com.pelrinex.android.view.printer;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelrinex.android.base.BaseFragment;
import com.pelrinex.print.R;
import com.pelrinex.print.models.DocumentSource;
import com.pelrinex.print.models.PrinterType;
import com.pelrinex.print.permission.PermissionManager;
import com.pelrinex.print.permission.AndroidPermission;
import com.pelrinex.print.util.PermissionHelper;

import java.util.ArrayList;

/**
 * The host activity is the only receiver of the user's choice, and every row click ends in exactly
 * one method of SelectPrinterCallbacks.
 */
public class SelectPrinterFragment extends BaseFragment implements View.OnClickListener {

    private SelectPrinterCallbacks callbacks;

    private LinearLayout printerAtWorkLayout, recentlyUsedLayout,
            breezyPrintNetworkLayout, scanQrLayout,
            printerAtHomeLayout, wifiPrinterLayout, uqLayout, faxLayout;

    /**
     * The host must implement this interface. The three ...PermissionGranted methods are reached
     * only after the matching permission request reports a grant; the other methods are called
     * straight from a click.
     */
    public interface SelectPrinterCallbacks {
        void openPrintersAtWork();
        void openPrintersAtHome();
        void onLocationPermissionGranted();
        void openRecentPrinters();
        void onCameraPermissionGranted();
        void openUq();
        void openFax();
        void onStoragePermissionGranted();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The cast runs at attach time, so a host that lacks the interface fails as soon as
            // the fragment is attached rather than on the first click.
            callbacks = (SelectPrinterCallbacks)activity;
        } catch (ClassCastException classCast) {
            throw new ClassCastException(activity.toString()
                    + " must implement SelectPrinterFragment.Callbacks");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {
        View view = inflater.inflate(R.layout.fragment_select_printer, container, false);

        scanQrLayout = (LinearLayout)view.findViewById(R.id.scanQrCode);
        printerAtWorkLayout = (LinearLayout)view.findViewById(R.id.printerAtWork);
        printerAtHomeLayout = (LinearLayout)view.findViewById(R.id.printerAtHome);
        breezyPrintNetworkLayout = (LinearLayout)view.findViewById(R.id.breezyPrintNetwork);
        recentlyUsedLayout = (LinearLayout)view.findViewById(R.id.recentlyUsedPrinters);
        uqLayout = (LinearLayout)view.findViewById(R.id.uq);
        wifiPrinterLayout = (LinearLayout)view.findViewById(R.id.wifiPrinter);
        faxLayout = (LinearLayout)view.findViewById(R.id.fax);

        // Listeners are set on every row, including rows that updateOptionVisibility then hides. A
        // hidden row cannot be tapped, so its handler does not run.
        setClickListeners();
        updateOptionVisibility();

        return view;
    }

    @Override
    public String getFragmentTitle() {
        return getString(R.string.select_printer_title);
    }

    @Override
    public void onClick(View v) {
        // The id is compared against each row's own id in turn and the first match wins. A click
        // from any other view matches nothing and is ignored.
        final int id = v.getId();

        if (printerAtWorkLayout.getId() == id) {
            onPrinterAtWorkClicked();
        } else if (printerAtHomeLayout.getId() == id) {
            onPrinterAtHomeClicked();
        } else if (breezyPrintNetworkLayout.getId() == id) {
            onBreezyNetworkClicked();
        } else if (recentlyUsedLayout.getId() == id) {
            onRecentPrintersClicked();
        } else if (scanQrLayout.getId() == id) {
            onScanQrClicked();
        } else if (uqLayout.getId() == id) {
            onUqClicked();
        } else if (wifiPrinterLayout.getId() == id) {
            onWifiClicked();
        } else if (faxLayout.getId() == id) {
            onFaxClicked();
        }
    }

    /**
     * Rows are only ever hidden here, never shown, so a row stays as the layout defines it unless
     * its target is absent. For example, an allowed list of [HOME_PRINTERS, FAX] hides the QR,
     * recent, network, work, UQ and wifi rows and leaves home and fax.
     */
    private void updateOptionVisibility() {
        ArrayList<PrinterType> allowedTargets = PermissionHelper.getInstance().getAllowedTargets();
        if (!allowedTargets.contains(PrinterType.QR_PRINTERS)) {
            scanQrLayout.setVisibility(View.GONE);
        }
        if (!allowedTargets.contains(PrinterType.RECENT_PRINTERS)) {
            recentlyUsedLayout.setVisibility(View.GONE);
        }
        if (!allowedTargets.contains(PrinterType.PARTNER_PRINTERS)) {
            breezyPrintNetworkLayout.setVisibility(View.GONE);
        }
        if (!allowedTargets.contains(PrinterType.ENTERPRISE_PRINTERS)) {
            printerAtWorkLayout.setVisibility(View.GONE);
        }
        if (!allowedTargets.contains(PrinterType.HOME_PRINTERS)) {
            printerAtHomeLayout.setVisibility(View.GONE);
        }
        // The UQ row needs two things to stay visible: UQ must be allowed, and the document passed
        // in the arguments must not itself come from UQ.
        if (!allowedTargets.contains(PrinterType.UQ) || isUqDocumentSelected()) {
            uqLayout.setVisibility(View.GONE);
        }
        if (!allowedTargets.contains(PrinterType.AIR_PRINT)) {
            wifiPrinterLayout.setVisibility(View.GONE);
        }
        if (!allowedTargets.contains(PrinterType.FAX)) {
            faxLayout.setVisibility(View.GONE);
        }
    }

    private boolean isUqDocumentSelected() {
        // Without arguments there is no selected document, so this returns false and only the
        // allowed-targets check decides the UQ row.
        Bundle args = getArguments();

        if (args == null) {
            return false;
        }

        // Identity comparison is enough because DocumentSource.UQ is an enum constant. Any other
        // value, or a missing key, gives false.
        return args.getSerializable("SELECTED_DOCUMENT_TYPE") == DocumentSource.UQ;
    }

    private void setClickListeners() {
        scanQrLayout.setOnClickListener(this);
        printerAtWorkLayout.setOnClickListener(this);
        printerAtHomeLayout.setOnClickListener(this);
        recentlyUsedLayout.setOnClickListener(this);
        breezyPrintNetworkLayout.setOnClickListener(this);
        uqLayout.setOnClickListener(this);
        wifiPrinterLayout.setOnClickListener(this);
        faxLayout.setOnClickListener(this);
    }

    private void onPrinterAtWorkClicked() {
        callbacks.openPrintersAtWork();
    }

    private void onPrinterAtHomeClicked() {
        callbacks.openPrintersAtHome();
    }

    private void onBreezyNetworkClicked() {
        // The host hears about this choice only through onGranted. The rationale text and the view
        // used for the snackbar are both supplied to the permission flow.
        PermissionManager.with(this)
                .requestPermissions(new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        callbacks.onLocationPermissionGranted();
                    }

                    @Override
                    public String getRationale() {
                        return getString(R.string.location_permissions_rationale);
                    }

                    @Override
                    public View getSnackbarView() {
                        return getView();
                    }
                }, AndroidPermission.LOCATION);
    }

    private void onRecentPrintersClicked() {
        callbacks.openRecentPrinters();
    }

    private void onScanQrClicked() {
        // Same pattern as the network row, but it requests CAMERA and reports through
        // onCameraPermissionGranted.
        PermissionManager.with(this)
                .requestPermissions(new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        callbacks.onCameraPermissionGranted();
                    }

                    @Override
                    public String getRationale() {
                        return getString(R.string.qr_code_camera_permissions_rationale);
                    }

                    @Override
                    public View getSnackbarView() {
                        return getView();
                    }
                }, AndroidPermission.CAMERA);
    }

    private void onUqClicked() {
        callbacks.openUq();
    }

    private void onFaxClicked() {
        callbacks.openFax();
    }

    private void onWifiClicked() {
        // The wifi row requests STORAGE, not a network permission, and reports the grant through
        // onStoragePermissionGranted.
        PermissionManager.with(this)
                .requestPermissions(new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        callbacks.onStoragePermissionGranted();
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
        // Routes the system's result for the permission dialogs back to PermissionManager, the
        // same entry point the three request methods use.
        PermissionManager.with(this)
                .onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * These BaseFragment overrides ask for a back arrow and allow rotation on this screen.
     */
    @Override
    public boolean usesBackArrow() {
        return true;
    }

    @Override
    public boolean isPortraitOnly() {
        return false;
    }
}
