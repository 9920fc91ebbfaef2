// Stand-in for the interface Realm's annotation processor generates for FaxInboxDocument: the realmGet$/realmSet$
// accessors the model implements (the in-memory Realm reads the fields directly).
package io.realm;

public interface com_pelrinex_print_models_FaxInboxDocumentRealmProxyInterface {
    String realmGet$dateTime();
    int realmGet$documentId();
    int realmGet$pageCount();
    String realmGet$recipient();
    String realmGet$sender();
    void realmSet$dateTime(String value);
    void realmSet$documentId(int value);
    void realmSet$pageCount(int value);
    void realmSet$recipient(String value);
    void realmSet$sender(String value);
}
