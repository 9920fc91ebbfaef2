/*
 * Hosts the navigation drawer list and turns item clicks into NavigationItemType callbacks to the
 * attached activity. onAttach requires the activity to implement OnNavigationItemSelectedListener,
 * and onCreate fills the shared icon-and-title table. onCreateView inflates the ListView, then
 * onActivityCreated builds the item list and wires a NavigationAdapter; clicks map a position to a
 * type through navigationItems. While resumed, the fragment is registered with a BaseActivity as a
 * NavigationEventListener. Each drawer-opened event rebuilds the user row at index 0 from the
 * stored User record.
 */
package com.pelrinex.android.view.navigation;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelrinex.android.base.BaseActivity;
import com.pelrinex.print.R;
import com.pelrinex.print.models.PrinterType;
import com.pelrinex.print.models.User;
import com.pelrinex.print.oauth.ClientSettingsStore;
import com.pelrinex.print.store.RealmStore;
import com.pelrinex.print.util.AppUtils;
import com.pelrinex.print.util.PermissionHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Fragment that presents the items of the navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment implements NavigationEventListener {
    /**
     * Callback interface that all activities using this fragment must implement.
     */
    public interface OnNavigationItemSelectedListener {
        /**
         * Callback for when an item has been selected.
         */
        void onNavigationItemSelected(NavigationItemType itemType);
    }

    /**
     * Listener for clicks on the items of the navigation adapter.
     **/
    public interface OnAdapterItemClickListener {
        void onAdapterItemSelected(int position);
    }

    private ListView listView;

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private OnNavigationItemSelectedListener callback;
    /**
     * The adapter holds this same list instance, so adapter position n is index n here.
     */
    private ArrayList<NavigationItem> navigationItems;
    private NavigationAdapter adapter;

    /**
     * Static, so one table serves every instance, and each onCreate overwrites its entries with
     * freshly resolved strings. buildItems reads it, so fillItemInfo must have run first.
     */
    private static final Map<NavigationItemType, Pair<Integer, String>> itemInfo = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fillItemInfo();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered only while resumed, matching the unregister in onPause, so drawer events do
        // not reach a paused fragment. Activities that are not a BaseActivity are skipped.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity)getActivity()).registerNavigationListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity)getActivity()).unregisterNavigationListener(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment stops referring to the activity it was detached from.
        callback = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast is the only check that the activity implements the callback; a failure is
        // rethrown with a message that names the activity.
        try {
            callback = (OnNavigationItemSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement Navigation Drawer's Callback Listener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreate filled itemInfo and onCreateView set listView, and both are needed
        // here.
        buildItems();

        adapter = new NavigationAdapter((BaseActivity)getActivity(), navigationItems);
        listView.setAdapter(adapter);
        adapter.setOnItemClickListener((int position) -> selectItem(position));
    }

    private void selectItem(int position) {
        notifyItemSelected(position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        listView = (ListView)inflater.inflate(
                R.layout.fragment_navigation_drawer, container, false);

        return listView;
    }

    /**
     * Builds the drawer in display order: user at index 0, then the allowed features, history,
     * settings, help and sign out. onNavigationDrawerOpened relies on the user item staying at index 0.
     */
    private void buildItems() {
        navigationItems = new ArrayList<>();

        // profile section
        NavigationItem currentUser = buildUserItem();
        navigationItems.add(currentUser);

        // function item section
        addFeatureItems();

        // history
        navigationItems.add(new NavigationItem(NavigationItemType.HISTORY,
            itemInfo.get(NavigationItemType.HISTORY).first,
            itemInfo.get(NavigationItemType.HISTORY).second));

        // settings section
        navigationItems.add(new NavigationItem(NavigationItemType.SETTINGS,
            itemInfo.get(NavigationItemType.SETTINGS).first,
            itemInfo.get(NavigationItemType.SETTINGS).second));

        // help section
        navigationItems.add(new NavigationItem(NavigationItemType.HELP,
            itemInfo.get(NavigationItemType.HELP).first,
            itemInfo.get(NavigationItemType.HELP).second));

        // sign out
        navigationItems.add(new NavigationItem(NavigationItemType.SIGN_OUT,
            itemInfo.get(NavigationItemType.SIGN_OUT).first,
            itemInfo.get(NavigationItemType.SIGN_OUT).second));
    }

    /**
     * Adds the drawer items of the features the user is allowed to use.
     */
    private void addFeatureItems() {
        // All feature flags are read before any row is added, so the row order is fixed: print,
        // fax, admin, then ZEPHYR.
        PermissionHelper helper = PermissionHelper.getInstance();

        // print feature drawer item
        boolean isPrintSupported = (helper.isTargetAllowed(PrinterType.HOME_PRINTERS)
                || helper.isTargetAllowed(PrinterType.ENTERPRISE_PRINTERS)
                || helper.isTargetAllowed(PrinterType.PARTNER_PRINTERS)
                || helper.isTargetAllowed(PrinterType.QR_PRINTERS)
                || helper.isTargetAllowed(PrinterType.AIR_PRINT)
                || helper.isTargetAllowed(PrinterType.UQ)
                || helper.isTargetAllowed(PrinterType.FAX));

        // add fax feature drawer item
        boolean isFaxSupported = helper.isTargetAllowed(PrinterType.FAX);
        // add admin feature drawer item
        boolean isAdminSupported = helper.isUqPairingAllowed();

        // This flag comes from client settings rather than from PermissionHelper.
        boolean isZephyrSupported = ClientSettingsStore.isZephyrVisible();

        // Print shows if any of the seven printer targets is allowed, FAX included, so fax access
        // alone yields both a print row and a fax row.
        if (isPrintSupported) {
            // add print feature drawer item
            NavigationItem printItem = new NavigationItem(NavigationItemType.PRINT,
                itemInfo.get(NavigationItemType.PRINT).first,
                itemInfo.get(NavigationItemType.PRINT).second);
            navigationItems.add(printItem);
        }

        if (isFaxSupported) {
            NavigationItem faxItem = new NavigationItem(NavigationItemType.FAX,
                itemInfo.get(NavigationItemType.FAX).first,
                itemInfo.get(NavigationItemType.FAX).second);
            navigationItems.add(faxItem);
        }

        if (isAdminSupported) {
            NavigationItem adminItem = new NavigationItem(NavigationItemType.ADMIN,
                itemInfo.get(NavigationItemType.ADMIN).first,
                itemInfo.get(NavigationItemType.ADMIN).second);
            navigationItems.add(adminItem);
        }

        if (isZephyrSupported) {
            NavigationItem zephyrItem = new NavigationItem(NavigationItemType.ZEPHYR,
                    itemInfo.get(NavigationItemType.ZEPHYR).first,
                    itemInfo.get(NavigationItemType.ZEPHYR).second);
            navigationItems.add(zephyrItem);
        }
    }

    /**
     * Each entry pairs a drawable resource with a resolved title; getString needs the fragment
     * attached, which holds in onCreate. USER and INVALID have no entry, since buildUserItem
     * builds the user row itself.
     */
    private void fillItemInfo() {
        itemInfo.put(NavigationItemType.PRINT,
            new Pair<>(R.drawable.ic_print_white_48dp,
            getString(R.string.title_section_print)));
        itemInfo.put(NavigationItemType.FAX,
            new Pair<>(R.drawable.ic_fax_white_48dp,
            getString(R.string.title_section_fax)));
        itemInfo.put(NavigationItemType.HISTORY,
            new Pair<>(R.drawable.ic_history_white_48dp,
            getString(R.string.title_section_history)));
        itemInfo.put(NavigationItemType.SETTINGS,
            new Pair<>(R.drawable.ic_settings_white_48dp,
            getString(R.string.title_section_settings)));
        itemInfo.put(NavigationItemType.HELP,
            new Pair<>(R.drawable.ic_help_white_48dp,
            getString(R.string.title_section_help)));
        itemInfo.put(NavigationItemType.ADMIN,
            new Pair<>(R.drawable.ic_account_key_white_48dp,
            getString(R.string.title_section_admin)));
        itemInfo.put(NavigationItemType.SIGN_OUT,
            new Pair<>(R.drawable.ic_power_settings_new_white_48dp,
            getString(R.string.sign_out)));
        itemInfo.put(NavigationItemType.ZEPHYR,
            new Pair<>(R.drawable.ic_bluetooth_white,
            getString(R.string.zephyr)));
    }

    private NavigationItem buildUserItem() {
        // Reads the first stored User; with none, a fixed not-found message becomes the title.
        User user = RealmStore.getInstance().findFirst(User.class);

        String title;
        if (user == null) { // no stored user
            title = getString(R.string.no_user_information_found);
        } else { // stored user found
            // With both names blank only the email is shown. Otherwise the title has two lines:
            // first name "Ann" and last name "Lee" give "Ann Lee", then the email on the next
            // line.
            if (AppUtils.isBlank(user.getFirstName()) &&
                    AppUtils.isBlank(user.getLastName())) {
                title = user.getEmail();
            } else {
                title = new StringBuilder().
                        append(user.getFirstName()).
                        append(" ").
                        append(user.getLastName()).append("\n").
                        append(user.getEmail()).toString();
            }
        }

        return new NavigationItem(NavigationItemType.USER, R.drawable.ic_account_circle_white_48dp,
                title);
    }

    private void notifyItemSelected(int position) {
        // Maps the clicked adapter position back to its item type through the same list the
        // adapter shows.
        callback.onNavigationItemSelected(navigationItems.get(position).getType());
    }

    @Override
    public void onNavigationDrawerOpened() {
        // only user item needs adapter data to be reset
        navigationItems.set(0, buildUserItem());
        // Passing the same list again still triggers notifyDataSetChanged, so the new user row is
        // drawn. Feature rows are not rebuilt here, so permission changes show only when the list
        // is built again.
        adapter.setItems(navigationItems);
    }

    /**
     * No-op here; the drawer reacts only to onNavigationDrawerOpened.
     */
    @Override
    public void onNavigationDrawerClosed() {}

    /**
     * Nothing is done while the drawer is still opening.
     */
    @Override
    public void onNavigationDrawerOpening() {}
}
