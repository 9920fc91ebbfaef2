// Stand-in for the interface Realm's annotation processor generates for ClientPermissions: the realmGet$/realmSet$
// accessors the model implements (the in-memory Realm reads the fields directly).
package io.realm;

public interface com_pelrinex_print_models_ClientPermissionsRealmProxyInterface {
    com.pelrinex.print.models.PrintSourcePermissions realmGet$printSourcePermissions();
    com.pelrinex.print.models.PrintTargetPermissions realmGet$printTargetPermissions();
    com.pelrinex.print.models.Permission realmGet$uqPairingPermission();
    RealmList realmGet$uqPairingRoles();
    void realmSet$printSourcePermissions(com.pelrinex.print.models.PrintSourcePermissions value);
    void realmSet$printTargetPermissions(com.pelrinex.print.models.PrintTargetPermissions value);
    void realmSet$uqPairingPermission(com.pelrinex.print.models.Permission value);
    void realmSet$uqPairingRoles(RealmList value);
}
