package com.pelrinex.print.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.com_pelrinex_print_models_PermissionRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

/**
 * {@link Permission} data model to represent a feature permission
 *
 * The API represents permissions with a flag indicating if the user has
 * permission to use a feature, and another flag indicating if the feature should be displayed.
 */
public class Permission extends RealmObject implements com_pelrinex_print_models_PermissionRealmProxyInterface {
    /**
     * When the keys are absent, both flags stay false, so a missing permission reads as hidden and
     * disabled.
     */
    @SerializedName("is_visible")
    @Expose
    private boolean isVisible;

    @SerializedName("is_enabled")
    @Expose
    private boolean isEnabled;

    public Permission() {
        if( this instanceof RealmObjectProxy ) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * The argument order is enabled, then visible, which is the reverse of the field order. Two
     * booleans swapped at a call site still compile without complaint.
     */
    public Permission(boolean isEnabled, boolean isVisible) {
        if( this instanceof RealmObjectProxy ) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$isEnabled( isEnabled );
        realmSet$isVisible( isVisible );
    }

    public boolean isEnabled() {
        return realmGet$isEnabled();
    }

    public void setIsEnabled(boolean enabled) {
        realmSet$isEnabled( enabled );
    }

    public boolean isVisible() {
        return realmGet$isVisible();
    }

    public void setIsVisible(boolean visible) {
        realmSet$isVisible( visible );
    }

    @Override
    public boolean realmGet$isEnabled() {
        return isEnabled;
    }

    @Override
    public boolean realmGet$isVisible() {
        return isVisible;
    }

    @Override
    public void realmSet$isEnabled(boolean value) {
        isEnabled = value;
    }

    @Override
    public void realmSet$isVisible(boolean value) {
        isVisible = value;
    }
}
