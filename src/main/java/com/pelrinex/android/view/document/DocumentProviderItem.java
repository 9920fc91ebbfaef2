/*
 * Holds the name, icon, label and description of one document provider source shown in the
 * provider grid. Identity rests on providerName alone: equals and hashCode ignore the other
 * fields, so two items with the same name are equal, and both methods need a non-null
 * providerName.
 */
package com.pelrinex.android.view.document;

import android.graphics.drawable.Drawable;

public class DocumentProviderItem {
    private String providerName;
    private Drawable icon;
    private String label;
    private String description;

    public DocumentProviderItem() {
    }

    public DocumentProviderItem(String providerName, Drawable icon, String label, String description) {
        this.providerName = providerName;
        this.icon = icon;
        this.label = label;
        this.description = description;
    }

    public String getProviderName() {
        return providerName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public int hashCode() {
        return providerName.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof DocumentProviderItem)) {
            return false;
        }

        return providerName.equals(((DocumentProviderItem) obj).getProviderName());
    }
}
