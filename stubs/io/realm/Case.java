// Stand-in for Realm's Case: whether string conditions of the in-memory RealmQuery match case.
package io.realm;

public enum Case {
    SENSITIVE, INSENSITIVE
}
