/*
 * Stores one string key and one string value as a Realm object, so RealmMap can keep map-like data
 * in a RealmList. Nothing here prevents two entries from having the same key.
 */
package com.pelrinex.print.models;

import io.realm.RealmObject;

public class RealmEntry extends RealmObject {
    private String key;
    private String value;

    public RealmEntry() {
    }

    public RealmEntry(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
