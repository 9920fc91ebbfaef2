// Stand-in for Realm's RealmObject (the native Realm runtime can't run here). A managed object is
// the very instance the in-memory store (MemoryStore) holds, so a row is one Java object.
package io.realm;

public abstract class RealmObject {
    /** The store holding this object; stays set after deletion, like a proxy's Realm. */
    transient MemoryStore realm$store;
    transient boolean realm$deleted;

    public boolean isManaged() {
        return realm$store != null;
    }

    /** Unmanaged objects are always valid; managed ones until deleted. */
    public boolean isValid() {
        return realm$store == null || !realm$deleted;
    }

    public void deleteFromRealm() {
        if (realm$store == null) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        if (realm$deleted) {
            throw new IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
        }
        realm$store.checkInTransaction();
        realm$store.remove(java.util.Collections.singletonList(this));
    }
}
