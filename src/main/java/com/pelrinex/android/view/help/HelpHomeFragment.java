/*
 * Shows the help home page with three tappable rows and turns each tap into a call on the hosting
 * activity, which must implement HelpHomeCallbacks. onAttach casts the activity to that interface,
 * onCreateView inflates the layout, looks up the three rows and registers this fragment as their
 * shared click listener, and onClick dispatches by comparing view ids. The fragment itself holds
 * no other state and does no navigation; the activity decides what each request does.
 */
package com.pelrinex.android.view.help;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelrinex.android.base.BaseFragment;
import com.pelrinex.print.R;

public class HelpHomeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Implemented by the activity that hosts this fragment; onAttach rejects any other activity.
     */
    public interface HelpHomeCallbacks {

        void onHowBreezyWorksRequested();
        void onKnowledgeBaseRequested();
        void contactSupport();

    }

    /**
     * Set in onAttach, so every click handler relies on the fragment having been attached first.
     */
    private HelpHomeCallbacks callbacks;

    private LinearLayout howBreezyWorksView;
    private LinearLayout browseKnowledgeBaseView;
    private LinearLayout contactSupportView;

    @Override
    public String getFragmentTitle() {
        return getString(R.string.activity_help_toolbar_title);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callbacks = (HelpHomeCallbacks) activity;
        } catch (ClassCastException e) {
            // Rethrown with a message naming both the activity class and this fragment class, so a
            // wrong host fails at attach time rather than on the first tap.
            throw new ClassCastException(activity.getClass().getSimpleName() + " Must implement Callbacks from " + this.getClass().getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout parameters from the XML are not resolved
        // against the container.
        View contentView = inflater.inflate(R.layout.fragment_help_home, null, false);

        howBreezyWorksView = (LinearLayout) contentView.findViewById(R.id.howBreezyWorks);
        browseKnowledgeBaseView = (LinearLayout) contentView.findViewById(R.id.browseKnowledgeBase);
        contactSupportView = (LinearLayout) contentView.findViewById(R.id.contactBreezySupport);
        // Must follow the three lookups, since it calls setOnClickListener on the fields they set.
        bindClickListeners();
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


    @Override
    public void onClick(View v) {
        // A click from any view whose id matches none of the three rows falls through every branch
        // and does nothing.
        int viewId = v.getId();
        // Row to callback: howBreezyWorks goes to onHowBreezyWorksRequested, browseKnowledgeBase to
        // onKnowledgeBaseRequested, and contactBreezySupport to contactSupport.
        if(howBreezyWorksView.getId() == viewId) {
            onHowBreezyWorksClicked();
        } else if(browseKnowledgeBaseView.getId() == viewId) {
            onKnowledgeBaseClicked();
        } else if(contactSupportView.getId() == viewId) {
            onContactSupportClicked();
        }
    }

    private void bindClickListeners(){
        howBreezyWorksView.setOnClickListener(this);
        browseKnowledgeBaseView.setOnClickListener(this);
        contactSupportView.setOnClickListener(this);
    }

    private void onHowBreezyWorksClicked() {
        callbacks.onHowBreezyWorksRequested();
    }

    private void onKnowledgeBaseClicked() {
        callbacks.onKnowledgeBaseRequested();
    }

    private void onContactSupportClicked() {
        callbacks.contactSupport();
    }

    @Override
    public boolean usesBackArrow() {
        // The home page shows no back arrow, unlike the walkthrough and knowledge base pages.
        return false;
    }

    @Override
    public boolean isPortraitOnly() {
        return false;
    }

}
