// Stand-in for Realm's RealmResults, part of the in-memory Realm (see Realm.java in stubs/): the
// rows a query found, in order, taken when the query ran.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {
    private final MemoryStore store;
    private final Class<E> clazz;
    private final List<E> rows;

    RealmResults(MemoryStore store, Class<E> clazz, List<E> rows) {
        this.store = store;
        this.clazz = clazz;
        this.rows = rows;
    }

    @Override
    public E get(int index) {
        return rows.get(index);
    }

    @Override
    public int size() {
        return rows.size();
    }

    public boolean isValid() {
        return true;
    }

    public boolean isManaged() {
        return true;
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(store, clazz, rows);
    }

    public RealmResults<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        List<E> sorted = new ArrayList<>(rows);
        RealmQuery.sortRows(sorted, fieldName, sortOrder);
        return new RealmResults<>(store, clazz, sorted);
    }

    /** Deletes every row of these results from the Realm; needs a write transaction. */
    public boolean deleteAllFromRealm() {
        store.checkInTransaction();
        if (rows.isEmpty()) return false;
        List<RealmObject> objects = new ArrayList<>();
        for (E row : rows) objects.add((RealmObject) row);
        store.remove(objects);
        rows.clear();
        return true;
    }
}
