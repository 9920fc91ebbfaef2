/*
 * Holds a client's permission settings as a Realm-storable object that Gson fills from the JSON
 * keys print_sources, print_targets, uq_pairing_roles and uq_pairing. Each public getter and
 * setter forwards to the matching realmGet$ or realmSet$ method, which in this class reads or
 * writes the plain field. Because those calls are virtual, a subclass that overrides the accessors
 * takes over storage without any change to the public methods. Every instance should come through
 * the no-argument constructor, since that is where a RealmObjectProxy subclass gets its object
 * context injected.
 */
package com.pelrinex.print.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.com_pelrinex_print_models_ClientPermissionsRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

/**
 * {@link ClientPermissions} <code>ClientPermissions</code> data model
 */
public class ClientPermissions extends RealmObject
        implements com_pelrinex_print_models_ClientPermissionsRealmProxyInterface {
    @SerializedName("print_sources")
    @Expose
    private PrintSourcePermissions printSourcePermissions;

    @SerializedName("print_targets")
    @Expose
    private PrintTargetPermissions printTargetPermissions;

    /**
     * Pairing roles are a RealmList of RealmInteger wrappers, not a list of Integer; the field has
     * no initializer, so it stays null until Gson or a setter fills it.
     */
    @SerializedName("uq_pairing_roles")
    @Expose
    private RealmList<RealmInteger> uqPairingRoles;

    @SerializedName("uq_pairing")
    @Expose
    private Permission uqPairingPermission;

    public ClientPermissions() {
        // This instanceof check is false for a plain new ClientPermissions(), so the context is
        // injected only for proxy subclasses.
        if( this instanceof RealmObjectProxy ) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public PrintSourcePermissions getPrintSourcePermissions() {
        return realmGet$printSourcePermissions();
    }

    public void setPrintSourcePermissions(PrintSourcePermissions printSourcePermissions) {
        realmSet$printSourcePermissions( printSourcePermissions );
    }

    public PrintTargetPermissions getPrintTargetPermissions() {
        return realmGet$printTargetPermissions();
    }

    public void setPrintTargetPermissions(PrintTargetPermissions printTargetPermissions) {
        realmSet$printTargetPermissions( printTargetPermissions );
    }

    public RealmList<RealmInteger> getUqPairingRoles() {
        return realmGet$uqPairingRoles();
    }

    public void setUqPairingRoles(RealmList<RealmInteger> uqPairingRoles) {
        realmSet$uqPairingRoles( uqPairingRoles );
    }

    public Permission getUqPairingPermission() {
        return realmGet$uqPairingPermission();
    }

    public void setUqPairingPermission(Permission uqPairingPermission) {
        realmSet$uqPairingPermission( uqPairingPermission );
    }

    @Override
    public PrintSourcePermissions realmGet$printSourcePermissions() {
        return printSourcePermissions;
    }

    @Override
    public PrintTargetPermissions realmGet$printTargetPermissions() {
        return printTargetPermissions;
    }

    @Override
    public Permission realmGet$uqPairingPermission() {
        return uqPairingPermission;
    }

    /**
     * The raw RealmList return type still satisfies the typed getter above, which hands it back as
     * RealmList<RealmInteger> through an unchecked conversion.
     */
    @Override
    public RealmList realmGet$uqPairingRoles() {
        return uqPairingRoles;
    }

    @Override
    public void realmSet$printSourcePermissions(PrintSourcePermissions value) {
        printSourcePermissions = value;
    }

    @Override
    public void realmSet$printTargetPermissions(PrintTargetPermissions value) {
        printTargetPermissions = value;
    }

    @Override
    public void realmSet$uqPairingPermission(Permission value) {
        uqPairingPermission = value;
    }

    @Override
    public void realmSet$uqPairingRoles(RealmList value) {
        uqPairingRoles = value;
    }
}
