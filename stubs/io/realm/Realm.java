// Stand-in for Realm (io.realm.Realm), whose runtime is native Android code that can't run here.
// An in-memory database: one store per configuration path, shared by every Realm instance opened
// on it (from any thread). Writes need a write transaction (one writer at a time); copyToRealm
// keeps a deep copy of the object graph (links and lists become stored rows of their own class),
// copyToRealmOrUpdate upserts by the @PrimaryKey field, deleting drops links to the deleted rows,
// and deleteRealm empties the store. Data lives as long as the process.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

public class Realm implements Closeable {
    static final String DEFAULT_REALM_NAME = "default.realm";
    static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;

    private final RealmConfiguration configuration;
    final MemoryStore store;
    private boolean closed;
    private boolean inTransaction;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        this.store = MemoryStore.forPath(configuration.getPath());
    }

    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        Context app = context.getApplicationContext();
        applicationContext = app != null ? app : context;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static synchronized RealmConfiguration getDefaultConfiguration() {
        return defaultConfiguration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration = getDefaultConfiguration();
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` and set a default configuration before calling this method.");
        }
        return getInstance(configuration);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        return new Realm(configuration);
    }

    /** Empties the store of this configuration; every object read from it becomes invalid. */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        MemoryStore.forPath(configuration.getPath()).clear();
        return true;
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        if (inTransaction) {
            cancelTransaction();
        }
        closed = true;
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    public void beginTransaction() {
        checkOpen();
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction in " + configuration.getPath());
        }
        store.begin();
        inTransaction = true;
    }

    public void commitTransaction() {
        checkInTransaction();
        inTransaction = false;
        store.commit();
    }

    public void cancelTransaction() {
        checkInTransaction();
        inTransaction = false;
        store.cancel();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(store, clazz, null);
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealm(E object) {
        checkInTransaction();
        checkNotNull(object);
        return (E) store.copyIn(object, false, new IdentityHashMap<>());
    }

    public <E extends RealmObject> List<E> copyToRealm(Iterable<E> objects) {
        List<E> result = new ArrayList<>();
        if (objects == null) return result;
        for (E object : objects) {
            result.add(copyToRealm(object));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        checkNotNull(object);
        if (MemoryStore.primaryKey(object.getClass()) == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        }
        return (E) store.copyIn(object, true, new IdentityHashMap<>());
    }

    /** An unmanaged deep copy of a valid managed object. */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyFromRealm(E object) {
        checkOpen();
        if (object == null || !object.isManaged() || !object.isValid()) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
        return (E) MemoryStore.copyOut(object, new IdentityHashMap<>());
    }

    public void delete(Class<? extends RealmObject> clazz) {
        checkInTransaction();
        store.removeAll(clazz);
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    private void checkInTransaction() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    private static void checkNotNull(Object object) {
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
    }
}
