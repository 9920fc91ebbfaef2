/*
 * Shows the success screen after a fax job. The fax numbers in the arguments are read in onCreate
 * and written into a text view once the layout is inflated. A single button hands control back to
 * the host activity through FaxJobSuccessCallbacks. The host must implement that interface, which
 * onAttach checks, and must extend BaseActivity, because onResume casts to it to lock the drawers.
 */
package com.pelrinex.android.view.jobResult;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrinex.android.base.BaseActivity;
import com.pelrinex.android.base.BaseFragment;
import com.pelrinex.print.R;

public class FaxJobSuccessFragment extends BaseFragment implements View.OnClickListener {

    private RelativeLayout startNewFaxJobButton;
    private TextView faxNumberText;

    private FaxJobSuccessCallbacks callbacks;
    /**
     * Holds the text shown in the fax number view; onCreate replaces it with the argument, or with
     * the not-found string when that key is missing or mapped to null.
     */
    private String faxNumbers = "";

    @Override
    public String getFragmentTitle()
    {
        return getString(R.string.fax_job_success_fragment_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle argumentsBundle = getArguments();

        // A fragment created without arguments throws here, so callers must call setArguments
        // before it is added.
        if(argumentsBundle == null)
        {
            throw new IllegalArgumentException(getClass().getSimpleName() + " must have Arguments Attached");

        }

        faxNumbers = argumentsBundle.getString("Extras_Fax_Numbers_KEY", getString(R.string.fax_success_fragment_no_fax_number_found));
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            // onAttach runs before onCreateView, so callbacks is set before the button can be
            // clicked; a host that doesn't implement the interface gets a ClassCastException
            // naming both classes.
            callbacks = (FaxJobSuccessCallbacks)activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(getActivity().getClass().getSimpleName() + " must implement Callbacks from " + getClass().getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_fax_job_success, container, false);

        startNewFaxJobButton = (RelativeLayout)view.findViewById(R.id.startNewFaxJobButton);

        faxNumberText = (TextView)view.findViewById(R.id.faxNumber);

        initClickListener();

        showFaxNumbers();

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        ((BaseActivity)getActivity()).lockDrawers();
    }

    private void initClickListener()
    {
        /*
            Add Click Listeners here.
         */

        startNewFaxJobButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        /*
            Add Click logic here.
         */

        int viewId = v.getId();

        // Only the start-new-job button has this listener, so any other id is ignored.
        if(startNewFaxJobButton.getId() == viewId)
        {
            callbacks.onStartNewFaxJob();
        }

    }

    private void showFaxNumbers()
    {
        faxNumberText.setText(faxNumbers);
    }

    @Override
    public boolean usesBackArrow()
    {
        return false;
    }

    @Override
    public boolean isPortraitOnly() {
        return true;
    }

    public interface FaxJobSuccessCallbacks
    {
        void onStartNewFaxJob();
    }
}
