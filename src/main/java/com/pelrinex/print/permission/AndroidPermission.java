/*
 * Maps a fixed set of Android permission strings to enum constants and back.
 */
package com.pelrinex.print.permission;

public enum AndroidPermission {

    /**
     * Each constant wraps the Android permission string used in permission checks and requests.
     */
    CAMERA("android.permission.CAMERA"),
    STORAGE("android.permission.WRITE_EXTERNAL_STORAGE"),
    LOCATION("android.permission.ACCESS_FINE_LOCATION"),
    ACCOUNTS("android.permission.GET_ACCOUNTS");

    private final String value;

    AndroidPermission(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Matches the permission string first, then falls back to valueOf, so "CAMERA" also resolves;
     * any other text throws IllegalArgumentException, and null throws NullPointerException.
     */
    public static AndroidPermission fromValue(String value) {
        for (AndroidPermission permission : values()) {
            if (permission.value.equals(value)) {
                return permission;
            }
        }
        return AndroidPermission.valueOf(value);
    }

}
