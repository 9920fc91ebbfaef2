/*
 * Represents one printer that can be chosen as a print target, combining JSON fields stored in
 * Realm with runtime-only fields marked @Ignore. Stored printers are keyed by endPointId, so a
 * second insert with the same id either updates the stored row or fails, depending on which Realm
 * call is used. The @Ignore fields are never written to Realm. Any Printer read back from Realm
 * therefore starts with them at null or 0, and they must be set again by the code that uses the
 * printer.
 */
package com.pelrinex.print.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.io.Serializable;

public class Printer extends RealmObject implements PrintTarget, Serializable {
    /**
     * This is an int primary key, so a printer whose JSON lacks endpoint_id gets 0, and all such
     * printers share that one key.
     */
    @SerializedName("endpoint_id")
    @PrimaryKey
    @Expose
    private int endPointId;
    @SerializedName("display_name")
    @Expose
    private String displayName;
    @SerializedName("requires_release_code")
    @Expose
    private boolean requiresReleaseCode;
    @SerializedName("location_id")
    @Expose
    private int locationId;
    /**
     * Parsed as a whole number of meters. A missing distance_meters key reads as 0, the same value
     * as a printer at zero distance.
     */
    @SerializedName("distance_meters")
    @Expose
    private int distanceInMeters;
    /**
     * status comes from JSON and is persisted. deviceStatus below is a separate, runtime-only
     * value.
     */
    @SerializedName("status")
    @Expose
    private int status;
    @SerializedName("terms_of_service_id")
    @Expose
    private int termsOfServiceId;

    // not persisted in Realm
    @Ignore
    private String qrCode;
    @Ignore
    private String recentUseDate;
    @Ignore
    private String deviceAddress;
    @Ignore
    private String deviceName;
    @Ignore
    private String primaryDeviceType;
    @Ignore
    private String ipAddress;
    @Ignore
    private int deviceStatus;
    @Ignore
    private String supportedPrinterUri;
    @Ignore
    private ConnectionType printTargetType;

    public Printer() {
    }

    /**
     * Returns null for any Printer whose type was never set, including each instance freshly read
     * from Realm, because the field is not stored.
     */
    @Override
    public ConnectionType getPrintTargetType() {
        return printTargetType;
    }

    public void setPrintTargetType(ConnectionType printTargetType) {
        this.printTargetType = printTargetType;
    }

    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public int getEndPointId() {
        return endPointId;
    }

    public void setEndPointId(int endPointId) {
        this.endPointId = endPointId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isRequiresReleaseCode() {
        return requiresReleaseCode;
    }

    public void setRequiresReleaseCode(boolean requiresReleaseCode) {
        this.requiresReleaseCode = requiresReleaseCode;
    }

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public int getDistanceInMeters() {
        return distanceInMeters;
    }

    public void setDistanceInMeters(int distanceInMeters) {
        this.distanceInMeters = distanceInMeters;
    }

    public int getTermsOfServiceId() {
        return termsOfServiceId;
    }

    public void setTermsOfServiceId(int termsOfServiceId) {
        this.termsOfServiceId = termsOfServiceId;
    }

    public String getRecentUseDate() {
        return recentUseDate;
    }

    public void setRecentUseDate(String recentUseDate) {
        this.recentUseDate = recentUseDate;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getPrimaryDeviceType() {
        return primaryDeviceType;
    }

    public void setPrimaryDeviceType(String primaryDeviceType) {
        this.primaryDeviceType = primaryDeviceType;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public int getDeviceStatus() {
        return deviceStatus;
    }

    public void setDeviceStatus(int deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public String getSupportedPrinterUri() {
        return supportedPrinterUri;
    }

    public void setSupportedPrinterUri(String supportedPrinterUri) {
        this.supportedPrinterUri = supportedPrinterUri;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
