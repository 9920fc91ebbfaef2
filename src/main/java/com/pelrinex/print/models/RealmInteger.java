/*
 * Wraps a single int in a RealmObject so the value can be kept where Realm expects objects, such
 * as a RealmList.
 */
package com.pelrinex.print.models;

import io.realm.RealmObject;

public class RealmInteger extends RealmObject {
    private int value;

    public RealmInteger() {
    }

    public RealmInteger(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
