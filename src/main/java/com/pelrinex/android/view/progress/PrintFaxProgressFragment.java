/*
 * Drives PrintService through Messengers while a print or fax job runs, showing its stage and
 * progress in the toolbar and an info text. The service is started in onCreate, bound on start and
 * unbound on stop. On connection the fragment registers its reply messenger (message 6) and asks
 * for the status (message 5). ServiceMessageHandler handles the replies: message 3 animates the
 * bar, message 4 reports a job state, NONE makes the fragment send the start request (message 1)
 * with its arguments, and SUCCESS or FAILURE reach the parent activity after 500 ms. A toolbar
 * cancel sends message 2 and tells the activity at once.
 */
package com.pelrinex.android.view.progress;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrinex.android.base.BaseActivity;
import com.pelrinex.android.base.BaseFragment;
import com.pelrinex.android.base.BreezyApplication;
import com.pelrinex.android.service.PrintJobState;
import com.pelrinex.android.service.PrintService;
import com.pelrinex.android.view.toolbar.BreezyToolbar;
import com.pelrinex.android.view.toolbar.PrintingProgressController;
import com.pelrinex.print.R;
import com.pelrinex.print.models.ConnectionType;
import com.pelrinex.print.models.PrintTarget;
import com.pelrinex.print.util.LogUtils;

/** 
 * Progress view for use while the printing service is working to render, transmit,
 * and ultimately receipt confirm a print
 */
public class PrintFaxProgressFragment extends BaseFragment implements
        ServiceConnection, PrintingProgressController.PrintingProgressCallbacks
{

    /**
     * Created at construction, so it runs on the constructing thread's looper. Delayed finish and
     * fail callbacks are posted here and are removed on stop.
     */
    private Handler handler = new Handler();
    /**
     * Application context, so starting, binding and unbinding the service do not depend on the
     * activity instance.
     */
    private Context context;

    private BreezyToolbar toolbar;
    private TextView infoText;
    private PrintFaxProgressListener callbacks;

    /**
     * Fragment arguments read in onCreate; the same bundle is sent as the data of the start-job
     * message.
     */
    private Bundle arguments;
    private ValueAnimator progressAnimator;
    private PrintTarget printTarget;
    /**
     * Scale of the toolbar bar; currentProgress is the value shown last and the start of the next
     * animation.
     */
    private int maxProgress = 100;
    private int currentProgress = 0;
    /**
     * Non-null only while connected; every send method does nothing while it is null.
     */
    private Messenger serviceMessenger;
    /**
     * Wraps ServiceMessageHandler and is passed to the service as replyTo.
     */
    private Messenger replyMessenger;
    /**
     * False between onPause and onResume. Progress and non-terminal status messages arriving then
     * are dropped.
     */
    private boolean active = true;
    /**
     * Last state reported by the service through message 3 or 4.
     */
    private PrintJobState uploadStatus;
    /**
     * FAX selects the faxing title and welcome text; any other value, including NONE, selects the
     * printing ones.
     */
    private ConnectionType printerType;


    @Override
    public String getFragmentTitle()
    {
        return getString(R.string.printing_progress_fragment_title);
    }



    /**
     * Callback interface to communicate with parent activity
     */
    public interface PrintFaxProgressListener
    {
        void onPrintCancelled();

        void onPrintFinished(PrintTarget printTarget);

        void onPrintFailed(String message);
    }


    public PrintFaxProgressFragment()
    {
        super();
        this.serviceMessenger = null;
        this.replyMessenger = new Messenger(new ServiceMessageHandler());
        this.arguments = null;
        // Uses the application's context rather than the activity's, which is not attached yet at
        // construction.
        this.context = BreezyApplication.getInstance().getApplicationContext();
        this.uploadStatus = PrintJobState.NONE;
        this.printerType = ConnectionType.NONE;
    }


    @Override
    public void onAttach(Activity context)
    {
        super.onAttach(context);
        try
        {
            // The host activity must implement PrintFaxProgressListener; otherwise attaching
            // throws a ClassCastException naming this fragment.
            this.callbacks = (PrintFaxProgressListener)context;
        }
        catch (ClassCastException cce)
        {
            throw new ClassCastException("Parent Activity must implement Callbacks from " +
                this.getClass().getSimpleName());
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.arguments = this.getArguments();
        // The target is read only when the printer-type key is present; without it both fields
        // keep their defaults and restoreState may fill them later.
        if (this.arguments != null && this.arguments.containsKey("BUNDLE_PRINTER_TYPE_KEY"))
        {
            this.printerType = (ConnectionType)this.arguments.getSerializable("BUNDLE_PRINTER_TYPE_KEY");
            this.printTarget = (PrintTarget) this.arguments.getSerializable("BUNDLE_PRINT_TARGET_KEY");
        }
        Intent intent = new Intent(context, PrintService.class);
        // A started service keeps running after the last unbind, so the job can continue across
        // onStop.
        this.context.startService(intent);
    }


    @Override
    public void onStart()
    {
        super.onStart();
        this.bindPrintService();
    }


    @Override
    public void onStop()
    {
        super.onStop();
        // Pending delayed finish or fail callbacks are dropped before unbinding, so those queued
        // calls never reach the activity after the fragment stops.
        this.handler.removeCallbacksAndMessages(null);
        this.unbindPrintService();
    }


    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);
        // Saves the type and target so restoreState can recover them when the arguments do not
        // supply them.
        state.putSerializable("BUNDLE_PRINTER_TYPE_KEY", this.printerType);
        state.putSerializable("BUNDLE_PRINT_TARGET_KEY", this.printTarget);
    }


    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Wraps the binder so the send methods can reach the service.
        this.serviceMessenger = new Messenger(service);
        // The reply messenger is registered before the status request, so the service's answer has
        // a target.
        this.sendReplyTo(this.replyMessenger);
        this.requestStatus();
    }


    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Later sends become no-ops until the service is bound again.
        this.serviceMessenger = null;
    }


    @Override
    public void onResume() {
        super.onResume();
        this.toolbar = ((BaseActivity) this.getActivity()).getToolbar();
        this.toolbar.showPrintingProgressToolbar();
        this.toolbar.setPrintingProgressListener(this);
        ((BaseActivity) this.getActivity()).disableDrawerIndicator();
        // Status messages are handled again from this point on.
        this.active = true;
        // The titles depend on printerType, which onCreate or restoreState has already set by this
        // point.
        this.updateTitles();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_printing_progress, container, false);
        this.infoText = (TextView) view.findViewById(R.id.printingProgressInfoText);
        // Runs after onCreate, so restoreState sees any type and target already taken from the
        // arguments.
        this.restoreState(savedInstanceState);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        this.toolbar.hidePrintingProgressToolbar();
        this.toolbar.setPrintingProgressListener(null);
        // From here until onResume, progress and non-terminal states are ignored.
        this.active = false;
    }


    private void bindPrintService() {
        Intent intent = new Intent(this.context, PrintService.class);
        this.context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }


    /**
     * Registers a null reply target in place of this fragment's messenger before unbinding, while
     * serviceMessenger can still carry the message.
     */
    private void unbindPrintService() {
        LogUtils.log(Log.DEBUG, "DEBUG for Fragment State", "Unbinding Service");
        this.sendReplyTo(null);
        this.context.unbindService(this);
    }


    /**
     * Saved values are used only when onCreate did not get both a real printer type and a target
     * from the arguments; a null bundle means a fresh fragment with nothing to restore.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null)
            return;
        if (this.printerType != null && this.printerType != ConnectionType.NONE && this.printTarget != null)
            return;
        this.printerType = (ConnectionType) savedInstanceState.getSerializable("BUNDLE_PRINTER_TYPE_KEY");
        this.printTarget = (PrintTarget) savedInstanceState.getSerializable("BUNDLE_PRINT_TARGET_KEY");
        LogUtils.log(Log.INFO, this.getClass().getSimpleName(), "Fragment Data Restored from savedInstanceState Bundle. Printer Name : " + (this.printTarget != null ? this.printTarget.getPrintTargetType().name() : null));
    }


    private void updateTitles()
    {
        toolbar.setTitle(this.getString(
                printerType == ConnectionType.FAX ?
                        R.string.faxing_progress_fragment_title : R.string.printing_progress_fragment_title)
        );
        infoText.setText(this.getString(
                printerType == ConnectionType.FAX ?
                        R.string.faxing_progress_welcome_text : R.string.printing_progress_welcome_text)
        );
    }


    /**
     * Cancels any running animation and animates from the value shown last to the new one over 100
     * ms. Each frame updates currentProgress, so if a 40-to-60 animation is at 50 when 80 arrives,
     * the new animation runs from 50 to 80 and the bar does not jump.
     */
    private void animateProgress(int newProgress) {
        if (this.progressAnimator != null && (progressAnimator.isRunning() || progressAnimator.isStarted()))
            this.progressAnimator.cancel();
        this.progressAnimator = ValueAnimator.ofInt(this.currentProgress, newProgress);
        this.progressAnimator.setDuration(100);
        this.progressAnimator.addUpdateListener(animation -> onProgressUpdate(animation));
        this.progressAnimator.start();
    }


    private void onProgressUpdate(ValueAnimator animation) {
        this.currentProgress = (Integer)animation.getAnimatedValue();
        this.toolbar.getPrintingProgressToolbar().setPrintingProgress(this.currentProgress, this.maxProgress);
    }


    @Override
    public void onPrintJobCancelRequested()
    {
        // The cancel is sent while the connection may still exist; if it does not, the message is
        // skipped but the activity is still told.
        this.sendCancel();
        this.callbacks.onPrintCancelled();
    }


    /**
     * Re-shows the toolbar, rebinds this fragment as its listener and switches the bar to
     * indeterminate while the document is rendered.
     */
    private void showRenderingState() {
        infoText.setText(this.getString(R.string.wifi_direct_rendering_document_in_cloud));
        this.toolbar.showPrintingProgressToolbar();
        this.toolbar.setPrintingProgressListener(this);
        this.toolbar.getPrintingProgressToolbar().setPrintingProgressIndeterminate();
    }


    /**
     * Only the text changes; the bar keeps its mode and any progress from message 3.
     */
    private void showDownloadingState() {
        infoText.setText(this.getString(R.string.wifi_direct_downloading_rendered_file));
    }


    private void showIppRequestState() {
        infoText.setText(this.getString(R.string.wifi_direct_sending_print_to_wifi_printer));
        this.toolbar.showPrintingProgressToolbar();
        this.toolbar.setPrintingProgressListener(this);
        this.toolbar.getPrintingProgressToolbar().setPrintingProgressIndeterminate();
    }


    /**
     * Dispatches service replies by their what code and bundle keys; as an inner class it updates
     * the fragment's fields and views directly.
     */
    private class ServiceMessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            // Message 3 carries a progress value and message 4 a job state. Progress and
            // non-terminal states are ignored while the fragment is paused.
            switch (msg.what) {
                case 3:
                    if (!PrintFaxProgressFragment.this.active) break;
                    PrintFaxProgressFragment.this.uploadStatus = (PrintJobState)data.getSerializable("upload_status");
                    int newProgress = data.getInt("upload_download_progress");
                    PrintFaxProgressFragment.this.animateProgress(newProgress);
                    break;

                case 4:
                    PrintJobState state = (PrintJobState)data.getSerializable("upload_status");
                    // SUCCESS and FAILURE pass even while paused, so the result is still scheduled
                    // for the activity; onStop removes it if the fragment stops within the 500 ms.
                    if (!PrintFaxProgressFragment.this.active && state != PrintJobState.SUCCESS && state != PrintJobState.FAILURE) break;
                    PrintFaxProgressFragment.this.uploadStatus = state;
                    switch (PrintFaxProgressFragment.this.uploadStatus) {
                        case NONE:
                            // starts the printing process
                            PrintFaxProgressFragment.this.sendStartJob();
                            break;

                        case RENDERING:
                            PrintFaxProgressFragment.this.showRenderingState();
                            break;

                        case DOWNLOADING:
                            PrintFaxProgressFragment.this.showDownloadingState();
                            break;

                        case IPP_REQUEST:
                            PrintFaxProgressFragment.this.showIppRequestState();
                            break;

                        // Uploading needs no text change, since its progress arrives through
                        // message 3.
                        case UPLOADING:
                            break;

                        case SUCCESS:
                            // The delay goes through the fragment's handler, so onStop can remove
                            // it.
                            PrintFaxProgressFragment.this.handler.postDelayed(() -> this.notifyPrintFinished(), 500);
                            break;

                        case FAILURE:
                            // A missing error text reaches the activity as an empty string.
                            String errorMessage = data.getString("error_message", "");
                            PrintFaxProgressFragment.this.handler.postDelayed(() -> this.notifyPrintFailed(errorMessage), 500);
                            break;
                    }
                    break;


                default:
                    super.handleMessage(msg);
                    break;
            }
        }


        private void notifyPrintFinished() {
            PrintFaxProgressFragment.this.callbacks.onPrintFinished(PrintFaxProgressFragment.this.printTarget);
        }


        private void notifyPrintFailed(String message) {
            PrintFaxProgressFragment.this.callbacks.onPrintFailed(message);
        }
    }


    /**
     * Message 6 carries the messenger in replyTo, telling the service where to reply; a
     * RemoteException is ignored here, as in the other send methods.
     */
    private void sendReplyTo(Messenger messenger) {
        if (this.serviceMessenger == null) return;
        try {
            Message message = Message.obtain(null, 6);
            message.replyTo = messenger;
            this.serviceMessenger.send(message);
        }
        catch (RemoteException re) { /* noop! */ }
    }


    /**
     * Message 5 asks for the current state, which comes back through the reply messenger.
     */
    private void requestStatus() {
        if (this.serviceMessenger == null) return;
        try {
            Message message = Message.obtain(null, 5);
            this.serviceMessenger.send(message);
        }
        catch (RemoteException re) { /* noop! */ }
    }


    /**
     * Message 2 carries no data and is skipped when not connected.
     */
    private void sendCancel() {
        if (this.serviceMessenger == null) return;
        try {
            Message message = Message.obtain(null, 2);
            this.serviceMessenger.send(message);
        }
        catch (RemoteException re) { /* noop! */ }
    }


    /**
     * Message 1 carries the fragment arguments as its data, so the service gets the printer type,
     * target and any other entries the fragment was created with.
     */
    private void sendStartJob() {
        if (this.serviceMessenger == null) return;
        try {
            Message message = Message.obtain(null, 1);
            message.setData(this.arguments);
            this.serviceMessenger.send(message);
        }
        catch (RemoteException re) { /* noop! */ }
    }


    @Override
    public boolean usesBackArrow() {
        return true;
    }


    @Override
    public boolean isPortraitOnly() {
        return true;
    }
}
