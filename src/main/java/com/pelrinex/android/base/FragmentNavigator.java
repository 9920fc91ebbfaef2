package com.pelrinex.android.base;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class FragmentNavigator {

    private FragmentManager fragmentManager;
    /**
     * Stays true until the next popOnce, however many replaces come first, so only one extra pop
     * is ever made.
     */
    private boolean pendingReplace = false;

    /**
     * Uses the fragment manager of the given activity.
     *
     * @param baseActivity any activity which extends {@link BaseActivity}
     */
    protected FragmentNavigator(BaseActivity baseActivity) {
        this.fragmentManager = baseActivity.getSupportFragmentManager();
    }

    protected void commitFragment(Fragment fragment, int frameLayoutResId,
                                  boolean addToBackStack, boolean isAnimated) {
        // A zero container id, a null fragment or a null manager commits nothing.
        if (frameLayoutResId == 0 || fragment == null || fragmentManager == null) {
            return;
        }

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if (addToBackStack) {
            // The class simple name is used as the back-stack name and as the tag, so fragments of
            // the same class share one tag.
            fragmentTransaction.addToBackStack(fragment.getClass().getSimpleName());
        }
        if (isAnimated) {
            fragmentTransaction.setCustomAnimations(
                    android.R.animator.fade_in, android.R.animator.fade_out,
                    android.R.animator.fade_in, android.R.animator.fade_out
            );
        }
        fragmentTransaction.replace(frameLayoutResId, fragment, fragment.getClass().getSimpleName());

        if (addToBackStack) {
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.commitNow();
        }
    }

    /**
     * Replaces the fragment showed to the user with a new one.
     * The parameters match the ones used by {@link #commitFragment}
     * In addition to that, pendingReplace is set to true,
     * to let {@link #popOnce} know that it needs to pop two times.
     *
     * @param fragment           The desired fragment ot be shown instead of the top one
     * @param frameLayoutResId   The fragment container idResource that exists in the activity
     * @param addToBackStack     If fragments have to be added to back stack.
     * @param isAnimated         If show animation for this fragment transaction
     */
    protected void replaceFragment(Fragment fragment, int frameLayoutResId,
                               boolean addToBackStack, boolean isAnimated) {
        pendingReplace = true;
        commitFragment(fragment, frameLayoutResId, addToBackStack, isAnimated);
    }

    /**
     * Checks if a container does not contain any fragment.
     *
     * @param frameLayoutResId the resource to test
     * @return if the container does NOT have a fragment
     */
    protected boolean isFragmentMissing(int frameLayoutResId) {
        return (fragmentManager.findFragmentById(frameLayoutResId) == null);
    }

    protected boolean isTopFragmentOf(Class fragment) {
        if (fragment == null) {
            return false;
        }

        String topFragmentTag = getTopFragmentTag();
        if (topFragmentTag == null) {
            return false;
        }

        // Case-insensitive simple-name match; same-named classes from different packages are
        // treated as equal.
        return topFragmentTag.equalsIgnoreCase(fragment.getSimpleName());
    }

    protected BaseFragment getTopFragment() {
        String topFragmentTag = getTopFragmentTag();
        if (topFragmentTag == null) {
            return null;
        }
        // Null when no fragment has the tag; the cast throws if the fragment is not a
        // BaseFragment.
        return (BaseFragment) fragmentManager.findFragmentByTag(topFragmentTag);
    }

    protected String getTopFragmentTag() {
        if (fragmentManager == null) {
            return null;
        }

        int stackSize = fragmentManager.getBackStackEntryCount();
        if (stackSize == 0) {
            return null;
        }

        // stackSize - 1 is the last index; with a size of 3, entry 2 is read.
        return fragmentManager.getBackStackEntryAt(stackSize - 1).getName();
    }

    @FunctionalInterface
    public interface OnPopBackStackListener {

        void onPopBackStack();

    }

    protected void popAllThen(OnPopBackStackListener listener) {
        if (listener != null && fragmentManager.getBackStackEntryCount() == 0) {
            listener.onPopBackStack();
            return;
        }
        if (listener != null) {
            // With entries to pop, the listener fires through notifyIfEmpty, that is, only once
            // the count reads zero, and is removed then.
            fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                @Override public void onBackStackChanged() { notifyIfEmpty(listener, this); }
            });
        }
        // remove all the backstack entries
        int size = fragmentManager.getBackStackEntryCount();
        // The loop is bounded by the starting size and rechecked on each pass, so no further call
        // is made once the count is zero.
        for (int i = 0; i < size; i++) {
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            }
        }
    }

    private void notifyIfEmpty(OnPopBackStackListener listener, FragmentManager.OnBackStackChangedListener self) {
        if (fragmentManager.getBackStackEntryCount() == 0) {
            fragmentManager.removeOnBackStackChangedListener(self);
            listener.onPopBackStack();
        }
    }

    /**
     * Pops the back stack once.
     * If pendingReplace is true, pops twice.
     */
    protected void popOnce() {
        if (pendingReplace) {
            pendingReplace = false;
            fragmentManager.popBackStack();
        }

        fragmentManager.popBackStack();
    }

    protected boolean isBackStackEmpty() {
        // Zero or below counts as empty.
        return fragmentManager.getBackStackEntryCount() <= 0;
    }

}
