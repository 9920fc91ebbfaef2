// Part of the in-memory stand-in for Realm (its native runtime can't run here): the tables of one
// Realm file path, one list of objects per model class. Fields are read and written by reflection;
// static, transient and @Ignore fields are not stored.
package io.realm;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Keeps one store per path for the whole process, so every caller of forPath with the same path
 * sees the same tables. begin takes a lock that stays held by the calling thread until commit or
 * cancel and copies each table's list; commit drops that copy, while cancel puts it back, marks
 * the objects then stored as deleted and makes the restored ones valid again. copyIn and copyOut
 * copy object graphs into or out of the tables through an identity map, so an object reached
 * twice, or in a cycle, becomes one copy. remove also nulls links and removes list entries that
 * point at removed objects.
 */
final class MemoryStore {
    private static final Map<String, MemoryStore> STORES = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<>();

    final ReentrantLock writeLock = new ReentrantLock();
    private Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
    private Map<Class<?>, List<RealmObject>> snapshot;

    static synchronized MemoryStore forPath(String path) {
        MemoryStore store = STORES.get(path);
        if (store == null) {
            store = new MemoryStore();
            STORES.put(path, store);
        }
        return store;
    }

    // ---- transactions ----

    void begin() {
        writeLock.lock();
        synchronized (this) {
            snapshot = new LinkedHashMap<>();
            for (Map.Entry<Class<?>, List<RealmObject>> e : tables.entrySet()) {
                snapshot.put(e.getKey(), new ArrayList<>(e.getValue()));
            }
        }
    }

    void commit() {
        synchronized (this) {
            snapshot = null;
        }
        writeLock.unlock();
    }

    /** Restores which objects are stored; field values changed in the transaction stay changed. */
    void cancel() {
        synchronized (this) {
            for (List<RealmObject> rows : tables.values()) {
                for (RealmObject o : rows) o.realm$deleted = true;
            }
            tables = snapshot;
            snapshot = null;
            for (List<RealmObject> rows : tables.values()) {
                for (RealmObject o : rows) {
                    o.realm$store = this;
                    o.realm$deleted = false;
                }
            }
        }
        writeLock.unlock();
    }

    void checkInTransaction() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    // ---- reading ----

    @SuppressWarnings("unchecked")
    synchronized <E> List<E> rows(Class<E> clazz) {
        List<RealmObject> rows = tables.get(clazz);
        return rows == null ? new ArrayList<>() : new ArrayList<>((List<E>) rows);
    }

    // ---- writing ----

    synchronized RealmObject copyIn(RealmObject src, boolean update, IdentityHashMap<Object, Object> done) {
        if (src.realm$store == this && !src.realm$deleted) {
            return src;
        }
        Object seen = done.get(src);
        if (seen != null) {
            return (RealmObject) seen;
        }
        Class<? extends RealmObject> clazz = src.getClass();
        Field pk = primaryKey(clazz);
        RealmObject target = null;
        if (pk != null) {
            Object key = read(pk, src);
            target = findByPrimaryKey(clazz, pk, key);
            if (target != null && !update) {
                throw new IllegalArgumentException("Primary key value already exists: " + key + " (" + clazz.getSimpleName() + ")");
            }
        }
        if (target == null) {
            target = newInstance(clazz);
            if (pk != null) write(pk, target, read(pk, src));
            table(clazz).add(target);
            target.realm$store = this;
        }
        done.put(src, target);
        for (Field f : fields(clazz)) {
            Object value = read(f, src);
            if (value instanceof RealmObject) {
                value = copyIn((RealmObject) value, update, done);
            } else if (value instanceof RealmList || (value == null && f.getType() == RealmList.class)) {
                RealmList<Object> list = new RealmList<>();
                if (value != null) {
                    for (Object item : new ArrayList<>((RealmList<?>) value)) {
                        list.add(item instanceof RealmObject ? copyIn((RealmObject) item, update, done) : item);
                    }
                }
                list.owner = target;
                value = list;
            } else if (value instanceof byte[]) {
                value = ((byte[]) value).clone();
            }
            write(f, target, value);
        }
        return target;
    }

    /** Removes the objects, marks them deleted and drops every link and list entry pointing at them. */
    synchronized void remove(Collection<? extends RealmObject> objects) {
        Set<RealmObject> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        for (RealmObject o : objects) {
            if (o.realm$store == this && !o.realm$deleted) gone.add(o);
        }
        if (gone.isEmpty()) return;
        for (List<RealmObject> rows : tables.values()) {
            rows.removeIf(gone::contains);
        }
        for (RealmObject o : gone) o.realm$deleted = true;
        for (List<RealmObject> rows : tables.values()) {
            for (RealmObject row : rows) {
                for (Field f : fields(row.getClass())) {
                    Object value = read(f, row);
                    if (value instanceof RealmList) {
                        ((RealmList<?>) value).removeIf(gone::contains);
                    } else if (value instanceof RealmObject && gone.contains(value)) {
                        write(f, row, null);
                    }
                }
            }
        }
    }

    synchronized void removeAll(Class<?> clazz) {
        List<RealmObject> rows = tables.get(clazz);
        if (rows != null) remove(new ArrayList<>(rows));
    }

    /** deleteRealm: every object becomes invalid and the tables are emptied. */
    synchronized void clear() {
        for (List<RealmObject> rows : tables.values()) {
            for (RealmObject o : rows) o.realm$deleted = true;
        }
        tables = new LinkedHashMap<>();
    }

    // ---- unmanaged copies ----

    static RealmObject copyOut(RealmObject src, IdentityHashMap<Object, Object> done) {
        Object seen = done.get(src);
        if (seen != null) return (RealmObject) seen;
        RealmObject copy = newInstance(src.getClass());
        done.put(src, copy);
        for (Field f : fields(src.getClass())) {
            Object value = read(f, src);
            if (value instanceof RealmObject) {
                value = copyOut((RealmObject) value, done);
            } else if (value instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                for (Object item : (RealmList<?>) value) {
                    list.add(item instanceof RealmObject ? copyOut((RealmObject) item, done) : item);
                }
                value = list;
            } else if (value instanceof byte[]) {
                value = ((byte[]) value).clone();
            }
            write(f, copy, value);
        }
        return copy;
    }

    // ---- reflection ----

    private List<RealmObject> table(Class<?> clazz) {
        List<RealmObject> rows = tables.get(clazz);
        if (rows == null) {
            rows = new ArrayList<>();
            tables.put(clazz, rows);
        }
        return rows;
    }

    private RealmObject findByPrimaryKey(Class<?> clazz, Field pk, Object key) {
        List<RealmObject> rows = tables.get(clazz);
        if (rows == null) return null;
        for (RealmObject row : rows) {
            if (RealmQuery.valueEquals(read(pk, row), key, Case.SENSITIVE)) return row;
        }
        return null;
    }

    /** Stored fields of a model class and its model superclasses. */
    static synchronized List<Field> fields(Class<?> clazz) {
        List<Field> result = FIELDS.get(clazz);
        if (result == null) {
            result = new ArrayList<>();
            for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
                            || f.isAnnotationPresent(Ignore.class)) continue;
                    f.setAccessible(true);
                    result.add(f);
                }
            }
            FIELDS.put(clazz, result);
        }
        return result;
    }

    static Field field(Class<?> clazz, String name) {
        for (Field f : fields(clazz)) {
            if (f.getName().equals(name)) return f;
        }
        throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + clazz.getSimpleName() + "'.");
    }

    static Field primaryKey(Class<?> clazz) {
        for (Field f : fields(clazz)) {
            if (f.isAnnotationPresent(PrimaryKey.class)) return f;
        }
        return null;
    }

    static Object read(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Field f, Object o, Object value) {
        try {
            f.set(o, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static RealmObject newInstance(Class<? extends RealmObject> clazz) {
        try {
            java.lang.reflect.Constructor<? extends RealmObject> c = clazz.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Class " + clazz.getName() + " needs a no-argument constructor", e);
        }
    }
}
