/*
 * Hosts the admin screen. It opens on a home fragment, then pushes printer-group, printer-list or
 * QR-scanner fragments when those fragments call back. Most navigation requests and the default
 * back action go through one DebouncedHandler with a delay of 200. A chosen printer or a QR result
 * is passed back to the home fragment through runOnHome. Load status from the printer list is
 * written to shared preferences. The navigation listener is registered in onResume and removed in
 * onPause, so drawer events arrive only while the activity is resumed.
 */
package com.pelrinex.android.view.admin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelrinex.android.base.BaseActivity;
import com.pelrinex.android.base.DebouncedHandler;
import com.pelrinex.android.view.navigation.NavigationEventListener;
import com.pelrinex.android.view.navigation.NavigationItemType;
import com.pelrinex.android.view.printer.work.PrinterAtWorkFragment;
import com.pelrinex.android.view.printer.work.PrinterGroupsFragment;
import com.pelrinex.android.view.scanner.QrScannerFragment;
import com.pelrinex.print.R;
import com.pelrinex.print.models.ConnectionType;
import com.pelrinex.print.models.Printer;
import com.pelrinex.print.util.PreferenceUtils;

import java.util.HashMap;

public class AdminActivity extends BaseActivity implements  AdminHomeFragment.Callbacks,
                                                            NavigationEventListener,
                                                            PrinterAtWorkFragment.Callbacks,
                                                            PrinterGroupsFragment.Callbacks,
                                                            QrScannerFragment.Callbacks

{
    /**
     * Every fragment this activity shows, pushed or shown, goes into this one container.
     */
    private final int fragmentContainerId = R.id.fragmentContainer;

    /**
     * Kept so that printer and QR results can be forwarded to it and its options menu can follow
     * the drawer; each use first checks it for null.
     */
    private AdminHomeFragment homeFragment;
    /**
     * Created in onCreate, so it is null before then; all delayed navigation shares this single
     * instance.
     */
    private DebouncedHandler delayedRunner;

    /**
     * NEW_TASK together with CLEAR_TASK makes this screen the root of a fresh task, which also
     * lets a non-activity context start it.
     */
    public static void start(Context context)
    {
        Intent i = new Intent(context, AdminActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(i);
    }

    @Override
    public NavigationItemType getNavigationItem()
    {
        return NavigationItemType.ADMIN;
    }

    @Override
    public String getScreenTitle()
    {
        return getString(R.string.admin_view_title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_base);

        delayedRunner = new DebouncedHandler();

        // Initial screen is the home page fragment.
        homeFragment = new AdminHomeFragment();
        pushFragment(homeFragment, fragmentContainerId, false, true);

        transitionDelay = 50;
    }

    @Override
    public void onBackPressed()
    {
        // The toolbar search view gets the first chance to consume the back press, then the
        // printer-group handling; only if neither consumes it does the default back run, after a
        // delay of 200.
        if(getToolbar().canSearchViewToolbarConsumeBackPress())
        {
            return;
        }

        if(getToolbar().onBackPressedPrinterGroupFragment())
        {
            return;
        }

        delayedRunner.postDelayedReplacing(this::callSuperOnBackPressed, 200L);
    }

    /**
     * Wraps super.onBackPressed so it can be handed to the handler as a method reference.
     */
    private void callSuperOnBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void handleBackNavigation()
    {
        super.handleBackNavigation();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Paired with the unregister in onPause, so navigation events reach only a resumed
        // activity.
        registerNavigationListener(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        unregisterNavigationListener(this);
    }

    private void showPrinterGroups()
    {
        PrinterGroupsFragment fragment = new PrinterGroupsFragment();
        pushFragment(fragment, fragmentContainerId, true, true);
    }

    @Override
    public void onSelectPrinter()
    {
        delayedRunner.postDelayedReplacing(this::showPrinterGroups, 200L);
    }

    @Override
    public void onStartQrScan(int qrCodeAction)
    {
        delayedRunner.postDelayedReplacing(() -> showQrScanner(qrCodeAction), 200L);
    }

    private void showQrScanner(int qrCodeAction)
    {
        QrScannerFragment fragment = new QrScannerFragment();
        Bundle args = new Bundle();
        args.putInt("QR_CODE_FRAGMENT_ACTION", qrCodeAction);
        fragment.setArguments(args);
        pushFragment(fragment, fragmentContainerId, true, true);
    }

    /**
     * Nothing happens here; the home menu is toggled in onNavigationDrawerOpened and
     * onNavigationDrawerClosed instead.
     */
    @Override
    public void onNavigationDrawerOpening()
    {
    }

    @Override
    public void onNoPrinterGroups()
    {
        // With no printer groups, the flat printer list opens instead, through showFragment rather
        // than pushFragment.
        delayedRunner.postDelayedReplacing(this::showPrinterList, 200L);
    }

    private void showPrinterList()
    {
        PrinterAtWorkFragment fragment = new PrinterAtWorkFragment();
        showFragment(fragment, fragmentContainerId, true);
    }

    @Override
    public void onPrinterChosen(Printer printer)
    {
        // Sets the printer's target type to HOME_AND_ENTERPRISE before it goes back to the home
        // fragment.
        printer.setPrintTargetType(ConnectionType.HOME_AND_ENTERPRISE);
        postPrinter(printer);
    }

    private void postPrinter(Printer printer)
    {
        // runOnHome comes from BaseActivity; the printer reaches the home fragment only if that
        // fragment is not null.
        runOnHome(() -> forwardPrinter(printer));
    }

    private void forwardPrinter(Printer printer)
    {
        updateHomePrinter(printer);
    }

    @Override
    public void onNavigationDrawerClosed()
    {
        // The home options menu is hidden while the drawer is open and shown again once it closes;
        // both steps apply only while home is visible.
        if(homeFragment != null && homeFragment.isVisible())
            homeFragment.setOptionsMenuVisible(true);
    }

    @Override
    public void onNavigationDrawerOpened()
    {
        if(homeFragment != null && homeFragment.isVisible())
            homeFragment.setOptionsMenuVisible(false);
    }

    private void updateHomePrinter(Printer printer)
    {
        if(homeFragment != null)
        {
            homeFragment.setPrinter(printer);
        }
    }

    /**
     * A null selection gives NON_LOCATED, any map gives LOCATION_BASED. The command and the map,
     * even a null map, are both stored as arguments for the new fragment.
     */
    private void showLocationPrinters(HashMap locationUserSelection)
    {
        Bundle bundle = new Bundle();
        PrinterAtWorkFragment.DisplayCommand command;
        if(locationUserSelection == null)
        {
            command = PrinterAtWorkFragment.DisplayCommand.NON_LOCATED;
        }
        else {
            command = PrinterAtWorkFragment.DisplayCommand.LOCATION_BASED;
        }

        bundle.putSerializable("PRINTER_GROUPS_DISPLAY_COMMAND", command);
        bundle.putSerializable("PRINTER_GROUPS_DISPLAY_COMMAND_USER_SELECTION", locationUserSelection);

        PrinterAtWorkFragment fragment = new PrinterAtWorkFragment();
        fragment.setArguments(bundle);
        pushFragment(fragment, fragmentContainerId, true, true);
    }

    private void updateHomeItem(String data, int id)
    {
        if(homeFragment != null)
        {
            homeFragment.setQrCode(data, id);
        }
    }

    @Override
    public void onLoadStatusChanged(PrinterAtWorkFragment.LoadStatus status)
    {
        // COMPLETED_SUCCESSFUL stores the current time as the completion timestamp, and
        // COMPLETED_NO_RESULT resets it to 0. Any other status writes a boolean under the STARTED
        // key that is true only for BUSY, so any other non-completed status stores false.
        if (status == PrinterAtWorkFragment.LoadStatus.COMPLETED_SUCCESSFUL)
        {
            PreferenceUtils.putPreference("BREEZY_CLIENT_SHARED_PREFERENCES", "COMPLETED_TIME_STAMP_WORK_PRINTER_API_REQUEST", System.currentTimeMillis());
        }
        else if (status == PrinterAtWorkFragment.LoadStatus.COMPLETED_NO_RESULT)
        {
            PreferenceUtils.putPreference("BREEZY_CLIENT_SHARED_PREFERENCES", "COMPLETED_TIME_STAMP_WORK_PRINTER_API_REQUEST", 0L);
        }
        else {
            PreferenceUtils.putPreference("BREEZY_CLIENT_SHARED_PREFERENCES", "STARTED_TIME_STAMP_WORK_PRINTER_API_REQUEST", status == PrinterAtWorkFragment.LoadStatus.BUSY);
        }
    }

    @Override
    public void onHomeItemUpdated(final String value, final int id)
    {
        runOnHome(() -> updateHomeItem(value, id));
    }

    @Override
    public void onGroupsReady(final HashMap<String, String> hashMap)
    {
        // The groups map is captured in the lambda and passed on, after the delay, to
        // showLocationPrinters.
        delayedRunner.postDelayedReplacing(() -> showLocationPrinters(hashMap), 200L);
    }
}
