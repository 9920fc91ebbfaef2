package com.pelrinex.print.models;

import java.util.EnumSet;

/**
 * Document source that can be used to identify
 * which application a document came from
 */
public enum PrintSource {

    /**
     * Open-In intent document
     */
    OPEN_IN(""),

    /**
     * Open-In intent file from an MDM Mobile Device Manager
     */
    OPEN_IN_MDM(""),

    /**
     * File picker
     */
    LOCAL_DOCUMENT("File Picker"),

    /**
     * Document from an unknown cloud source
     */
    CLOUD_DOCUMENT(""),

    /**
     * Box application
     */
    BOX("com.box.android"),

    /**
     * Dropbox application
     */
    DROPBOX("com.dropbox.android"),

    /**
     * Google Drive application
     */
    GOOGLE_DRIVE("com.google.android.apps.docs"),

    /**
     * OneDrive application
     */
    ONE_DRIVE("com.microsoft.skydrive"),

    /**
     * WatchDox application
     */
    WATCH_DOX("com.watchdox.android"),

    /**
     * Photos, e.g. camera roll
     */
    PHOTO(""),

    /**
     * links
     */
    WEB_SITE(""),

    /**
     * Clipboard
     */
    CLIPBOARD(""),

    /**
     * Fax
     */
    FAX(""),

    UQ("");


    /**
     * The value can be changed through setValue. The change is seen by every use of the constant
     * and by getPrintSourceFromValue.
     */
    private String value;

    PrintSource(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Several constants share one value, so the match is the first of them in declaration order;
     * reordering constants changes the result. No match, or a null argument, returns null.
     */
    public static PrintSource getPrintSourceFromValue(String value) {
        for (PrintSource key : EnumSet.allOf(PrintSource.class)) {
            if (key.value.equals(value)) return key;
        }
        return null;
    }
}
