/*
 * Page orientation codes 0 to 4, read by Gson from their numeric strings, plus static helpers that
 * turn a raw int code into a string resource, an icon name, an IPP enum value or a keyword. Every
 * helper treats only 1 as landscape; the reverse variants 3 and 4, like 0 and any unknown code,
 * fall through to the portrait result.
 */
package com.pelrinex.print.models;

import com.pelrinex.print.R;
import com.google.gson.annotations.SerializedName;

public enum Orientation {

    @SerializedName("0")
    Unknown(0),

    @SerializedName("1")
    Landscape(1),

    @SerializedName("2")
    Portrait(2),

    @SerializedName("3")
    ReverseLandscape(3),

    @SerializedName("4")
    ReversePortrait(4);

    public static final String LANDSCAPE = "landscape";
    /**
     * These follow the IPP orientation-requested numbering, where 3 is portrait and 4 landscape,
     * so they differ from this enum's own values.
     */
    public static final int LANDSCAPE_ENUM = 4;
    public static final String PORTRAIT = "portrait";
    public static final int PORTRAIT_ENUM = 3;
    private final int value;

    public int getValue() {
        return this.value;
    }

    Orientation(int value) {
        this.value = value;
    }

    /**
     * Indexes values() by ordinal, which equals value for all five constants; fromValue(5) or a
     * negative number throws ArrayIndexOutOfBoundsException.
     */
    public static Orientation fromValue(int value) {
        return Orientation.values()[value];
    }

    /**
     * Converts an Orientation enum to a string resource
     *
     * @param orientation Orientation enum
     * @return String resource id
     */
    public static int getStringResource(int orientation) {
        switch (orientation) {
            case 1:
                return R.string.printing_options_landscape;
            default:
                return R.string.printing_options_portrait;
        }
    }

    /**
     * Converts an Orientation enum to an icon resource
     *
     * @param orientation Orientation enum
     * @return Resource ID
     */
    public static String getIconResource(int orientation) {
        // Returns the resource name as text, not a resolved drawable id.
        switch (orientation) {
            case 1:
                return "R.drawable.ic_landscape";
            default:
                return "R.drawable.ic_portrait";
        }
    }

    /**
     * Example: toIppEnum(1) gives 4, while toIppEnum(4), reverse portrait, reaches the default
     * branch and gives 3.
     */
    public static int toIppEnum(int orientation) {
        switch (orientation) {
            case 1:
                return LANDSCAPE_ENUM;
            case 2:
                return PORTRAIT_ENUM;
            default:
                return Orientation.PORTRAIT_ENUM;
        }
    }

    public static String toString(int orientation) {
        switch (orientation) {
            case 1:
                return LANDSCAPE;
            case 2:
                return PORTRAIT;
            default:
                return Orientation.PORTRAIT;
        }
    }
}
