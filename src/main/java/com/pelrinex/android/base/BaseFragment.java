/*
 * Base for the app's fragments that logs each lifecycle callback at debug level, owns a lazily
 * made Handler whose pending work is dropped on pause, and on each resume pushes its settings to
 * the host. onResume sets the activity's orientation from isPortraitOnly and, when the host is a
 * BaseActivity, switches its toolbar to a back arrow or menu icon per usesBackArrow and sets the
 * title from getFragmentTitle.
 */
package com.pelrinex.android.base;

import android.animation.Animator;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrinex.android.view.toolbar.BreezyToolbar;
import com.pelrinex.print.util.LogUtils;

public abstract class BaseFragment extends Fragment {

    private Handler handler;

    /**
     * Created on first use and reused; onPause clears every callback and message on it, so delayed
     * work posted before a pause never runs.
     */
    public Handler getHandler() {
        if (handler == null) {
            handler = new Handler();
        }

        return handler;
    }

    public BreezyToolbar getToolbar() {
        // The cast throws ClassCastException if the host is not a BaseActivity.
        return ((BaseActivity)this.getActivity()).getToolbar();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)   {
        super.onCreate(savedInstanceState);
        LogUtils.log(Log.DEBUG, getClass().getSimpleName(), "onCreate");
    }

    @Override
    public void onAttach(Activity activity)  {
        super.onAttach(activity);
        LogUtils.log(Log.DEBUG, getClass().getSimpleName(), "onAttach");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogUtils.log(Log.DEBUG, getClass().getSimpleName(), "onActivityCreated");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.log(Log.DEBUG, getClass().getSimpleName(), "onCreateView");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        LogUtils.log(Log.DEBUG, getClass().getSimpleName(), "onCreateAnimator");
        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    @Override
    public void onStart()    {
        super.onStart();
        LogUtils.log(Log.DEBUG, getClass().getSimpleName(), "onStart");
    }

    @Override
    public void onResume()  {
        super.onResume();
        LogUtils.log(Log.DEBUG, getClass().getSimpleName(), "onResume");
        // Orientation is set on the whole activity at each resume, so the last fragment to resume
        // decides it; fragments that are not portrait-only release the lock with UNSPECIFIED.
        getActivity().setRequestedOrientation(this.isPortraitOnly() ?
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        // Hosts other than BaseActivity get only the orientation change.
        if (!(getActivity() instanceof BaseActivity)) {
            return;
        }

        BaseActivity baseActivity = (BaseActivity) getActivity();

        if (usesBackArrow()) {
            baseActivity.enableBackArrow();
        }
        else {
            baseActivity.enableMenuIndicator();
        }

        baseActivity.setToolbarTitle(getFragmentTitle());
    }

    public boolean isAttachedToActivity() {
        return this.isAdded();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogUtils.log(Log.DEBUG, getClass().getSimpleName(), "onSaveInstanceState");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtils.log(Log.DEBUG, getClass().getSimpleName(), "onConfigurationChanged");
    }

    @Override
    public void onPause()   {
        super.onPause();
        LogUtils.log(Log.DEBUG, getClass().getSimpleName(), "onPause");
        // Passing null removes all pending callbacks and messages, not those of one token.
        getHandler().removeCallbacksAndMessages(null);
    }

    @Override
    public void onStop()    {
        super.onStop();
        LogUtils.log(Log.DEBUG, getClass().getSimpleName(), "onStop");
    }

    @Override
    public void onLowMemory()   {
        super.onLowMemory();
        LogUtils.log(Log.DEBUG, getClass().getSimpleName(), "onLowMemory");
    }

    @Override
    public void onDestroy()     {
        super.onDestroy();
        LogUtils.log(Log.DEBUG, getClass().getSimpleName(), "onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LogUtils.log(Log.DEBUG, getClass().getSimpleName(), "onDestroyView");
    }

    @Override
    public void onDetach()  {
        super.onDetach();
        LogUtils.log(Log.DEBUG, getClass().getSimpleName(), "onDetach");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        LogUtils.log(Log.DEBUG, getClass().getSimpleName(), "onCreateOptionsMenu");
    }

    public abstract boolean usesBackArrow();

    public abstract String getFragmentTitle();

    public abstract boolean isPortraitOnly();

}
