/*
 * Runs an admin screen that pairs a chosen printer in two scan steps: the host activity picks a
 * printer and runs camera scans through Callbacks, then passes the results back with setPrinter
 * and setQrCode. Those setters only change the State field and the stored codes. refreshStateUi,
 * posted one second after each resume, reads the State and either animates the rows or sends the
 * codes to PrintApiService, first with startPairingAsync and then with finishPairingAsync. onPause
 * copies the fields into a Bundle, and onCreateView reads that Bundle back when the view is
 * rebuilt.
 */
package com.pelrinex.android.view.admin;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrinex.android.base.BaseFragment;
import com.pelrinex.print.R;
import com.pelrinex.print.api.PrintApiService;
import com.pelrinex.print.models.ConnectionType;
import com.pelrinex.print.models.PrinterLinkRequest;
import com.pelrinex.print.models.Printer;
import com.pelrinex.print.models.VerificationRequest;
import com.pelrinex.print.permission.AndroidPermission;
import com.pelrinex.print.permission.PermissionManager;
import com.pelrinex.print.task.CallbackTask;
import com.pelrinex.print.task.ThreadDispatcher;
import com.pelrinex.print.util.AppUtils;
import com.pelrinex.print.view.custom.MaterialProgressBar;
import com.pelrinex.print.view.custom.CustomDialog;

public class AdminHomeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Scan type codes are passed to the host in onStartQrScan and are expected back as setQrCode's
     * codeType, which uses them to decide whether the text is the first code or the verification
     * code.
     */
    private static final int QR_CODE_SCAN = 1;
    private static final int VERIFICATION_CODE_SCAN = 2;

    /**
     * Bundle keys used by saveState and restoreState, one for each saved field.
     */
    private final String selectedPrinterKey = "SELECTED_PRINTER_BUNDLE_KEY";
    private final String qrCodeKey = "QR_CODE_BUNDLE_KEY";
    private final String verificationKey = "QR_CODE_VERIFICATION_BUNDLE_KEY";
    private final String stateKey = "CURRENT_VERIFICATION_STATE";
    private final String stateMessageKey = "CURRENT_VERIFICATION_STATE_MESSAGE";
    /**
     * Passed as a codeType that matches neither scan type.
     */
    private final int noValue = -1;


    private Printer printer;
    private String qrCode;
    private String verificationCode;
    private CustomDialog infoDialog;
    private TextView printerNameView;
    private TextView selectPrinterButton;
    private RelativeLayout selectPrinterRow;
    private LinearLayout confirmPairingRow;
    private LinearLayout cancelPairingRow;
    private LinearLayout startPairingRow;
    private TextView infoTextView;
    private LinearLayout confirmOrCancelContainer;
    private MaterialProgressBar progressBar;
    /**
     * Full heights measured once by setupLayoutListeners, before each row is collapsed to 0;
     * animateVisibility grows a row back to these values.
     */
    private int startPairingHeight;
    private int confirmContainerHeight;
    private Callbacks callbacks;
    private State state = State.NONE;
    private String stateMessage;
    /**
     * Filled by onPause and read in onCreateView, so the pairing progress survives a rebuilt view
     * while this fragment instance lives.
     */
    private Bundle savedState;

    /**
     * Steps of the pairing flow, in the order they are normally reached; refreshStateUi maps each
     * one except VERIFICATION_COMPLETED to a UI action.
     */
    private enum State {
        NONE,
        PRINTER_SELECTED,
        QR_CODE_SCANNED,
        QR_CODE_VERIFICATION_SUCCESS,
        QR_CODE_VERIFICATION_FAILED,
        VERIFICATION_CODE_SCANNED,
        VERIFICATION_COMPLETED,
        VERIFICATION_FAILED
    }

    /**
     * Must be implemented by the hosting activity, because onAttach casts the activity to it.
     */
    public interface Callbacks {

        void onSelectPrinter();

        void onStartQrScan(int scanType);
    }

    @Override
    public String getFragmentTitle() {
        return getString(R.string.admin_view_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement Callbacks fails here with an IllegalArgumentException
            // naming both classes, rather than failing later on the first click.
            callbacks = (Callbacks) activity; // Get a callback reference.
        } catch (ClassCastException e) {
            throw new IllegalArgumentException(activity.getClass().getSimpleName() + " must implement " +
                    "Callbacks Interface from " + this.getClass().getSimpleName());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_admin_home, container, false);

        selectPrinterRow = (RelativeLayout) rootView.findViewById(R.id.selectPrinterRow);
        printerNameView = (TextView) rootView.findViewById(R.id.printerNameText);
        selectPrinterButton = (TextView) rootView.findViewById(R.id.selectPrinterRowSelectText);
        startPairingRow = (LinearLayout) rootView.findViewById(R.id.startPairing);
        confirmPairingRow = (LinearLayout) rootView.findViewById(R.id.confirmPairing);
        cancelPairingRow = (LinearLayout) rootView.findViewById(R.id.cancelPairing);
        progressBar = (MaterialProgressBar) rootView.findViewById(R.id.materialProgressBar);
        confirmOrCancelContainer = (LinearLayout) rootView.findViewById(R.id.confirmORcancelViewContainer);
        infoTextView = (TextView) rootView.findViewById(R.id.infoTextView);

        setClickListeners();
        setupLayoutListeners();
        // Uses the Bundle kept in savedState by onPause, not the savedInstanceState argument; on a
        // first creation savedState is null and nothing is restored.
        restoreState(savedState);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.admin_home_fragment_menu, menu);
        MenuItem menuItem = menu.findItem(R.id.action_info);
        View infoActionView = menuItem.getActionView();
        // The info action uses a custom action view, so its click listener is set here rather than
        // through onOptionsItemSelected.
        infoActionView.setOnClickListener(view -> onInfoClicked(view));

        super.onCreateOptionsMenu(menu, inflater);
    }

    private void onInfoClicked(View view) {
        getHandler().postDelayed(() -> showPairingDialog(), 100L);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The one-second delay lets the view finish its first layout, so setupLayoutListeners has
        // recorded the row heights before refreshStateUi animates them.
        getHandler().postDelayed(() -> refreshStateUi(), 1000L);
    }

    private void saveState() {
        savedState = new Bundle();
        savedState.putSerializable(selectedPrinterKey, printer);
        savedState.putString(qrCodeKey, qrCode);
        savedState.putString(verificationKey, verificationCode);
        savedState.putSerializable(stateKey, state);
        // Saves the text currently shown rather than the stateMessage field, so a server error
        // message set by showPairingError is restored as well.
        savedState.putString(stateMessageKey, infoTextView.getText().toString());
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        printer = (Printer) savedInstanceState.getSerializable(selectedPrinterKey);
        qrCode = savedInstanceState.getString(qrCodeKey);
        verificationCode = savedInstanceState.getString(verificationKey);
        state = (State) savedInstanceState.getSerializable(stateKey);
        stateMessage = savedInstanceState.getString(stateMessageKey);
        // The text is red only for the two failed states and white otherwise.
        setInfoText(stateMessage, !(state == State.VERIFICATION_FAILED || state == State.QR_CODE_VERIFICATION_FAILED));

        // The field already holds the restored printer, so setPrinter leaves the state alone and
        // only refreshes the labels, unless the restored printer is null, which resets the state
        // to NONE.
        setPrinter(printer);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveState();
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (selectPrinterRow.getId() == viewId) {
            onSelectPrinterClicked();
        } else if (startPairingRow.getId() == viewId) {
            startQrScan();
        } else if (cancelPairingRow.getId() == viewId) {
            resetPairing();
        } else if (confirmPairingRow.getId() == viewId) {
            startVerificationScan();
        }
    }

    private void setClickListeners() {
        selectPrinterRow.setOnClickListener(this);
        startPairingRow.setOnClickListener(this);
        confirmPairingRow.setOnClickListener(this);
        cancelPairingRow.setOnClickListener(this);
    }

    private void showPairingDialog() {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.info_dialog_view, null, false);
        infoDialog = new CustomDialog(getActivity())
                .setTitle(getString(R.string.label_pairing))
                .setContentView(view).setPositiveButton(getString(R.string.ok), view1 -> onDialogOkClicked(view1));
        infoDialog.show();
        // Cancelling the dialog also dismisses it after 20 ms, through the same infoDialog field
        // as the OK button.
        infoDialog.setOnCancelListener(() -> scheduleDialogDismiss());
    }

    private void onDialogOkClicked(View view1) {
        getHandler().postDelayed(() -> dismissDialog(), 200L);
    }

    private void dismissDialog() {
        infoDialog.dismiss();
    }

    private void scheduleDialogDismiss() {
        getHandler().postDelayed(() -> dismissDialogDelayed(), 20L);
    }

    private void dismissDialogDelayed() {
        infoDialog.dismiss();
    }

    /**
     * Collapses both rows before the host takes over for printer selection or a scan; a row that
     * is already hidden is left as is.
     */
    private void hideConfirmViews() {
        animateVisibility(startPairingRow, false);
        animateVisibility(confirmOrCancelContainer, false);
    }

    private void onSelectPrinterClicked() {
        getHandler().postDelayed(() -> onPrinterSelectedAction(), 300L);
    }

    private void onPrinterSelectedAction() {
        callbacks.onSelectPrinter();
        hideConfirmViews();
    }

    private void startQrScan() {
        // The scan starts only after the camera permission is granted; the rationale text and
        // snackbar anchor are given to PermissionManager for the case where it has to explain the
        // request.
        PermissionManager.PermissionCallback callback = new PermissionManager.PermissionCallback() {

            @Override
            public void onGranted() {
                getHandler().postDelayed(() -> startScan(), 300L);
            }

            private void startScan() {
                callbacks.onStartQrScan(QR_CODE_SCAN);
                // Rows collapse when the scan starts; refreshStateUi shows them again once the
                // host has reported the result and the fragment resumes.
                hideConfirmViews();
            }

            @Override
            public String getRationale() {
                return getString(R.string.qr_code_camera_permissions_rationale);
            }

            @Override
            public View getSnackbarView() {
                return getView();
            }
        };

        PermissionManager.with(this).requestPermissions(callback, AndroidPermission.CAMERA);
    }

    private void startVerificationScan() {
        // Same permission flow as startQrScan, but it asks the host for VERIFICATION_CODE_SCAN, so
        // the returned code fills verificationCode.
        PermissionManager.PermissionCallback callback = new PermissionManager.PermissionCallback() {

            @Override
            public void onGranted() {
                getHandler().postDelayed(() -> startScan(), 300L);
            }

            private void startScan() {
                callbacks.onStartQrScan(VERIFICATION_CODE_SCAN);
                hideConfirmViews();
            }

            @Override
            public String getRationale() {
                return getString(R.string.qr_code_camera_permissions_rationale);
            }

            @Override
            public View getSnackbarView() {
                return getView();
            }
        };

        PermissionManager.with(this).requestPermissions(callback, AndroidPermission.CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the system result so PermissionManager can call back the pending
        // PermissionCallback.
        PermissionManager.with(this).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void resetPairing() {
        // setPrinter(null) already sets the state to NONE and clears both codes; the delayed
        // refresh then collapses the rows and shows the start prompt.
        setPrinter(null);
        setQrCode(null, noValue);
        setVerificationCode(null);
        getHandler().postDelayed(() -> refreshStateAfterReset(), 300L);
    }

    private void refreshStateAfterReset() {
        refreshStateUi();
    }

    public void setOptionsMenuVisible(boolean visible) {
        setHasOptionsMenu(visible);
    }

    /**
     * The state changes only when the printer identity changes. With null it returns to NONE and
     * the codes are cleared. A first printer, or one with a different endpoint id, moves it to
     * PRINTER_SELECTED and clears the codes. A printer with the same endpoint id keeps the current
     * state. For example, with endpoint 5 selected and a QR code scanned, passing endpoint 5 again
     * keeps QR_CODE_SCANNED, while endpoint 7 drops back to PRINTER_SELECTED.
     */
    public void setPrinter(Printer printer) {

        if(printer == null) {
            state = State.NONE;
            setInfoText(getString(R.string.start_qr_pairing), true);
            qrCode = null;
            verificationCode = null;
        }

        if (this.printer != null && printer != null
                && this.printer.getEndPointId() != printer.getEndPointId()) {
            state = State.PRINTER_SELECTED;
            setInfoText(getString(R.string.tap_to_start_pairing), true);
            qrCode = null;
            verificationCode = null;
        } else if (printer != null && this.printer == null) {
            state = State.PRINTER_SELECTED;
            setInfoText(getString(R.string.tap_to_start_pairing), true);
            qrCode = null;
            verificationCode = null;
        }

        this.printer = printer;

        // A printer whose target type is NONE is shown as "no printer selected", but the button
        // still reads "change", because hasPrinter only checks for null.
        ConnectionType type = printer == null ? ConnectionType.NONE : printer.getPrintTargetType();

        String printerName;

        if (this.printer != null && type != ConnectionType.NONE) {
            printerName = this.printer.getDisplayName();
        } else {
            printerName = getString(R.string.no_printer_selected);
        }

        // A blank display name leaves both labels unchanged.
        if (!AppUtils.isBlank(printerName)) {
            printerNameView.setText(printerName);

            if (hasPrinter()) {
                selectPrinterButton.setText(R.string.change);
            } else {
                selectPrinterButton.setText(R.string.select);
            }
        }
    }

    /**
     * With QR_CODE_SCAN the text is stored as qrCode, and with VERIFICATION_CODE_SCAN as
     * verificationCode. Any other codeType, such as noValue, leaves both codes and the state
     * unchanged. The new state is acted on at the next refreshStateUi.
     */
    public void setQrCode(String qrCode, int codeType) {
        if (codeType == QR_CODE_SCAN) {
            state = State.QR_CODE_SCANNED;
            this.qrCode = qrCode;
        } else if (codeType == VERIFICATION_CODE_SCAN) {
            verificationCode = qrCode;
            state = State.VERIFICATION_CODE_SCANNED;
        }
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    private boolean hasPrinter() {
        return printer != null;
    }

    @Override
    public boolean usesBackArrow() {
        return false;
    }

    @Override
    public boolean isPortraitOnly() {
        return false;
    }

    /**
     * Positive text is opaque white (0xffffffff) and negative text opaque red (0xffff0000), both
     * ARGB.
     */
    private void setInfoText(String text, boolean isPositive) {
        infoTextView.setText(text);
        if (isPositive) {
            infoTextView.setTextColor(0xffffffff);
        } else {
            infoTextView.setTextColor(0xffff0000);
        }
    }

    /**
     * Each listener runs once, on the first layout pass. It records the row's measured height,
     * collapses the row to height 0, hides it, and then removes itself; the removal method was
     * renamed in Jelly Bean, so the older name is used below that level.
     */
    private void setupLayoutListeners() {
        startPairingRow.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        startPairingHeight = startPairingRow
                                .getMeasuredHeight();
                        startPairingRow.getLayoutParams().height = 0;
                        startPairingRow.requestLayout();
                        startPairingRow.setVisibility(View.INVISIBLE);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            startPairingRow.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                        } else {
                            startPairingRow.getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                        }
                    }
                });

        confirmOrCancelContainer.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        confirmContainerHeight = confirmOrCancelContainer
                                .getMeasuredHeight();
                        confirmOrCancelContainer.getLayoutParams().height = 0;
                        confirmOrCancelContainer.requestLayout();
                        confirmOrCancelContainer.setVisibility(View.INVISIBLE);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            confirmOrCancelContainer.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                        } else {
                            confirmOrCancelContainer.getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                        }
                    }
                });
    }

    private boolean isViewVisible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /**
     * Animates a row's height between 0 and its measured full height over 200 ms and returns early
     * if the row already has the requested visibility. For example, with startPairingHeight 120,
     * showing the hidden row sets it VISIBLE first and then grows it from 0 to 120. Hiding it
     * shrinks it from 120 to 0 and marks it INVISIBLE on the last frame.
     */
    private void animateVisibility(final View view, boolean visible) {

        if (visible == isViewVisible(view)) {
            return;
        }

        int start;
        int end;
        int height;
        boolean atEnd;

        // Any view other than startPairingRow is given confirmContainerHeight, so only those two
        // rows should be passed in.
        if (view.getId() == startPairingRow.getId()) {
            height = startPairingHeight;
        } else {
            height = confirmContainerHeight;
        }

        if (isViewVisible(view)) {
            start = height;
            end = 0;
            atEnd = true;
        } else {
            start = 0;
            end = height;
            atEnd = false;
        }

        if (!isViewVisible(view)) {
            // The view must be visible before it grows, or the height changes would not be seen.
            view.setVisibility(View.VISIBLE);
        }

        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.setDuration(200);
        animator.addUpdateListener(animation ->
                updateAnimatedHeight(view, atEnd, animation));
        animator.start();
    }

    private static void updateAnimatedHeight(View view, boolean atEnd, ValueAnimator animation) {
        Integer value = (Integer) animation.getAnimatedValue();
        view.getLayoutParams().height = value;
        view.requestLayout();

        // atEnd is true only when collapsing, so an expanding row is never hidden when its first
        // frame reports 0.
        if (atEnd && value == 0) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Maps the current State to UI work. The two scanned states start the matching server call,
     * while the others show or hide rows and set the info text. A saved stateMessage takes
     * priority over the default failure text.
     */
    private void refreshStateUi() {
        if (state == State.NONE) {
            animateVisibility(startPairingRow, false);
            animateVisibility(confirmOrCancelContainer, false);
            setInfoText(getString(R.string.start_qr_pairing), true);
        } else if (state == State.PRINTER_SELECTED) {
            animateVisibility(startPairingRow, true);
        } else if (state == State.QR_CODE_SCANNED) {
            verifyQrCode();
        } else if (state == State.QR_CODE_VERIFICATION_SUCCESS) {
            animateVisibility(confirmOrCancelContainer, true);
            progressBar.setVisibility(View.GONE);
        } else if (state == State.QR_CODE_VERIFICATION_FAILED) {
            setInfoText(AppUtils.isBlank(stateMessage) ? getString(R.string.qr_code_scan_failure) : stateMessage, false);
            animateVisibility(confirmOrCancelContainer, false);
            animateVisibility(startPairingRow, true);
            // Has no effect, because noValue matches neither scan type in setQrCode.
            setQrCode(null, noValue);
        } else if (state == State.VERIFICATION_CODE_SCANNED) {
            verifyCode();
        } else if (state == State.VERIFICATION_FAILED) {
            setInfoText(AppUtils.isBlank(stateMessage) ? getString(R.string.uq_pair_failure) : stateMessage, false);
            animateVisibility(confirmOrCancelContainer, true);
            progressBar.setVisibility(View.GONE);
            confirmPairingRow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the first QR code and the verification code to finishPairingAsync, showing the spinner
     * and hiding the confirm row while the call runs. Each result changes the state at once, but
     * the visible change is delayed two seconds.
     */
    private void verifyCode() {
        animateVisibility(confirmOrCancelContainer, true);
        progressBar.setVisibility(View.VISIBLE);
        confirmPairingRow.setVisibility(View.GONE);
        setInfoText(getString(R.string.qr_code_scan_verifying), true);

        final VerificationRequest request = new VerificationRequest(qrCode, verificationCode);

        PrintApiService.getInstance().finishPairingAsync(request, new CallbackTask(ThreadDispatcher.ThreadMode.MAIN_THREAD) {
            @Override
            public void onSuccess() {
                // On success it announces completion, then clears the printer and codes so the
                // flow restarts at NONE.
                state = State.VERIFICATION_COMPLETED;
                setInfoText(getString(R.string.uq_finish_pairing), true);
                getHandler().postDelayed(() -> finishPairing(), 2000L);
            }

            private void finishPairing() {
                hideConfirmViews();
                setPrinter(null);
                setQrCode(null, noValue);
                setVerificationCode(null);
                setInfoText(getString(R.string.uq_pair_success), true);
            }

            @Override
            public void onError(Exception e) {
                // On failure it shows the exception message in red and brings the confirm row
                // back, so the user can scan the verification code again.
                state = State.VERIFICATION_FAILED;
                getHandler().postDelayed(() -> showPairingError(e), 2000L);
            }

            private void showPairingError(Exception e) {
                String message = e.getMessage();
                setInfoText(message, false);
                animateVisibility(confirmOrCancelContainer, true);
                confirmPairingRow.setVisibility(View.VISIBLE);
            }

            private void hideProgress() {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onFinished() {
                // The spinner is hidden two seconds after the call ends, in line with the delayed
                // success and error updates.
                getHandler().postDelayed(() -> hideProgress(), 2000L);
            }
        });

    }

    /**
     * Sends the scanned QR code with the selected printer's endpoint id to startPairingAsync, so a
     * printer must be set while the state is QR_CODE_SCANNED.
     */
    private void verifyQrCode() {
        animateVisibility(confirmOrCancelContainer, true);
        progressBar.setVisibility(View.VISIBLE);
        confirmPairingRow.setVisibility(View.GONE);
        setInfoText(getString(R.string.qr_code_scan_verifying), true);

        final PrinterLinkRequest request = new PrinterLinkRequest(qrCode, printer.getEndPointId());

        PrintApiService.getInstance().startPairingAsync(request, new CallbackTask(ThreadDispatcher.ThreadMode.MAIN_THREAD) {
            @Override
            public void onSuccess() {
                // Success leads to QR_CODE_VERIFICATION_SUCCESS. Two seconds later the confirm row
                // reappears so the user can scan the verification code.
                state = State.QR_CODE_VERIFICATION_SUCCESS;
                setInfoText(getString(R.string.qr_code_scan_success_printing_confirmation_code), true);
                getHandler().postDelayed(() -> finishPairing(), 2000L);
            }

            private void finishPairing() {
                setInfoText(getString(R.string.qr_code_scan_success), true);
                confirmPairingRow.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(Exception e) {
                // Failure collapses the confirm/cancel rows and shows the start row again, so
                // pairing restarts from the first scan.
                state = State.QR_CODE_VERIFICATION_FAILED;
                getHandler().postDelayed(() -> showPairingError(e), 2000L);
            }

            private void showPairingError(Exception e) {
                String message = e.getMessage();
                setInfoText(message, false);
                animateVisibility(confirmOrCancelContainer, false);
                animateVisibility(startPairingRow, true);
                setQrCode(null, noValue);
            }

            private void hideProgress() {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onFinished() {
                getHandler().postDelayed(() -> hideProgress(), 2000L);
            }
        });
    }
}
