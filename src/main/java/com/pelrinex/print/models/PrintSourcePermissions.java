/*
 * Holds one Permission per print source, filled from JSON by Gson and stored in Realm as a single
 * object. Each field is bound to a snake_case JSON key through @SerializedName. A key that is
 * absent from the JSON leaves its field null, so callers of any getter must handle null. The
 * accessors only read or write their one matching field, with no checks and no state shared
 * between them.
 */
package com.pelrinex.print.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * As a RealmObject, a managed instance must be changed inside a Realm write transaction. Its
 * values must be read through the accessors, which Realm's generated proxy overrides, rather than
 * through the fields directly.
 */
public class PrintSourcePermissions extends RealmObject {

    @SerializedName("open_in")
    @Expose
    private Permission openInPermission;
    /**
     * Kept separate from openInPermission because the JSON carries open_in and open_in_mdm as two
     * keys, and each is read independently.
     */
    @SerializedName("open_in_mdm")
    @Expose
    private Permission openInMdmPermission;
    @SerializedName("local_document")
    @Expose
    private Permission localDocumentPermission;
    @SerializedName("box")
    @Expose
    private Permission boxPermission;
    @SerializedName("dropbox")
    @Expose
    private Permission dropBoxPermission;
    @SerializedName("google_drive")
    @Expose
    private Permission googleDrivePermission;
    @SerializedName("photo")
    @Expose
    private Permission photoPermission;
    @SerializedName("website")
    @Expose
    private Permission webSitePermission;
    @SerializedName("clipboard")
    @Expose
    private Permission clipBoardPermission;
    /**
     * The JSON key uq is mapped as it stands. Renaming the field is harmless, but changing the
     * SerializedName value stops that key from being parsed.
     */
    @SerializedName("uq")
    @Expose
    private Permission uqPermission;
    @SerializedName("cloud_document")
    @Expose
    private Permission cloudDocumentPermission;
    @SerializedName("onedrive")
    @Expose
    private Permission oneDrivePermission;
    @SerializedName("watchdox")
    @Expose
    private Permission watchdoxPermission;
    /**
     * fax also appears in PrintTargetPermissions. The two are separate fields on separate objects
     * and are set independently.
     */
    @SerializedName("fax")
    @Expose
    private Permission faxPermission;

    /**
     * Realm needs a public no-argument constructor to create and proxy instances, and Gson can use
     * it too, so removing it breaks both.
     */
    public PrintSourcePermissions() {
    }

    public Permission getOpenInPermission() {
        return openInPermission;
    }

    public void setOpenInPermission(Permission openInPermission) {
        this.openInPermission = openInPermission;
    }

    public Permission getOpenInMdmPermission() {
        return openInMdmPermission;
    }

    public void setOpenInMdmPermission(Permission openInMdmPermission) {
        this.openInMdmPermission = openInMdmPermission;
    }

    public Permission getLocalDocumentPermission() {
        return localDocumentPermission;
    }

    public void setLocalDocumentPermission(Permission localDocumentPermission) {
        this.localDocumentPermission = localDocumentPermission;
    }

    public Permission getBoxPermission() {
        return boxPermission;
    }

    public void setBoxPermission(Permission boxPermission) {
        this.boxPermission = boxPermission;
    }

    public Permission getDropBoxPermission() {
        return dropBoxPermission;
    }

    public void setDropBoxPermission(Permission dropBoxPermission) {
        this.dropBoxPermission = dropBoxPermission;
    }

    public Permission getGoogleDrivePermission() {
        return googleDrivePermission;
    }

    public void setGoogleDrivePermission(Permission googleDrivePermission) {
        this.googleDrivePermission = googleDrivePermission;
    }

    public Permission getPhotoPermission() {
        return photoPermission;
    }

    public void setPhotoPermission(Permission photoPermission) {
        this.photoPermission = photoPermission;
    }

    public Permission getWebSitePermission() {
        return webSitePermission;
    }

    public void setWebSitePermission(Permission webSitePermission) {
        this.webSitePermission = webSitePermission;
    }

    public Permission getClipBoardPermission() {
        return clipBoardPermission;
    }

    public void setClipBoardPermission(Permission clipBoardPermission) {
        this.clipBoardPermission = clipBoardPermission;
    }

    public Permission getUqPermission() {
        return uqPermission;
    }

    public void setUqPermission(Permission uqPermission) {
        this.uqPermission = uqPermission;
    }

    public Permission getCloudDocumentPermission() {
        return cloudDocumentPermission;
    }

    public void setCloudDocumentPermission(Permission cloudDocumentPermission) {
        this.cloudDocumentPermission = cloudDocumentPermission;
    }

    public Permission getOneDrivePermission() {
        return oneDrivePermission;
    }

    public void setOneDrivePermission(Permission oneDrivePermission) {
        this.oneDrivePermission = oneDrivePermission;
    }

    public Permission getWatchdoxPermission() {
        return watchdoxPermission;
    }

    public void setWatchdoxPermission(Permission watchdoxPermission) {
        this.watchdoxPermission = watchdoxPermission;
    }

    public Permission getFaxPermission() {
        return faxPermission;
    }

    public void setFaxPermission(Permission faxPermission) {
        this.faxPermission = faxPermission;
    }
}
