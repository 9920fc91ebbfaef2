/*
 * Shows a failed print or fax job. onCreate reads the job type and error message from the
 * arguments. onCreateView finds the views, wires the click and touch listeners, and then fills in
 * texts chosen by job type, and each button is forwarded to the host activity through
 * JobErrorCallbacks. The host must implement that interface and extend BaseActivity, which
 * onResume casts to for locking the drawers. The error text sits in its own ScrollView, and the
 * touch handling keeps an outer scrolling parent from taking its drags.
 */
package com.pelrinex.android.view.jobResult;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelrinex.android.base.BaseActivity;
import com.pelrinex.android.base.BaseFragment;
import com.pelrinex.print.R;

public class JobErrorFragment extends BaseFragment implements View.OnClickListener
{
    private RelativeLayout startNewJobButton;
    private TextView startNewJobText;
    private RelativeLayout contactSupportButton;
    private Button tryAgainButton;
    private TextView errorText;
    private ScrollView errorScrollView;

    private String errorMessage;
    private JobErrorCallbacks callbacks;
    /**
     * Overwritten in onCreate whenever arguments exist; if the bundle lacks the job type key this
     * becomes null, and updateTexts then takes the fax branch because only PRINT is tested.
     */
    private JobType jobType = JobType.PRINT;
    /**
     * Returned by getFragmentTitle; it keeps this default until updateTexts sets the print or fax
     * title during onCreateView.
     */
    private String title = "Job Failed";

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            callbacks = (JobErrorCallbacks) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException("Parent Activity must implement Callbacks from " + getClass().getSimpleName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle argumentsBundle = getArguments();

        if(argumentsBundle == null)
        {
            throw new IllegalArgumentException("JobType argument must be attached to the Fragment");

        }

        jobType = (JobType)argumentsBundle.getSerializable("job_type_key");
        errorMessage = argumentsBundle.getString("error_key");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

    }


    /**
     * Must run after the views are looked up in onCreateView, since it writes into them; every
     * type other than PRINT, FAX included, uses the fax strings.
     */
    private void updateTexts()
    {
        String tryAgainText;
        String startNewJobTextString;

        if(jobType == JobType.PRINT)
        {
            title = getString(R.string.print_job_error_view_title);
            tryAgainText = getString(R.string.print_job_error_try_again_button);
            startNewJobTextString = getString(R.string.print_job_result_start_new_print_job_button);
        }
        else
        {
            title = getString(R.string.fax_job_error_fragment_title);
            tryAgainText = getString(R.string.fax_job_error_try_again_button);
            startNewJobTextString = getString(R.string.fax_job_result_start_new_fax_job_text);
        }

        tryAgainButton.setText( tryAgainText );
        startNewJobText.setText( startNewJobTextString);
        errorText.setText(errorMessage);
    }

    @Override
    public String getFragmentTitle()
    {
        return title;
    }

    public void onResume()
    {
        super.onResume();
        ((BaseActivity)getActivity()).lockDrawers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_print_job_error, null, false);

        startNewJobButton = (RelativeLayout)view.findViewById(R.id.startNewJobButton);
        startNewJobText = (TextView)view.findViewById(R.id.startNewJobTextView);
        contactSupportButton = (RelativeLayout)view.findViewById(R.id.contactBreezySupportButton);
        tryAgainButton = (Button)view.findViewById(R.id.tryAgainButton);
        errorText = (TextView)view.findViewById(R.id.errorTextView);
        errorScrollView= (ScrollView)view.findViewById(R.id.errorTextScrollContainer);

        initClickListeners();
        initTouchListeners();
        updateTexts();

        return view;
    }

    private void initClickListeners()
    {
        /*
            Add Click Listeners here.
         */

        tryAgainButton.setOnClickListener(this);
        contactSupportButton.setOnClickListener(this);
        startNewJobButton.setOnClickListener(this);
    }

    private void initTouchListeners()
    {
        JobErrorFragment thisFragmentReference = this;
        // Both the scroll container and the text inside it use handleTouch; each call walks two
        // parents up from the touched view, so the ancestor told to stop intercepting differs
        // between the two.
        errorScrollView.setOnTouchListener((View view, MotionEvent event) ->
        {
            return thisFragmentReference.handleTouch(view, event);
        });

        errorText.setOnTouchListener((View view, MotionEvent event) ->
        {
            return thisFragmentReference.handleTouch(view, event);
        });
    }

    /*
    This handles the scrolling of the errorScrollView inside this viewgroup. Touch events would
    otherwise be intercepted by the enclosing scroll containers, so we tell them not to handle
    the Touch Event while the finger is down.
 */
    private boolean handleTouch(View view, MotionEvent event)
    {
        int action = event.getAction();
        if (action==MotionEvent.ACTION_DOWN)
        {
            // Disallow ScrollView to intercept touch events.
            view.getParent().getParent().requestDisallowInterceptTouchEvent(true);
        }
        else if (action == MotionEvent.ACTION_UP)
        {
            // Allow ScrollView to intercept touch events again
            view.getParent().getParent().requestDisallowInterceptTouchEvent(false);
        }

        // Handle ScrollView scrolling
        view.onTouchEvent(event);
        // Because the listener returns true, the framework skips the view's own onTouchEvent,
        // which is why it is called explicitly above; without that call the ScrollView would not
        // scroll.
        return true;
    }


    @Override
    public void onClick(View v)
    {
        /*
            Add Click logic here.
         */

        int viewId = v.getId();

        // Dispatch compares ids, so each of the three views needs a distinct id in
        // fragment_print_job_error for its branch to be reachable.
        if(viewId == tryAgainButton.getId())
        {
            onTryAgainClicked();
        }
        else if(viewId == contactSupportButton.getId())
        {
            onContactSupportClicked();
        }
        else if(viewId == startNewJobButton.getId())
        {
            onStartNewJobClicked();
        }

    }

    private void onStartNewJobClicked()
    {
        // Used for both print and fax errors, since the callback interface has only this one
        // start-new-job method.
        callbacks.onStartNewFaxJob();
    }

    private void onContactSupportClicked()
    {
        callbacks.onContactSupport();
    }

    private void onTryAgainClicked()
    {
        callbacks.onTryAgain();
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

    public interface JobErrorCallbacks
    {
        void onContactSupport();
        void onTryAgain();
        void onStartNewFaxJob();
    }

    /**
     * Selects which set of title and button strings updateTexts applies.
     */
    public enum JobType
    {
        PRINT,
        FAX
    }
}
