// Stand-in for the interface Realm's annotation processor generates for PrintOptions: the realmGet$/realmSet$
// accessors the model implements (the in-memory Realm reads the fields directly).
package io.realm;

public interface com_pelrinex_print_models_PrintOptionsRealmProxyInterface {
    boolean realmGet$autoRotate();
    int realmGet$collation();
    int realmGet$color();
    boolean realmGet$convertToMultipage();
    int realmGet$coverSheetId();
    int realmGet$duplexing();
    boolean realmGet$includeCoverpage();
    boolean realmGet$includeWatermark();
    int realmGet$inputBin();
    int realmGet$numberOfCopies();
    int realmGet$orientation();
    int realmGet$pageOrder();
    String realmGet$pageRange();
    int realmGet$pageResolution();
    int realmGet$pageSize();
    int realmGet$pagesPerSheet();
    int realmGet$watermarkId();
    void realmSet$autoRotate(boolean value);
    void realmSet$collation(int value);
    void realmSet$color(int value);
    void realmSet$convertToMultipage(boolean value);
    void realmSet$coverSheetId(int value);
    void realmSet$duplexing(int value);
    void realmSet$includeCoverpage(boolean value);
    void realmSet$includeWatermark(boolean value);
    void realmSet$inputBin(int value);
    void realmSet$numberOfCopies(int value);
    void realmSet$orientation(int value);
    void realmSet$pageOrder(int value);
    void realmSet$pageRange(String value);
    void realmSet$pageResolution(int value);
    void realmSet$pageSize(int value);
    void realmSet$pagesPerSheet(int value);
    void realmSet$watermarkId(int value);
}
