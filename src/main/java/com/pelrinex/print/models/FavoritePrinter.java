package com.pelrinex.print.models;

import io.realm.RealmObject;

/**
 * A printer the user marked as favourite, stored in Realm by its endpoint id only.
 */
public class FavoritePrinter extends RealmObject {
    private int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
