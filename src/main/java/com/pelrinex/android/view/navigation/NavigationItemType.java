package com.pelrinex.android.view.navigation;

/**
 * The constant order doesn't set drawer order; buildItems does. INVALID is returned by the adapter
 * when it has no list.
 */
public enum NavigationItemType {
    // user section
    USER,
    // feature section
    PRINT,
    FAX,
    HISTORY,
    SETTINGS,
    ADMIN,
    // help section
    HELP,
    // zephyr section
    ZEPHYR,
    // sign out section
    SIGN_OUT,
    // not a valid type
    INVALID
}
