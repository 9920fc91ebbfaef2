/*
 * Serves as the container for the help pages: it owns a FragmentNavigator over its child fragment
 * manager, places the home page on first creation, and lets the activity push further pages and
 * pop them on back.
 */
package com.pelrinex.android.view.help;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrinex.android.base.BaseFragment;
import com.pelrinex.print.R;

public class HelpRootFragment extends BaseFragment {

    private FragmentNavigator navigator;
    private HelpHomeFragment homeFragment;
    private final int containerId;

    public HelpRootFragment() {
        containerId = R.id.fragmentContainer;
    }

    @Override
    public String getFragmentTitle() {
        return getString(R.string.activity_help_toolbar_title);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        navigator = new FragmentNavigator(getChildFragmentManager(), containerId);
        // On restore, the child manager brings back its own fragments, so adding the home page
        // again would place a second copy; homeFragment then stays null.
        if (savedInstanceState == null) {
            homeFragment = new HelpHomeFragment();
            // Not put on the back stack, so handleBackPress never pops the home page itself.
            navigator.replaceFragment(homeFragment, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_help_root, null, false);
        return contentView;
    }

    /**
     * navigator is set in onActivityCreated, so this must not be called before that callback has
     * run.
     */
    public void showFragment(Fragment fragment, boolean addToBackStack, boolean animate){
        navigator.replaceFragment(fragment, addToBackStack, animate);
    }

    public boolean handleBackPress() {
        // Returning true tells the activity the back press was used up by popping one page.
        if(navigator.getBackStackEntryCount() > 0) {
            navigator.popBackStack();
            return true;
        }
        return false;
    }

    @Override
    public boolean usesBackArrow() {
        return false;
    }

    @Override
    public boolean isPortraitOnly() {
        return false;
    }

}
