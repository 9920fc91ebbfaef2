/*
 * Wraps a single String in a RealmObject so it can be stored where Realm expects objects, such as
 * a RealmList.
 */
package com.pelrinex.print.models;

import io.realm.RealmObject;

public class RealmString extends RealmObject {
    private String value;

    public RealmString() {
    }

    public RealmString(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
