/*
 * Wraps one FragmentManager and one container id so callers can swap the fragment shown in that
 * container and step back through its back stack. replaceFragment builds a single transaction,
 * optionally records it on the back stack under the fragment's simple class name and adds fade
 * animations, then commits it; popBackStack pops only when an entry exists.
 */
package com.pelrinex.android.view.help;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class FragmentNavigator {
    private FragmentManager fragmentManager;
    private int containerId;

    public FragmentNavigator(FragmentManager fragmentManager, int containerId) {
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
    }

    protected void replaceFragment(Fragment fragment, boolean addToBackStack, boolean animate) {
        // A zero container id, a null fragment or a null manager makes the call a silent no-op.
        if(containerId == 0 || fragment == null || fragmentManager == null){
            return;
        }

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if(addToBackStack){
            fragmentTransaction.addToBackStack(fragment.getClass().getSimpleName());
        }
        
        if(animate){
            // The fade pair is given for both the forward direction and the pop direction.
            fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
        }
        
        fragmentTransaction.replace(containerId, fragment, fragment.getClass().getSimpleName());
        fragmentTransaction.commit();
    }
    
    protected void replaceFragment(Fragment fragment, boolean animate) {
    	replaceFragment(fragment, false, animate);
    }

    protected void popBackStack() {
        if(getBackStackEntryCount() > 0){
            fragmentManager.popBackStack();
        }
    }

    protected int getBackStackEntryCount() {
        return fragmentManager.getBackStackEntryCount();
    }
}
