/*
 * Holds one drawer row's type, icon drawable resource id and display title, set once in the
 * constructor with no setters.
 */
package com.pelrinex.android.view.navigation;

public class NavigationItem {
    private NavigationItemType type;
    private int iconRes;
    private String title;

    public NavigationItem(NavigationItemType type, int iconRes, String title) {
        this.type = type;
        this.iconRes = iconRes;
        this.title = title;
    }

    public NavigationItemType getType() {
        return type;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getTitle() {
        return this.title;
    }
}
