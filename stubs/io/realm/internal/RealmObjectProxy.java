// Stand-in for Realm's generated-proxy marker. The in-memory Realm makes no proxies, so no model
// instance is ever one; models only test for it in their constructors.
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
