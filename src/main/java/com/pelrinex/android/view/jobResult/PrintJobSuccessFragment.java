/*
 * Shows the success screen after a print job and describes the printer the job went to. The
 * printer name and connection type come from the arguments in onCreate and are written to the
 * saved state in onSaveInstanceState. When a saved state exists, onCreateView reads them back from
 * it. updateViews then picks the description, the job message and the release-code visibility from
 * the connection type. The single button calls back into the host activity, which must implement
 * PrintJobSuccessCallbacks.
 */
package com.pelrinex.android.view.jobResult;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrinex.android.base.BaseFragment;
import com.pelrinex.print.R;
import com.pelrinex.print.models.ConnectionType;
import com.pelrinex.print.util.LogUtils;

public class PrintJobSuccessFragment extends BaseFragment {

    private RelativeLayout startNewJobButton;
    private TextView printerNameText;
    private TextView printerDescriptionText;
    private TextView jobDescriptionText;
    private RelativeLayout releaseCodeContainer;

    private String printerName;
    /**
     * May be null when the arguments carry no type; updateViews then falls through to the default
     * texts and hides the release code.
     */
    private ConnectionType printerType;

    private PrintJobSuccessCallbacks callbacks;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle argumentsBundle = getArguments();

        if(argumentsBundle == null)
        {
            // Creating the fragment without arguments throws; a bundle that only lacks the keys
            // still passes and gives the not-found name and a null type.
            throw new IllegalArgumentException(getClass().getSimpleName() + " must have Extras for Printer Name and Type");

        }

        printerName = argumentsBundle.getString("Bundle_Printer_KEY", getString(R.string.no_printer_name_found));
        printerType = (ConnectionType)argumentsBundle.getSerializable("Bundle_Printer_Type_KEY");

    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved under the argument keys; restoreState reads them back by the same keys after
        // recreation.
        outState.putString("Bundle_Printer_KEY", printerName);
        outState.putSerializable("Bundle_Printer_Type_KEY", printerType);

    }


    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            callbacks = (PrintJobSuccessCallbacks) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException("Parent Activity Must implement Callbacks from " + getClass().getSimpleName());
        }

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_print_job_success, null, false);

        startNewJobButton = (RelativeLayout)view.findViewById(R.id.startNewJobButton);
        printerNameText = (TextView)view.findViewById(R.id.printerTitle);
        printerDescriptionText = (TextView)view.findViewById(R.id.printerDescription);
        jobDescriptionText = (TextView)view.findViewById(R.id.print_job_description);
        releaseCodeContainer = (RelativeLayout)view.findViewById(R.id.releaseCodeContainer);

        // Runs before updateViews so that after recreation the views show the saved values rather
        // than the argument values; on a first creation savedInstanceState is null and the
        // argument values stand.
        restoreState(savedInstanceState);

        initClickListener();

        updateViews();
        return view;
    }

    @Override
    public String getFragmentTitle()
    {
        return getString(R.string.print_job_success_view_title);
    }

    private void initClickListener()
    {
        /*
            Add Click Listeners here.
         */

        startNewJobButton.setOnClickListener( (View view) ->
        {
            onStartNewJobClicked(view);
        });
    }

    private void onStartNewJobClicked(View view)
    {
        /*
            Add Click logic here.
         */
        callbacks.onStartNewFaxJob();

    }

    private void restoreState(Bundle savedInstanceState)
    {
        if(savedInstanceState == null)
        {
            return;
        }

        // Unlike onCreate, no fallback is given here, so a name saved as null stays null.
        printerName = savedInstanceState.getString("Bundle_Printer_KEY");
        printerType = (ConnectionType)savedInstanceState.getSerializable("Bundle_Printer_Type_KEY");

        // printerType may be null at this point if it was never supplied in the arguments.
        LogUtils.log(Log.INFO, getClass().getSimpleName(),
                "UI Data Retrieved from savedInstanceState Bundle." +
                        " Printer Name : " + printerName + "  -- PrinterType : " + (printerType != null ? printerType.name() : null));

    }

    /**
     * Worked cases: UQ gives the UQ description and UQ message with the release code hidden; WIFI
     * or WIFI_DIRECT gives the not-found description and the Wi-Fi message; PARTNER_PRINTER shows
     * the release code with the not-found description and the default message.
     */
    private void updateViews()
    {
        String description = printerType == ConnectionType.UQ ?
                getString(R.string.uq_printer_description) :
                getString(R.string.no_printer_description_found);

        printerNameText.setText(printerName);
        printerDescriptionText.setText(description);

        // Only partner printers show the release code container; GONE also removes its space from
        // the layout.
        if(printerType == ConnectionType.PARTNER_PRINTER)
        {
            releaseCodeContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            releaseCodeContainer.setVisibility(View.GONE);
        }

        if(printerType == ConnectionType.UQ)
        {
            jobDescriptionText.setText(getString(R.string.print_job_successful_uq_printers_message));
        }
        else if(printerType == ConnectionType.WIFI_DIRECT || printerType == ConnectionType.WIFI)
        {
            jobDescriptionText.setText(getString(R.string.print_job_successful_wifi_printers_message));
        }
        else
        {
            jobDescriptionText.setText(getString(R.string.print_job_successful_default_printers_message));
        }


    }

    @Override
    public boolean usesBackArrow()
    {
        return false;
    }

    @Override
    public boolean isPortraitOnly() {
        return false;
    }


    public interface PrintJobSuccessCallbacks
    {
        void onStartNewFaxJob();


    }
}
