// Stand-in for the interface Realm's annotation processor generates for Permission: the realmGet$/realmSet$
// accessors the model implements (the in-memory Realm reads the fields directly).
package io.realm;

public interface com_pelrinex_print_models_PermissionRealmProxyInterface {
    boolean realmGet$isEnabled();
    boolean realmGet$isVisible();
    void realmSet$isEnabled(boolean value);
    void realmSet$isVisible(boolean value);
}
