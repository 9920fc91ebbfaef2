/*
 * Holds one Permission per kind of print target, parsed from JSON by Gson and stored in Realm.
 * Each field is bound to a JSON key by @SerializedName and marked for Gson by @Expose. A key
 * missing from the JSON leaves its field null. The getters and setters are plain one-field
 * accessors with no shared state.
 */
package com.pelrinex.print.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * As a RealmObject, a managed instance must be changed inside a Realm write transaction and read
 * through its accessors, which Realm's generated proxy overrides.
 */
public class PrintTargetPermissions extends RealmObject {
    @SerializedName("home_printers")
    @Expose
    private Permission homePrintersPermission;
    @SerializedName("enterprise_printers")
    @Expose
    private Permission enterprisePrintersPermission;
    @SerializedName("partner_printers")
    @Expose
    private Permission partnerPrintersPermission;
    @SerializedName("airprint")
    @Expose
    private Permission airPrintPermission;
    /**
     * This is separate from the fax field in PrintSourcePermissions, though each object reads its
     * own JSON key named fax.
     */
    @SerializedName("fax")
    @Expose
    private Permission faxPermission;
    @SerializedName("uq")
    @Expose
    private Permission uqPermission;
    /**
     * mru and recent_printers are distinct JSON keys mapped to distinct fields, and nothing here
     * links their values.
     */
    @SerializedName("mru")
    @Expose
    private Permission mruPermission;
    /**
     * The JSON key is scan_qrcode, so the SerializedName value, not the field name, must match the
     * incoming key.
     */
    @SerializedName("scan_qrcode")
    @Expose
    private Permission scanQrCodePermission;
    @SerializedName("recent_printers")
    @Expose
    private Permission recentPrintersPermission;

    /**
     * The public no-argument constructor is required by Realm, and Gson uses it to create
     * instances before filling their fields.
     */
    public PrintTargetPermissions() {
    }

    public Permission getHomePrintersPermission() {
        return homePrintersPermission;
    }

    public void setHomePrintersPermission(Permission homePrintersPermission) {
        this.homePrintersPermission = homePrintersPermission;
    }

    public Permission getEnterprisePrintersPermission() {
        return enterprisePrintersPermission;
    }

    public void setEnterprisePrintersPermission(Permission enterprisePrintersPermission) {
        this.enterprisePrintersPermission = enterprisePrintersPermission;
    }

    public Permission getPartnerPrintersPermission() {
        return partnerPrintersPermission;
    }

    public void setPartnerPrintersPermission(Permission partnerPrintersPermission) {
        this.partnerPrintersPermission = partnerPrintersPermission;
    }

    public Permission getAirPrintPermission() {
        return airPrintPermission;
    }

    public void setAirPrintPermission(Permission airPrintPermission) {
        this.airPrintPermission = airPrintPermission;
    }

    public Permission getFaxPermission() {
        return faxPermission;
    }

    public void setFaxPermission(Permission faxPermission) {
        this.faxPermission = faxPermission;
    }

    public Permission getUqPermission() {
        return uqPermission;
    }

    public void setUqPermission(Permission uqPermission) {
        this.uqPermission = uqPermission;
    }

    public Permission getMruPermission() {
        return mruPermission;
    }

    public void setMruPermission(Permission mruPermission) {
        this.mruPermission = mruPermission;
    }

    public Permission getScanQrCodePermission() {
        return scanQrCodePermission;
    }

    public void setScanQrCodePermission(Permission scanQrCodePermission) {
        this.scanQrCodePermission = scanQrCodePermission;
    }

    public Permission getRecentPrintersPermission() {
        return recentPrintersPermission;
    }

    public void setRecentPrintersPermission(Permission recentPrintersPermission) {
        this.recentPrintersPermission = recentPrintersPermission;
    }
}
