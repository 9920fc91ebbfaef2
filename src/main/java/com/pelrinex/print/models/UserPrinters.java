/*
 * Stores a user's printers in Realm, one object per endpoint type. Gson fills the locations,
 * printers and grouping order from JSON, and each is a RealmList, so the three collections persist
 * with the object.
 */
package com.pelrinex.print.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class UserPrinters extends RealmObject {

    /**
     * Primary key with no JSON mapping, so it stays 0 unless setEndPointType is called. Realm
     * allows one stored object per key value.
     */
    @PrimaryKey
    private int endPointType;

    @Expose
    @SerializedName("locations")
    private RealmList<Location> locations;
    @Expose
    @SerializedName("printers")
    private RealmList<Printer> printers;
    @Expose
    @SerializedName("grouping_order")
    private RealmList<RealmString> groupingOrder;

    public int getEndPointType() {
        return endPointType;
    }

    public void setEndPointType(int endPointType) {
        this.endPointType = endPointType;
    }

    public RealmList<Printer> getPrinters() {
        return printers;
    }

    public void setPrinters(RealmList<Printer> printers) {
        this.printers = printers;
    }

    public RealmList<Location> getLocations() {
        return locations;
    }

    public void setLocations(RealmList<Location> locations) {
        this.locations = locations;
    }

    public RealmList<RealmString> getGroupingOrder() {
        return groupingOrder;
    }

    public void setGroupingOrder(RealmList<RealmString> groupingOrder) {
        this.groupingOrder = groupingOrder;
    }
}
