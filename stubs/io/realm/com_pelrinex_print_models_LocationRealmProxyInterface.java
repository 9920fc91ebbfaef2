// Stand-in for the interface Realm's annotation processor generates for Location: the realmGet$/realmSet$
// accessors the model implements (the in-memory Realm reads the fields directly).
package io.realm;

public interface com_pelrinex_print_models_LocationRealmProxyInterface {
    String realmGet$addressLine1();
    String realmGet$addressLine2();
    String realmGet$availability();
    String realmGet$city();
    String realmGet$country();
    double realmGet$latitude();
    int realmGet$locationId();
    com.pelrinex.print.models.RealmMap realmGet$locationTags();
    double realmGet$longitude();
    String realmGet$name();
    String realmGet$phone();
    String realmGet$state();
    String realmGet$zip();
    void realmSet$addressLine1(String value);
    void realmSet$addressLine2(String value);
    void realmSet$availability(String value);
    void realmSet$city(String value);
    void realmSet$country(String value);
    void realmSet$latitude(double value);
    void realmSet$locationId(int value);
    void realmSet$locationTags(com.pelrinex.print.models.RealmMap value);
    void realmSet$longitude(double value);
    void realmSet$name(String value);
    void realmSet$phone(String value);
    void realmSet$state(String value);
    void realmSet$zip(String value);
}
