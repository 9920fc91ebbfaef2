/*
 * Shows a timed faxing progress in the toolbar. A handler runnable raises the progress by 10 every
 * 500 ms from 0 and, once it reaches 100, tells the parent activity that faxing finished. The
 * runnable is posted on start and removed on stop. Between onResume and onPause the toolbar shows
 * the progress bar and forwards cancel requests to the activity.
 */
package com.pelrinex.android.view.progress;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrinex.android.base.BaseActivity;
import com.pelrinex.android.base.BaseFragment;
import com.pelrinex.android.view.toolbar.BreezyToolbar;
import com.pelrinex.android.view.toolbar.PrintingProgressController;
import com.pelrinex.print.R;

public class FaxingProgressFragment extends BaseFragment implements PrintingProgressController.PrintingProgressCallbacks
{

    /**
     * Kept across stop and start, so a restarted fragment continues where it stopped rather than
     * from 0.
     */
    private int progress = 0;
    private int maxProgress = 100;
    private Handler handler;


    @Override
    public String getFragmentTitle()
    {
        return getString(R.string.faxing_progress_fragment_title);
    }

    private FaxingProgressListener callbacks;


    public FaxingProgressFragment()
    {
    }
    private BreezyToolbar toolbar;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        handler = new Handler();
    }


    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // The host activity must implement FaxingProgressListener; otherwise attaching fails
            // with a ClassCastException naming this fragment.
            callbacks = (FaxingProgressListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException("Parent Activity must implement Callbacks from " + getClass().getSimpleName());
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_faxing_progress, null, false);
        return view;
    }


    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // The check runs before the increment, so after the tenth step shows 100 the finish
            // callback fires one delay later, about 5 seconds after the first run.
            if (progress >= 100)
            {
                callbacks.onFaxingFinished();
                return; //we are done
            }
            progress += 10;
            toolbar.getPrintingProgressToolbar().setPrintingProgress(progress, maxProgress);
            handler.postDelayed(this, 500L);
        }
    };


    @Override
    public void onStart()
    {
        super.onStart();
        handler.post(progressRunnable);
    }


    @Override
    public void onStop()
    {
        super.onStop();
        // Removing the runnable pauses progress while the fragment is stopped.
        handler.removeCallbacks(progressRunnable);
    }


    @Override
    public void onResume()
    {
        super.onResume();
        ((BaseActivity)getActivity()).disableDrawerIndicator();
        // The runnable draws through this toolbar field, so it relies on onResume having set it.
        toolbar = ((BaseActivity) getActivity()).getToolbar();
        toolbar.showPrintingProgressToolbar();
        toolbar.setPrintingProgressListener(this);
    }


    @Override
    public void onPause()
    {
        super.onPause();
        toolbar.hidePrintingProgressToolbar();
        toolbar.setPrintingProgressListener(null);
    }


    @Override
    public void onPrintJobCancelRequested()
    {
        // Only forwards the request; the runnable keeps its schedule until onStop removes it.
        callbacks.onFaxingCancelled();
    }


    @Override
    public boolean usesBackArrow()
    {
        return true;
    }


    @Override
    public boolean isPortraitOnly()
    {
        return true;
    }


    public interface FaxingProgressListener
    {
        void onFaxingFinished();

        void onFaxingCancelled();
    }
}
