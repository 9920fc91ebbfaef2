package com.pelrinex.android.view.toolbar;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pelrinex.print.R;
import com.pelrinex.print.util.UiHelper;

/*
* This controls the printing progress toolbar events.
*
* */
public class PrintingProgressController {
    private RelativeLayout printingProgressToolbar;
    private ProgressBar printingProgressBar;
    private ImageView printingProgressCancelButton;
    private Handler handler;
    private PrintingProgressCallbacks printingProgressToolbarCallbacks;
    private BreezyToolbar toolbar;

    /**
     * The Handler binds to the constructing thread's Looper; the delayed show is posted there.
     */
    public PrintingProgressController(BreezyToolbar toolbar) {
        this.toolbar = toolbar;
        this.handler = new Handler();
        initUI();
        setupPrintingProgressListeners();
    }

    /*
    * This initialises the user interface.
    */
    private void initUI(){
        printingProgressToolbar = toolbar.findViewById(R.id.toolBarPrintingProgressBar);
        printingProgressBar = toolbar.findViewById(R.id.printingProgressBar);
        printingProgressCancelButton = toolbar.findViewById(R.id.printingProgressCancelButton);
        printingProgressBar.setProgress(0);
    }


    /*
     * This function shows the printing progress overlay that cancels the print and shows a progress bar.
     */
    public void showPrintingProgressToolbar() {
        // There is a small delay before we show the printing progress bar.
        handler.postDelayed(() -> UiHelper.fadeView(toolbar.getContext(), printingProgressToolbar, View.VISIBLE), 200);

    }

    /*
     * This function hides the printing progress overlay that cancels the print and shows a progress bar.
     */
    public void hidePrintingProgressToolbar() {
        // This hides at once, without a fade. A show posted less than 200 ms earlier is
        // cancelled so it does not run afterwards.
        handler.removeCallbacksAndMessages(null);
        printingProgressToolbar.setVisibility(View.GONE);
    }


    public void setPrintingProgressListener(PrintingProgressCallbacks printingProgressToolbarCallbacks) {
        this.printingProgressToolbarCallbacks = printingProgressToolbarCallbacks;
    }


    /*
     * Update the progress bar with the current progress of the print job.
     */
    public void setPrintingProgress(int currentProgress, int totalSize) {
        // An indeterminate bar does not draw progress, so the mode is switched off first.
        if(printingProgressBar.isIndeterminate()){
            printingProgressBar.setIndeterminate(false);
        }
        // The max is set before the progress because setProgress clamps to the current max. For
        // example, 3 of 12 fills a quarter.
        printingProgressBar.setMax(totalSize);
        printingProgressBar.setProgress(currentProgress);
    }


    /*
     * Begin an indeterminate progress bar.
     */
    public void setPrintingProgressIndeterminate() {
        // This leaves a known 0-of-100 state behind the indeterminate animation;
        // setPrintingProgress replaces the max anyway.
        printingProgressBar.setMax(100);
        printingProgressBar.setProgress(0);
        printingProgressBar.setIndeterminate(true);

    }

    /*
    * This sets up all the print toolbar listeners.
    * */
    private void setupPrintingProgressListeners(){

        printingProgressCancelButton.setOnClickListener(view -> {
            // With no callback set, a cancel tap does nothing.
            if (printingProgressToolbarCallbacks != null) {
                printingProgressToolbarCallbacks.onPrintJobCancelRequested();
            }
        });
    }

    /*
   * This defines all the callback methods for the printing progress toolbar.
   */
    public interface PrintingProgressCallbacks {
        void onPrintJobCancelRequested();
    }

}
