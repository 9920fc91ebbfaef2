// Stand-in for Realm's RealmConfiguration: names the in-memory store by the path the real file
// would have (files dir of the context given to Realm.init, "default.realm"), so each app data
// folder (each Robolectric run) has its own store.
package io.realm;

import java.io.File;

public class RealmConfiguration {
    private final String path;
    private final boolean deleteIfMigrationNeeded;

    private RealmConfiguration(Builder builder) {
        path = builder.path;
        deleteIfMigrationNeeded = builder.deleteIfMigrationNeeded;
    }

    public String getPath() {
        return path;
    }

    public boolean shouldDeleteRealmIfMigrationNeeded() {
        return deleteIfMigrationNeeded;
    }

    public static class Builder {
        private final String path;
        private boolean deleteIfMigrationNeeded;

        public Builder() {
            if (Realm.applicationContext == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
            }
            path = new File(Realm.applicationContext.getFilesDir(), Realm.DEFAULT_REALM_NAME).getAbsolutePath();
        }

        public Builder deleteRealmIfMigrationNeeded() {
            deleteIfMigrationNeeded = true;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
