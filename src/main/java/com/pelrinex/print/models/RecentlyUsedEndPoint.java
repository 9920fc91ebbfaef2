/*
 * Records an endpoint the user has used, with its display name, an optional fax number and the
 * time of use as a string. endPointId is the primary key, so Realm keeps at most one row per
 * endpoint. Saving it again with an insert-or-update call refreshes the name and the used_at value
 * in place.
 */
package com.pelrinex.print.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class RecentlyUsedEndPoint extends RealmObject {

    /**
     * The JSON key is used_at, but the value is stored unparsed in a field named date.
     */
    @Expose
    @SerializedName("used_at")
    private String date;

    @Expose
    @SerializedName("display_name")
    private String displayName;

    @Expose
    @SerializedName("endpoint_id")
    @PrimaryKey
    private int endPointId;

    @Expose
    @SerializedName("endpoint_type")
    private int endPointType;

    @Expose
    @SerializedName("fax_number")
    private String faxNumber;

    public RecentlyUsedEndPoint() { }

    /**
     * Builds an unmanaged instance with every field set at once. The argument order differs from
     * the field order: id and type come first and the date comes last.
     */
    public RecentlyUsedEndPoint(int endPointId, int endPointType, String displayName, String faxNumber, String date) {
        this.endPointId = endPointId;
        this.endPointType = endPointType;
        this.displayName = displayName;
        this.faxNumber = faxNumber;
        this.date = date;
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

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getEndPointType() {
        return endPointType;
    }

    public void setEndPointType(int endPointType) {
        this.endPointType = endPointType;
    }

    public String getFaxNumber() {
        return faxNumber;
    }

    public void setFaxNumber(String faxNumber) {
        this.faxNumber = faxNumber;
    }

}
