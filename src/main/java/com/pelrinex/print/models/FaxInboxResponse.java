/*
 * Gson target for the fax inbox reply: the JSON array under the key Faxes becomes a Realm list of
 * inbox documents.
 */
package com.pelrinex.print.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;

public class FaxInboxResponse {
    @Expose
    @SerializedName(value = "Faxes")
    private RealmList<FaxInboxDocument> faxes;

    public RealmList<FaxInboxDocument> getFaxes() {
        return faxes;
    }
}
