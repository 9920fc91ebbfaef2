/*
 * Inflates one walkthrough page whose layout id arrives in its arguments under
 * LAYOUT_REFERENCE_KEY and is read once in onCreate.
 */
package com.pelrinex.android.view.help;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class WelcomePageSupportFragment extends Fragment{
    public static final String LAYOUT_REFERENCE_KEY = "layout_id";
    private int layoutId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Missing arguments or a missing key fail fast in onCreate with IllegalArgumentException,
        // before any view is inflated.
        if(arguments != null && arguments.containsKey(LAYOUT_REFERENCE_KEY)) {
            layoutId = arguments.getInt(LAYOUT_REFERENCE_KEY);
        }else {
            throw new IllegalArgumentException("LAYOUT_REFERENCE_KEY has be to attached to Fragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // layoutId is set in onCreate, which always runs before onCreateView.
        return inflater.inflate(layoutId, null, false);

    }

}
