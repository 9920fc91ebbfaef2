/*
 * Shows one static onboarding page whose layout resource id arrives in its arguments under
 * LAYOUT_REFERENCE_KEY. onCreate reads and stores the id, and onCreateView inflates it.
 */
package com.pelrinex.android.view.welcome;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class WelcomePageFragment extends Fragment {

    public static final String LAYOUT_REFERENCE_KEY = "layout_id";

    private int layoutId;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // A page created without arguments or without the key fails fast here, before any view is
        // inflated.
        if (args == null || !args.containsKey(LAYOUT_REFERENCE_KEY)) {
            throw new IllegalArgumentException("LAYOUT_REFERENCE_KEY has be to attached to Fragment");
        }
        layoutId = args.getInt(LAYOUT_REFERENCE_KEY);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // With a null root, the layout's top-level layout_ attributes are not applied; the pager
        // attaches the returned view itself.
        View layout = inflater.inflate(layoutId, null, false);
        return layout;
    }
}
