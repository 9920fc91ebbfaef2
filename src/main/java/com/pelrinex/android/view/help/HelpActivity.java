/*
 * Hosts the help screens: it places one HelpRootFragment in its container, which holds the home
 * page and any pages pushed from it, and answers the home page's three requests through
 * HelpHomeCallbacks. A back press first pops the root fragment's own stack, and the toolbar back
 * action first walks back through the knowledge base's web history. Opening the walkthrough pages
 * and sending a support email are posted through a DebouncedHandler with a delay of 200, while the
 * knowledge base is opened at once.
 */
package com.pelrinex.android.view.help;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelrinex.android.base.BaseActivity;
import com.pelrinex.android.base.DebouncedHandler;
import com.pelrinex.android.support.SupportHelper;
import com.pelrinex.android.view.navigation.NavigationItemType;
import com.pelrinex.print.R;
import com.pelrinex.print.error.GenericException;
import com.pelrinex.print.util.DeviceInfo;
import com.pelrinex.print.util.UiHelper;

public class HelpActivity extends BaseActivity implements HelpHomeFragment.HelpHomeCallbacks {

    public static void startHelp(Context context) {
        Intent intent = new Intent(context, HelpActivity.class);
        // NEW_TASK together with CLEAR_TASK starts this activity as the only one in its task, and
        // NEW_TASK also allows starting from a Context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    private int containerId;
    private HelpRootFragment rootFragment;
    /**
     * Set only by onKnowledgeBaseRequested; it stays null until the knowledge base has been
     * opened.
     */
    private KnowledgeBaseFragment knowledgeBaseFragment;
    private DebouncedHandler delayedRunner;

    @Override
    public NavigationItemType getNavigationItem() {
        return NavigationItemType.HELP;
    }

    @Override
    public String getScreenTitle() {
        return getString(R.string.activity_help_toolbar_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        transitionDelay = 400;
        delayedRunner = new DebouncedHandler();

        containerId = R.id.fragmentContainer;
        // A restored activity keeps its restored root fragment, which holds the pages.
        Fragment restored = getSupportFragmentManager().findFragmentById(containerId);
        rootFragment = restored instanceof HelpRootFragment ? (HelpRootFragment) restored : new HelpRootFragment();
        replaceFragmentIfPresent(rootFragment,containerId,true);
    }

    @Override
    public void onBackPressed() {
        // Returns before calling super when the root fragment popped one of its own pages, so the
        // activity closes only once that stack is empty.
        if(rootFragment.handleBackPress()){
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void handleBackNavigation() {
        // isAdded skips a knowledge base fragment that is no longer attached; only when it has no
        // earlier page does the call fall through to onBackPressed.
        if(knowledgeBaseFragment != null && knowledgeBaseFragment.isAdded() && knowledgeBaseFragment.goBackInHistory()){
            return;
        }
        onBackPressed();
    }

    private void showHowBreezyWorks() {
        rootFragment.showFragment(new HowBreezyWorksFragment(), true, true);
    }

    @Override
    public void onHowBreezyWorksRequested() {
        delayedRunner.postDelayedReplacing(() -> showHowBreezyWorks(), 200);
    }

    @Override
    public void onKnowledgeBaseRequested() {
        // The returned fragment is kept so handleBackNavigation can consult its web history.
        knowledgeBaseFragment = SupportHelper.create(this).showHelpCenter();
    }

    @Override
    public void contactSupport() {
        // Goes through delayedRunner with 200, the same as onHowBreezyWorksRequested.
        delayedRunner.postDelayedReplacing(()-> sendSupportEmail(), 200);
    }

    private void sendSupportEmail() {
        try {
            DeviceInfo.sendSupportEmail(HelpActivity.this);
        } catch (GenericException e) {
            // A GenericException from sending the email is turned into a dialog saying no email
            // application was found, instead of being propagated.
            UiHelper.showInfoDialog(HelpActivity.this, getString(R.string.error), getString(R.string.no_email_application_found));
        }
    }
}
