/*
 * Shows a four-page onboarding carousel with sign-in and register buttons to users who are not
 * authenticated. Authenticated users are sent straight on to the fax or print screen with the
 * launch extras, and this screen closes. onCreate makes that routing choice first, and only when
 * login is needed does it bind views, build the pages, set up the pager and attach listeners. The
 * pager adapter reads the activity's fragments list, so buildPages must run before setupPager. A
 * button click checks connectivity, writes a "command" value into the shared extras bundle and
 * opens the login screen with it.
 */
package com.pelrinex.android.view.welcome;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.pelrinex.android.base.BaseActivity;
import com.pelrinex.print.gcm.GcmManager;
import com.pelrinex.android.view.fax.FaxActivity;
import com.pelrinex.android.view.home.PrintActivity;
import com.pelrinex.android.view.login.LoginActivity;
import com.pelrinex.android.view.navigation.NavigationItemType;
import com.pelrinex.print.R;
import com.pelrinex.print.gcm.NotificationAction;
import com.pelrinex.print.models.ConnectionType;
import com.pelrinex.print.models.PrintTarget;
import com.pelrinex.print.oauth.OAuthManager;
import com.pelrinex.print.util.NetworkUtils;
import com.pelrinex.print.util.UiHelper;
import com.pelrinex.print.view.custom.CustomCirclePageIndicator;

import java.util.ArrayList;

public class WelcomeActivity extends BaseActivity implements View.OnClickListener {

    private ViewPager pager;

    private CustomCirclePageIndicator pageIndicator;

    private Button signInButton;
    private Button registerButton;

    private Bundle intentExtras;

    /**
     * The NEW_TASK and CLEAR_TASK flags let this be called from a non-activity context and clear
     * the task's existing back stack; a null extras bundle is simply not attached.
     */
    public static void start(final Context context, final Bundle extras) {
        final Intent intent = new Intent(context, WelcomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);

        intentExtras = getIntent().getExtras();

        // The screen finishes after forwarding so Back from the fax or print screen does not
        // return here; the early return skips building views that would never be shown.
        if (OAuthManager.isAuthenticated()) {
            if (shouldOpenFax(intentExtras)) {
                FaxActivity.startWithExtras(this, intentExtras);
            } else {
                PrintActivity.startWithExtras(this, intentExtras);
            }
            finish();
            return;
        }

        bindViews();
        buildPages();
        setupPager();
        setClickListeners();
    }

    /**
     * Returns true when the extras hold a fax print target together with the upload-service
     * navigation action, or when they carry the inbound-fax notification action. Example: a FAX
     * target with no navigation action and no notification action gives false, so the print screen
     * opens.
     */
    private boolean shouldOpenFax(Bundle intentExtras) {
        if (intentExtras == null) {
            return false;
        }
        boolean isLaunchedByNotification = intentExtras.getString("Activity_Navigation_Actions") != null
                && "extra_action_navigated_from_Upload_Service".equals(intentExtras.getString("Activity_Navigation_Actions"));

        PrintTarget targetChoosed = (PrintTarget) intentExtras.getSerializable("navigation_extras_selected_print_target");
        boolean targetIsFax = (targetChoosed != null && ConnectionType.FAX == targetChoosed.getPrintTargetType());
        boolean hasInboundFaxAction = GcmManager.isNotificationAction(intentExtras, NotificationAction.VIEW_INBOUND_FAX_DOCUMENT);

        return (targetIsFax && isLaunchedByNotification) || hasInboundFaxAction;
    }

    /**
     * Null until buildPages fills it with four pages; the adapter reads this list directly.
     */
    private ArrayList<Fragment> fragments;

    @Override
    public NavigationItemType getNavigationItem() {
        return NavigationItemType.INVALID;
    }

    @Override
    public String getScreenTitle() {
        return "";
    }

    private void buildPages() {
        fragments = new ArrayList<>();
        WelcomePageFragment fragment1 = new WelcomePageFragment();
        Bundle bundle = new Bundle();

        bundle.putInt(WelcomePageFragment.LAYOUT_REFERENCE_KEY, R.layout.activity_welcome_splash_fragment);
        fragment1.setArguments(bundle);

        WelcomePageFragment fragment2 = new WelcomePageFragment();
        Bundle bundle2 = new Bundle();
        bundle2.putInt(WelcomePageFragment.LAYOUT_REFERENCE_KEY, R.layout.print_any_document_fragment_layout);
        fragment2.setArguments(bundle2);

        WelcomePageFragment fragment3 = new WelcomePageFragment();
        Bundle bundle3 = new Bundle();
        bundle3.putInt(WelcomePageFragment.LAYOUT_REFERENCE_KEY, R.layout.print_any_printer_layout);
        fragment3.setArguments(bundle3);

        WelcomePageFragment fragment4 = new WelcomePageFragment();
        Bundle bundle4 = new Bundle();
        bundle4.putInt(WelcomePageFragment.LAYOUT_REFERENCE_KEY, R.layout.print_anywhere_layout);
        fragment4.setArguments(bundle4);

        fragments.add(fragment1);
        fragments.add(fragment2);
        fragments.add(fragment3);
        fragments.add(fragment4);
    }

    private void bindViews() {
        pageIndicator = (CustomCirclePageIndicator) findViewById(R.id.pageIndicator);
        pager = (ViewPager) findViewById(R.id.pager);
        signInButton = (Button) findViewById(R.id.signInButton);
        registerButton = (Button) findViewById(R.id.registerButton);
    }

    private void setClickListeners() {
        signInButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
    }

    private void setupPager() {
        // Uses the platform fragment manager, matching the platform Fragment type of the pages and
        // the v13 adapter.
        pagerAdapter = new WelcomePagerAdapter(getFragmentManager());
        pager.setAdapter(pagerAdapter);
        pageIndicator.setViewPager(pager);
    }

    private WelcomePagerAdapter pagerAdapter;

    /**
     * Offline clicks only show a dialog. Otherwise the activity's extras bundle is created if the
     * launch had none, and it is reused across clicks. Each click overwrites "command": sign-in
     * and then register leaves the register value. A view matching neither button keeps whatever
     * command is already there.
     */
    @Override
    public void onClick(final View v) {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            UiHelper.showInfoDialog(this, getString(R.string.no_internet_connection_title), getString(R.string.no_internet_connection_message));
            return;
        }

        final int viewId = v.getId();

        final Intent intent = new Intent(this, LoginActivity.class);
        if (intentExtras == null) {
            intentExtras = new Bundle();
        }
        if (viewId == signInButton.getId()) {
            intentExtras.putString("command", "login_commmand");
        } else if (viewId == registerButton.getId()) {
            intentExtras.putString("command", "register_commmand");
        }
        intent.putExtras(intentExtras);
        startActivity(intent);
    }

    /**
     * getItem returns the stored instance for each position, so the page count and order follow
     * the fragments list built in buildPages.
     */
    public class WelcomePagerAdapter extends android.support.v13.app.FragmentStatePagerAdapter {
        public WelcomePagerAdapter(final FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(final int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }
}
