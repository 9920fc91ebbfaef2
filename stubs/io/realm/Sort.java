// Stand-in for Realm's Sort: the order of the in-memory RealmQuery / RealmResults sort.
package io.realm;

public enum Sort {
    ASCENDING, DESCENDING
}
