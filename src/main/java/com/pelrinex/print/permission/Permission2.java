package com.pelrinex.print.permission;

public enum Permission2 {

    /**
     * Each constant wraps the Android permission string used in permission checks and requests.
     */
    CAMERA("android.permission.CAMERA"),
    STORAGE("android.permission.WRITE_EXTERNAL_STORAGE"),
    LOCATION("android.permission.ACCESS_FINE_LOCATION"),
    ACCOUNTS("android.permission.GET_ACCOUNTS");

    private final String value;

    Permission2(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static Permission2 fromValue(String value) {
        return Permission2.valueOf(value);
    }

}
