// Stand-in for Realm's RealmList, part of the in-memory Realm (see Realm.java in stubs/). Unmanaged
// it is a plain list; the lists of a stored object are managed (owner set) and can be queried
// and deleted from the Realm.
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;

public class RealmList<E> extends ArrayList<E> {
    /** The stored object holding this list; null while unmanaged. */
    transient RealmObject owner;

    public RealmList() {
    }

    @SafeVarargs
    public RealmList(E... objects) {
        super(Arrays.asList(objects));
    }

    public boolean isManaged() {
        return owner != null;
    }

    /** Unmanaged lists are always valid; managed ones while their owner is. */
    public boolean isValid() {
        return owner == null || owner.isValid();
    }

    public RealmQuery<E> where() {
        checkManaged();
        return new RealmQuery<>(owner.realm$store, null, new ArrayList<>(this));
    }

    /** Deletes every element from the Realm (and so from this list); needs a write transaction. */
    public boolean deleteAllFromRealm() {
        checkManaged();
        owner.realm$store.checkInTransaction();
        if (isEmpty()) return false;
        ArrayList<RealmObject> objects = new ArrayList<>();
        for (E item : this) {
            if (item instanceof RealmObject) objects.add((RealmObject) item);
        }
        owner.realm$store.remove(objects);
        clear();
        return true;
    }

    private void checkManaged() {
        if (owner == null) {
            throw new UnsupportedOperationException("This method is only available in managed mode.");
        }
    }
}
