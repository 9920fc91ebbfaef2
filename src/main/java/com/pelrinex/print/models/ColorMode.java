/*
 * Maps color mode codes to enum constants that Gson reads and writes as quoted code strings. Its
 * static helpers turn a raw int code into a string resource, an icon name or a short label.
 */
package com.pelrinex.print.models;

import com.pelrinex.print.R;

import com.google.gson.annotations.SerializedName;

public enum ColorMode {
    @SerializedName("0")
    Unknown(0),
    @SerializedName("1")
    Color(1),
    @SerializedName("2")
    Grayscale(2),
    @SerializedName("3")
    Monochrome(3);

    private final int value;

    public static final String COLOR = "color";
    public static final String MONOCHROME = "monochrome";

    public int getValue() {
        return this.value;
    }

    ColorMode(int value) {
        this.value = value;
    }

    /**
     * Only code 1 yields the color string; 0, 2, 3 and any other value fall through to the gray
     * scale string.
     */
    public static int getStringResource(int value) {
        switch (value) {
            case 1:
                return R.string.printing_options_color;
            case 2:
            case 3:
            default:
                return R.string.printing_options_gray_scale;
        }
    }

    /**
     * Returns literal text rather than a resource id, and only code 1 gets the color icon name.
     */
    public static String getIconResource(int value) {
        switch (value) {
            case 1:
                return "R.drawable.ic_color";
            case 2:
            default:
                return "R.drawable.ic_bw";
        }
    }

    public static String toString(int value) {
        switch (value) {
            case 1:
                return COLOR;
            case 2:
            case 3:
            default:
                return MONOCHROME;
        }
    }
}
