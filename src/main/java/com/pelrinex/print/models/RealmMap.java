/*
 * Represents a string map as a RealmList of RealmEntry pairs, so a lookup must scan the list in
 * order. The list is null on an instance built with the no-argument constructor until it is set.
 */
package com.pelrinex.print.models;

import io.realm.RealmList;
import io.realm.RealmObject;

public class RealmMap extends RealmObject {
    private RealmList<RealmEntry> entries;

    public RealmMap() {
    }

    public RealmMap(RealmList<RealmEntry> entries) {
        this.entries = entries;
    }

    public RealmList<RealmEntry> getEntries() {
        return entries;
    }

    public void setEntries(RealmList<RealmEntry> entries) {
        this.entries = entries;
    }
}
