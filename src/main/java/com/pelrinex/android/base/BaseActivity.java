/*
 * Base for the app's screens that ties together the toolbar, a left navigation drawer with an
 * optional right printer-filter drawer, a fragment back stack held by FragmentNavigator,
 * action-mode toolbar hiding and sign-out. onCreate builds the helpers, setContentView(int) finds
 * the toolbar, and onPostCreate sets up the drawer, which only works once the toolbar has been
 * found, so subclasses must inflate their layout through setContentView(int) before onPostCreate
 * runs. Drawer open, close and drag events fan out to two listener hubs, printerWorkController and
 * navigationController. A local token-invalidation broadcast, listened for only between onResume
 * and onPause, triggers sign-out.
 */
package com.pelrinex.android.base;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.pelrinex.android.gcm.GcmRegistrar;
import com.pelrinex.android.oauth.OAuthTokenRefresher;
import com.pelrinex.android.view.admin.AdminActivity;
import com.pelrinex.android.view.document.website.PrintWebsiteFragment;
import com.pelrinex.android.view.fax.FaxActivity;
import com.pelrinex.android.view.help.HelpActivity;
import com.pelrinex.android.view.history.HistoryActivity;
import com.pelrinex.android.view.home.PrintActivity;
import com.pelrinex.android.view.navigation.NavigationDrawerFragment;
import com.pelrinex.android.view.navigation.NavigationEventDispatcher;
import com.pelrinex.android.view.navigation.NavigationEventListener;
import com.pelrinex.android.view.navigation.NavigationItemType;
import com.pelrinex.android.view.printer.network.PrinterNetworkFragment;
import com.pelrinex.android.view.printer.work.PrinterLifecycleListener;
import com.pelrinex.android.view.printer.work.PrinterListenerHub;
import com.pelrinex.android.view.settings.SettingsActivity;
import com.pelrinex.android.view.toolbar.BreezyToolbar;
import com.pelrinex.android.view.welcome.WelcomeActivity;
import com.pelrinex.android.view.zephyr.ZephyrActivity;
import com.pelrinex.print.R;
import com.pelrinex.print.oauth.OAuthManager;
import com.pelrinex.print.util.LogUtils;
import com.pelrinex.print.util.UiHelper;
import com.pelrinex.print.view.custom.DarkBackgroundProgressBar;

public abstract class BaseActivity extends AppCompatActivity implements DrawerLayout.DrawerListener,
        NavigationDrawerFragment.OnNavigationItemSelectedListener {

    /**
     * Shared by every instance and added to a fixed 50 ms to give the navigation-icon animation's
     * start delay, so a value of 100 starts it after 150 ms.
     */
    public static int transitionDelay;

    /**
     * Remembers which navigation icon is showing, so enableBackArrow and enableMenuIndicator
     * animate only on an actual change.
     */
    private enum ToolbarMode { MENU, BACK_ARROW };

    private Handler handler;
    private DrawerLayout drawerLayout;
    private BreezyToolbar toolbar;
    private ActionBarDrawerToggle drawerToggle;
    private NavigationEventDispatcher navigationController;
    private PrinterListenerHub printerWorkController;
    private FragmentNavigator fragmentStack;
    private DarkBackgroundProgressBar progressBar;
    /**
     * Created when registering on resume and set back to null after unregistering on pause.
     */
    private BaseActivity.TokenInvalidationReceiver tokenReceiver;

    private OAuthTokenRefresher oauthRefresher;
    private GcmRegistrar gcmRegistrar;
    /**
     * True when setupDrawer finds a fragment with the printerFilter id; only then do the
     * right-side drawer checks, closes and locks take place.
     */
    private boolean hasPrinterFilter = false;
    /**
     * Set and cleared together with actionMode by the support action-mode callbacks; onBackPressed
     * uses them to end an active mode before anything else.
     */
    private boolean inActionMode = false;
    private ActionMode actionMode = null;
    private ToolbarMode toolbarMode = ToolbarMode.MENU;

    @Override
    @TargetApi(21)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.log(Log.DEBUG, getClass().getSimpleName(), "onCreate");
        // Fades in on entry; finish applies the same pair on exit.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        fragmentStack = new FragmentNavigator(this);
        handler = new Handler();
        printerWorkController = new PrinterListenerHub();
        navigationController = new NavigationEventDispatcher();
        oauthRefresher = new OAuthTokenRefresher();
        gcmRegistrar = new GcmRegistrar();
        // Runs on every creation, so each new instance asks the registrar to register again.
        this.registerForPush();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onBackPressed() {
        // Back is consumed by the first case that applies: an active action mode is finished, else
        // an open drawer is closed, else one fragment is popped, and only with all three absent
        // does the default back handling run. For example, with the left drawer open and two
        // fragments stacked, the first press closes the drawer and the second pops a fragment.
        if (isActionModeActive()) {
            actionMode.finish();
        }
        else if (hasDrawer() && isDrawerOpen()) {
            closeDrawers();
        } else if (!fragmentStack.isBackStackEmpty()) {
            fragmentStack.popOnce();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        LogUtils.log(Log.DEBUG, getClass().getSimpleName(), "setContentView");
        // Runs after inflation so findViewById can locate the toolbar in the new layout.
        setupToolbar();
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        LogUtils.log(Log.DEBUG, getClass().getSimpleName(), "onRestart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.log(Log.DEBUG, getClass().getSimpleName(), "onResume");
        if (toolbar != null && getToolbar() != null) {
            toolbar.setTitle(getScreenTitle());
        }
        // Paired with the unregister in onPause, so invalidation broadcasts are handled only while
        // this screen is in the foreground.
        this.registerTokenReceiver();
        // Each resume gives the refresher a chance to send a heartbeat; whether one is due is
        // decided inside it.
        this.oauthRefresher.sendHeartbeatIfDue();
    }

    @Override
    protected void onStart() {
        LogUtils.log(Log.DEBUG, getClass().getSimpleName(), "onStart");
        super.onStart();
    }

    @Override
    protected void onPause() {
        LogUtils.log(Log.DEBUG, getClass().getSimpleName(), "onPause");
        super.onPause();
        this.unregisterTokenReceiver();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        LogUtils.log(Log.DEBUG, getClass().getSimpleName(), "onPostCreate");
        super.onPostCreate(savedInstanceState);
        // Drawer setup runs here rather than in onCreate because it needs the toolbar that
        // setContentView found.
        this.setupDrawer();
        View v = findViewById(R.id.main_content);
        if (v != null) {
            // The main content starts fully transparent and fades to opaque over 250 ms; layouts
            // without main_content skip the fade.
            v.setAlpha(0);
            v.animate().alpha(1).setDuration(250);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        LogUtils.log(Log.DEBUG, getClass().getSimpleName(), "onNewIntent");
        super.onNewIntent(intent);
    }

    private void registerTokenReceiver() {
        if (this.tokenReceiver == null)   {
            // Reuses an existing receiver; after onPause it is null, so each resume registers a
            // fresh one.
            this.tokenReceiver = new BaseActivity.TokenInvalidationReceiver();
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(
                this.tokenReceiver, new IntentFilter("Breezy_Print_Token_Invalidation_Action"));
    }

    private void unregisterTokenReceiver() {
        if (this.tokenReceiver != null)   {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.tokenReceiver);
            this.tokenReceiver = null;
        }
    }


    private void registerForPush() {
        this.gcmRegistrar.register();
    }

    public OAuthManager getOAuthManager() {
        return OAuthManager.getInstance();
    }

    protected boolean isDrawerOpen() {
        // With a printer filter, either side being open counts; without one, only the left drawer
        // is checked and a right drawer is ignored.
        return drawerLayout != null && (hasPrinterFilter ? drawerLayout.isDrawerOpen(Gravity.LEFT)
                || drawerLayout.isDrawerOpen(Gravity.RIGHT) : drawerLayout.isDrawerOpen(Gravity.LEFT));
    }

    protected boolean hasDrawer() {
        return drawerLayout != null;
    }

    protected boolean isEndDrawerOpen() {
        return drawerLayout != null && hasPrinterFilter && drawerLayout.isDrawerOpen(Gravity.RIGHT);
    }

    protected void closeDrawers() {
        if (drawerLayout != null) drawerLayout.closeDrawer(Gravity.LEFT);
        // The right drawer is closed only when the printer filter exists, matching isDrawerOpen.
        if (drawerLayout != null && hasPrinterFilter) drawerLayout.closeDrawer(Gravity.RIGHT);
    }

    public BreezyToolbar getToolbar() {
        // Looks the toolbar up again if none was found earlier, such as when called before
        // setContentView; it still returns null for layouts without one.
        if (toolbar == null)   {
            this.setupToolbar();
        }

        return toolbar;
    }

    private void setupToolbar() {
        toolbar = (BreezyToolbar) findViewById(R.id.breezy_toolbar);
        if (toolbar == null) {
            return;
        }

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
    }

    public void refreshToolbarTitle() {
        if (toolbar != null) {
            toolbar.setTitle(getScreenTitle());
        }
    }

    public void setToolbarTitle(String title) {
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    public void setupDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Without both views the method returns before creating the toggle or adding this activity
        // as drawer listener, so drawer events never reach this class.
        if (drawerLayout == null || toolbar == null) {
            return;
        }

        this.hasPrinterFilter = getFragmentManager().findFragmentById(R.id.printerFilter) != null;
        // The toggle binds the drawer to the toolbar's navigation icon and draws the
        // hamburger-to-arrow shape that animateNavigationIcon later drives.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.close);
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerLayout.addDrawerListener(this);
        // syncState makes the icon match whether the drawer is currently open.
        drawerToggle.syncState();
    }


    public void lockDrawers() {
        // Only the right drawer is locked closed, and only when a printer filter exists; the left
        // drawer is untouched.
        if (drawerLayout == null || !hasPrinterFilter) {
            return;
        }

        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
    }

    public void disableDrawerIndicator() {
        if (drawerToggle != null) {
            // Hides both the drawer icon and the up button and locks every drawer closed, leaving
            // no navigation icon.
            drawerToggle.setDrawerIndicatorEnabled(false);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    public void enableBackArrow() {
        // The icon animates only on a switch away from MENU, so repeated calls from fragment
        // resumes don't replay it.
        if (toolbarMode != BaseActivity.ToolbarMode.BACK_ARROW)   {
            toolbarMode = BaseActivity.ToolbarMode.BACK_ARROW;
            this.animateNavigationIcon(true);
        }

        if (drawerLayout != null) {
            // Locking all drawers closed stops a swipe from opening the navigation drawer while
            // the back arrow shows.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        if (toolbar != null) {
            // Replaces the drawer-opening click with back navigation.
            toolbar.setNavigationOnClickListener(income -> onNavigationClicked(income));
        }
    }

    private void onNavigationClicked(View income)  {
        // Three cases route the click to handleBackNavigation: the toolbar's print-website bar is
        // visible, this activity's simple class name equals HelpActivity's, or the top fragment is
        // a PrinterNetworkFragment; every other screen treats the click as a back press.
        if (this.toolbar.isPrintWebsiteToolbarVisible() ||
                (this.getClass().getSimpleName().equals(HelpActivity.class.getSimpleName())) ||
                hasFragment(PrinterNetworkFragment.class)) {
            handleBackNavigation();
        } else {
            onBackPressed();
        }
    }

    /**
     * Empty here, so on the three screens above the arrow click does nothing unless the subclass
     * overrides this.
     */
    public void handleBackNavigation() {

    }

    public void enableMenuIndicator() {
        // Reverses the arrow animation only when leaving BACK_ARROW mode.
        if (toolbarMode != ToolbarMode.MENU) {
            this.animateNavigationIcon(false);
            toolbarMode = ToolbarMode.MENU;
        }

        if (drawerLayout != null) {
            // Unlocks all drawers and turns the toggle indicator back on; the click listener below
            // then opens or closes the left drawer.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            drawerToggle.setDrawerIndicatorEnabled(true);
        }

        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(income -> toggleDrawer(income));
        }
    }

    private void toggleDrawer(View income) {
        if (drawerLayout == null) {
            return;
        }
        // Only the left drawer is toggled here.
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            drawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    private void animateNavigationIcon(boolean backArrow) {
        if (drawerLayout == null) {
            return;
        }
        // Drives the toggle's slide offset instead of moving a drawer: 0 draws the hamburger and 1
        // the arrow, so backArrow animates 0 to 1 and the reverse animates 1 to 0 over 220 ms.
        // With no drawer there is nothing to draw, so it returns early.
        float start = 1.0f;
        float end = 0.0f;

        if (backArrow) {
            start = 0.0f;
            end = 1.0f;
        }

        ValueAnimator anim = ValueAnimator.ofFloat(start, end);
        anim.setInterpolator(new DecelerateInterpolator());

        anim.addUpdateListener(income -> onNavigationIconAnimated(income));

        anim.setDuration(220);
        anim.setStartDelay(transitionDelay + 50);
        anim.start();
    }

    private void onNavigationIconAnimated(ValueAnimator income) {
        float slideOffset = (Float) income.getAnimatedValue();
        // Feeding the offset to onDrawerSlide morphs the icon without the drawer itself moving.
        drawerToggle.onDrawerSlide(drawerLayout, slideOffset);
    }

    @Override
    public void onNavigationItemSelected(NavigationItemType item) {
        // Choosing the current screen only calls closeDrawers and starts nothing.
        if (item == getNavigationItem()) {
            closeDrawers();
        } else {
            // Navigation waits 350 ms while the left drawer closes right away, so the closing
            // animation plays before the next activity starts.
            handler.postDelayed(() -> navigateAfterDelay(item), 350);
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    private void navigateAfterDelay(NavigationItemType item) {
        navigateTo(item);
    }

    private void navigateTo(NavigationItemType item) {
        // Every listed item except USER and SIGN_OUT starts its activity and finishes this one;
        // USER does nothing, and unlisted items only close the drawers.
        switch (item) {
            case USER:
                break;
            case PRINT:
                PrintActivity.start(this);
                finish();
                break;
            case FAX:
                FaxActivity.start(this);
                finish();
                break;
            case HISTORY:
                HistoryActivity.start(this);
                finish();
                break;
            case SETTINGS:
                SettingsActivity.start(this);
                finish();
                break;
            case ZEPHYR:
                ZephyrActivity.start(this);
                finish();
                break;
            case HELP:
                HelpActivity.startHelp(this);
                finish();
                break;
            // Sign-out does not finish here; finishSignOut finishes after the delay.
            case SIGN_OUT:
                signOut();
                break;
            case ADMIN:
                AdminActivity.start(this);
                finish();
                break;
            default:
                closeDrawers();
                break;
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        // Forwarding keeps the toggle icon in step with a drawer the user drags.
        drawerToggle.onDrawerSlide(drawerView, slideOffset);
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // An open right drawer resumes the printer listeners; otherwise the left drawer shows the
        // app name as title and notifies navigation listeners.
        if (isEndDrawerOpen()) {
            printerWorkController.dispatchResume();
        } else {
            setToolbarTitle(getString(R.string.breezy));
            navigationController.notifyDrawerOpened();
        }
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        // The closed drawer is told apart by view id: the printer filter stops printer listeners,
        // and any other restores the screen title and notifies navigation listeners.
        if (drawerView.getId() != R.id.printerFilter) {
            refreshToolbarTitle();
            navigationController.notifyDrawerClosed();
        } else {
            printerWorkController.dispatchStop();
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        drawerToggle.onDrawerStateChanged(newState);

        // While a drawer moves, an already open drawer means it is closing, so printer listeners
        // pause; otherwise one is opening, so they start and navigation listeners hear it is
        // opening. A drag followed by settling can send these calls twice for one gesture.
        if (newState == DrawerLayout.STATE_SETTLING || newState == DrawerLayout.STATE_DRAGGING) {
            if (isDrawerOpen()) {
                printerWorkController.dispatchPause();
            } else {
                printerWorkController.dispatchStart();
                navigationController.notifyDrawerOpening();
            }
        }
    }


    public void addPrinterLifecycleListener(PrinterLifecycleListener listener) {
        printerWorkController.addListener(listener);
    }

    public void registerNavigationListener(NavigationEventListener listener) {
        navigationController.addListener(listener);
    }

    public void unregisterNavigationListener(NavigationEventListener listener) {
        navigationController.removeListener(listener);
    }

    public void pushFragment(Fragment fragment, int id, boolean animate, boolean addToBackStack) {
        fragmentStack.commitFragment(fragment, id, animate, addToBackStack);
    }

    public void showFragment(Fragment fragment, int id, boolean triggersListener) {
        fragmentStack.replaceFragment(fragment, id, true, triggersListener);
    }

    public void replaceFragmentIfPresent(Fragment fragment, int id, boolean triggersListener) {
        // Commits without animation only when the navigator reports no fragment in the container;
        // triggersListener goes in the fourth argument, the slot pushFragment fills with
        // addToBackStack.
        if (fragmentStack.isFragmentMissing(id)) {
            fragmentStack.commitFragment(fragment, id, false, triggersListener);
        }
    }

    public boolean hasFragment(Class aClass) {
        return fragmentStack.isTopFragmentOf(aClass);
    }

    public boolean isFragmentStackEmpty() {
        return fragmentStack.isBackStackEmpty();
    }

    public String getCurrentFragmentTitle() {
        BaseFragment fragment = fragmentStack.getTopFragment();
        // Null when the navigator has no top fragment.
        return fragment == null ? null : fragment.getFragmentTitle();
    }

    public void popToRoot() {
        // Pops the whole stack with no callback; runOnHome does the same and then calls the given
        // listener.
        fragmentStack.popAllThen(null);
    }

    public void runOnHome(FragmentNavigator.OnPopBackStackListener onPopStackListener) {
        fragmentStack.popAllThen(onPopStackListener);
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        super.onSupportActionModeStarted(mode);
        // Flags must be set before updateToolbarForActionMode reads them.
        this.inActionMode = true;
        this.actionMode = mode;
        this.updateToolbarForActionMode();
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
        super.onSupportActionModeFinished(mode);
        this.inActionMode = false;
        this.actionMode = null;
        // Flags are cleared before the update so the toolbar is shown again.
        this.updateToolbarForActionMode();
    }

    public boolean isActionModeActive() {
        return this.inActionMode;
    }

    private void updateToolbarForActionMode()   {
        if (this.toolbar == null)   {
            return;
        }

        // The toolbar hides only during action mode on screens that allow it; both hide and show
        // are called with false.
        if (this.canHideToolbarInActionMode() && this.isActionModeActive()) {
            this.toolbar.hideToolbar(false);
        } else {
            this.toolbar.showToolbar(false);
        }
    }

    private boolean canHideToolbarInActionMode() {
        // Action mode keeps the toolbar visible when a PrintWebsiteFragment is on top or this is a
        // HistoryActivity.
        if (this.fragmentStack.getTopFragment() instanceof PrintWebsiteFragment) {
            return false;
        }

        return  !(this instanceof HistoryActivity);
    }

    public abstract String getScreenTitle();

    public abstract NavigationItemType getNavigationItem();

    public void showProgressBar() {
        // The bar is looked up on each show; hide uses the last one found, so hiding before any
        // show does nothing.
        progressBar = (DarkBackgroundProgressBar) findViewById(R.id.progress_bar);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void signOut() {
        // Sign-out locks the drawers, shows progress and logs out, then after 2000 ms hides
        // progress, opens the welcome screen and finishes. Both the navigation item and the token
        // receiver come here.
        if (drawerLayout != null) drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        showProgressBar();
        getOAuthManager().logout();
        handler.postDelayed(() -> finishSignOut(), 2000);
    }

    private void finishSignOut() {
        hideProgressBar();
        WelcomeActivity.start(this, null);
        finish();
    }

    /**
     * An inner, non-static class, so onReceive can show the dialog on this activity and call its
     * signOut.
     */
    private class TokenInvalidationReceiver extends BroadcastReceiver    {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // The action must match the filter string registered in registerTokenReceiver.
                if (intent.getAction().equals("Breezy_Print_Token_Invalidation_Action"))   {
                    UiHelper.showTokenInvalidDialog(BaseActivity.this);
                    signOut();
                }
            }
        }
    }

}
