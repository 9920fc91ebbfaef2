package com.pelrinex.android.support;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.pelrinex.android.base.BaseActivity;
import com.pelrinex.android.view.help.HelpRootFragment;
import com.pelrinex.android.view.help.KnowledgeBaseFragment;
import com.pelrinex.print.R;

/**
 * Opens the in-app help centre, the knowledge base, for an activity.
 */
public class SupportHelper {

    private final Activity activity;

    private SupportHelper(Activity activity) {
        this.activity = activity;
    }

    public static SupportHelper create(Activity activity) {
        return new SupportHelper(activity);
    }

    /**
     * Inside help, the knowledge base joins the help pages' own back stack; elsewhere it is pushed
     * onto the screen's fragment container.
     */
    public KnowledgeBaseFragment showHelpCenter() {
        KnowledgeBaseFragment fragment = new KnowledgeBaseFragment();
        Fragment current = activity instanceof FragmentActivity
                ? ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) : null;
        if (current instanceof HelpRootFragment) {
            ((HelpRootFragment) current).showFragment(fragment, true, true);
        } else if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).pushFragment(fragment, R.id.fragmentContainer, true, true);
        }
        return fragment;
    }
}
