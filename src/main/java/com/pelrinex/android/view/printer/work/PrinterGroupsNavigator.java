package com.pelrinex.android.view.printer.work;

import android.content.Context;

import com.pelrinex.print.R;
import com.pelrinex.print.models.PrinterSearchEntry;
import com.pelrinex.print.models.RealmString;
import com.pelrinex.print.models.UserPrinters;
import com.pelrinex.print.oauth.ClientSettingsStore;
import com.pelrinex.print.store.RealmStore;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Walks the grouping order one level at a time. groupNames.get(i) names the group at level i,
 * groupStack.get(i) holds its entries, and position is the current level. With the order Building
 * then Floor, tapping "North" records Building=North and loads the Floor entries filtered by that
 * value.
 */
public class PrinterGroupsNavigator {

  //hierarchy of group names
  private ArrayList<String> groupNames;

  //stack of group lists, one per level
  private ArrayList<ArrayList<PrinterSearchEntry>> groupStack;

  //value selected for each group
  private HashMap<String, String> selectedValues;

  private int position = 0;

  private Context context;

  public PrinterGroupsNavigator(Context context) {
    this.context = context;
    resetState();
  }

  private void resetState() {
    this.groupNames = new ArrayList<>();
    this.selectedValues = new HashMap<>();
    this.groupStack = new ArrayList<>();

    groupNames.clear();
    selectedValues.clear();
    groupStack.clear();
  }

  /**
   * Checks if there is another entry
   *
   * @return boolean if there is another entry
   */
  public boolean hasNextGroup() {
    // With three group names this is true at positions 0 and 1 and false at position 2.
    return this.position < groupNames.size() - 1;
  }

  public ArrayList<PrinterSearchEntry> navigateBack() {

    if (position == 0) {
      //all done, no more nodes
      return null;
    }

    // This pops the level being left and drops its recorded value. The parent's value stays until
    // the next navigateInto overwrites it.
    groupStack.remove(position);

    //remove the selected value, not needed anymore
    removeSelectedValue();
    position--;

    return groupStack.get(position);
  }

  private void fetchGroupingOrder() {
    groupNames = RealmStore.getInstance().getEnterpriseGroupingOrder();
  }


  public String currentGroupName() {
    return groupNames.get(position);
  }

  private ArrayList<PrinterSearchEntry> loadRootGroups() {

    resetState();

    fetchGroupingOrder();
    // No grouping order leaves groupStack empty, which allGroupsEmpty treats as having no
    // printers.
    if (groupNames == null || groupNames.isEmpty()) {
      return null;
    }

    //start at the first level
    position = 0;

    // A null selection queries the first group without any filter.
    ArrayList<PrinterSearchEntry> groups = groupsFor(null);

    PrinterSearchEntry other = createOtherGroup();

    // The "Other" entry is only added at the root, and only when root groups exist and unlocated
    // printers are counted.
    if (other != null && groups != null) {
      groups.add(other);
    }

    this.groupStack.add(position, groups);

    //the root entry has an empty selected value
    putSelectedValue(currentGroupName(), "");

    return groupStack.get(position);
  }

  private void putSelectedValue(String groupName, String groupValue) {
    selectedValues.put(groupName, groupValue);
  }

  public HashMap<String, String> getSelectedValues() {
    return selectedValues;
  }

  private void removeSelectedValue() {
    selectedValues.remove(currentGroupName());
  }

  /**
   * When the user selects (taps) on one of the entries, we will push the next list
   * of values onto the stack
   *
   * @param selectedValue the value the user has selected
   * @return return list of the current location entries
   */
  public ArrayList<PrinterSearchEntry> navigateInto(String selectedValue) {

    //Define the selected value, for the current group
    putSelectedValue(currentGroupName(), selectedValue);

    //the end of the tree ?
    if (!hasNextGroup()) {
      return null;
    }

    //advance the tree
    position++;
    // groupsFor uses the already advanced position, so this lists the next group filtered by every
    // value chosen so far.
    groupStack.add(position, groupsFor(selectedValues));

    return groupStack.get(position);
  }

  /**
   * Produce the list of entries for the current group, given the selected values
   *
   * @return the list of entries for the current level
   */
  private ArrayList<PrinterSearchEntry> groupsFor(HashMap<String, String> groupedSelection) {
    return RealmStore.getInstance().groupLocationsByTag(groupedSelection, groupNames.get(position),
        ClientSettingsStore.isInactivePrintersVisible());
  }

  public ArrayList<PrinterSearchEntry> refreshGroups() {
    // At the root, everything is reloaded, including the grouping order. Deeper down, the path is
    // kept and only the current level is queried again.
    if (position == 0) {
      return loadRootGroups();
    } else {
      //we have the groups, we just need to refresh the position,
      //replace only the node and not all the array
      groupStack.set(position, groupsFor(selectedValues));
      return groupStack.get(position);
    }
  }

  private boolean hasNoGroupingOrder(UserPrinters userPrinters) {
    if (userPrinters == null) {
      return true;
    }

    RealmList<RealmString> order = userPrinters.getGroupingOrder();

    return order == null || order.size() == 0;
  }

  public boolean hasNoUsableGroups(UserPrinters userPrinters) {
    if (hasNoGroupingOrder(userPrinters)) {
      return true;
    }

    return allGroupsEmpty();
  }

  private boolean allGroupsEmpty() {
    if (groupNames.isEmpty() || groupStack.isEmpty() || groupStack.get(0).isEmpty()) {
      return true;
    }

    for (PrinterSearchEntry location : groupStack.get(0)) {
      // The adapter shows getPrinterId as an entry's printer count. A root "Other" entry with a
      // positive count also makes this return false.
      if (location.getPrinterId() > 0) {
        // The structure has at least one group which appears to have a printer
        return false;
      }
    }

    //Turned out the first level of group has no printers;
    return true;
  }

  public int countEnterprisePrinters() {
    return RealmStore.getInstance().countEnterprisePrinters(ClientSettingsStore.isInactivePrintersVisible());
  }

  public PrinterSearchEntry createOtherGroup() {
    int unlocated = countEnterprisePrinters();

    // The unlocated count becomes the entry's printer count. With a count of 0 or less no entry is
    // made.
    PrinterSearchEntry locationEntry = unlocated > 0
        ? new PrinterSearchEntry(context.getString(R.string.printer_groups_other), unlocated, PrinterSearchEntry.LocationType.NON_LOCATED)
        : null;

    return locationEntry;
  }
}
