/*
 * Shows a swipeable set of three static walkthrough pages with a circle page indicator tied to the
 * pager. onCreateView builds the three page fragments, each told through its arguments which
 * layout to inflate, then sets a state-saving pager adapter on the pager and binds the indicator
 * to it. The inner adapter reads the outer pages list, so createPages must run before setupPager,
 * and the list is rebuilt each time the view is created.
 */
package com.pelrinex.android.view.help;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrinex.android.base.BaseFragment;
import com.pelrinex.print.R;
import com.pelrinex.print.view.custom.CustomCirclePageIndicator;

import java.util.ArrayList;

public class HowBreezyWorksFragment extends BaseFragment {


    private ViewPager pager;
    /**
     * Rebuilt on every onCreateView; the adapter's positions index straight into it.
     */
    private ArrayList<Fragment> pages;
    private WelcomePagerAdapter pagerAdapter;
    private CustomCirclePageIndicator pageIndicator;

    @Override
    public String getFragmentTitle() {
        return getString(R.string.how_breezy_works);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_how_breezy_works, null, false);
        pager = (ViewPager) contentView.findViewById(R.id.pager);
        pageIndicator = (CustomCirclePageIndicator) contentView.findViewById(R.id.pageIndicator);
        createPages();
        setupPager();

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void createPages() {
        pages = new ArrayList<>();

        // Each step carries its layout id under LAYOUT_REFERENCE_KEY; WelcomePageSupportFragment
        // throws in onCreate when the key is missing.
        WelcomePageSupportFragment step1 = new WelcomePageSupportFragment();
        Bundle step1Args = new Bundle();
        step1Args.putInt(WelcomePageSupportFragment.LAYOUT_REFERENCE_KEY, R.layout.print_any_document_fragment_layout);
        step1.setArguments(step1Args);

        WelcomePageSupportFragment step2 = new WelcomePageSupportFragment();
        Bundle step2Args = new Bundle();
        step2Args.putInt(WelcomePageSupportFragment.LAYOUT_REFERENCE_KEY, R.layout.print_any_printer_layout);
        step2.setArguments(step2Args);

        WelcomePageSupportFragment step3 = new WelcomePageSupportFragment();
        Bundle step3Args = new Bundle();
        step3Args.putInt(WelcomePageSupportFragment.LAYOUT_REFERENCE_KEY, R.layout.print_anywhere_layout);
        step3.setArguments(step3Args);


        // Add order is page order: step1 at position 0, step2 at 1 and step3 at 2.
        pages.add(step1);
        pages.add(step2);
        pages.add(step3);
    }


    private void setupPager(){
        // Built on getChildFragmentManager(), so the pages are held by this fragment.
        pagerAdapter = new WelcomePagerAdapter(getChildFragmentManager());
        pager.setAdapter(pagerAdapter);
        pageIndicator.setViewPager(pager);
    }

    @Override
    public boolean usesBackArrow() {
        // Unlike the home page, this page asks for a back arrow.
        return true;
    }

    @Override
    public boolean isPortraitOnly() {
        return false;
    }

    /**
     * An inner class so it can read pages; FragmentStatePagerAdapter may destroy page fragments
     * that leave the screen and keep only their saved state.
     */
    public class WelcomePagerAdapter extends FragmentStatePagerAdapter {

        public WelcomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the pre-built instance instead of creating one, so position p always maps to
            // the same fragment object held in pages.
            return pages.get(position);
        }

        @Override
        public int getCount() {
            // Three, with the list that createPages builds.
            return pages.size();
        }
    }

}
