package com.pelrinex.print.models;

import com.pelrinex.print.R;
import com.google.gson.annotations.SerializedName;

/**
 * Enumeration for Sides option
 */
public enum Sides {
    @SerializedName("0")
    Unknown(0),

    @SerializedName("1")
    OneSided(1),

    @SerializedName("2")
    TwoSidedShortEdge(2),

    @SerializedName("3")
    TwoSidedLongEdge(3);

    /**
     * Sides options
     */
    public static final java.lang.String ONE_SIDED = "one-sided";
    public static final java.lang.String TWO_SIDED_SHORT_EDGE = "two-sided-short-edge";
    public static final java.lang.String TWO_SIDED_LONG_EDGE = "two-sided-long-edge";
    private final int value;

    public int getValue() {
        return this.value;
    }

    Sides(int value) {
        this.value = value;
    }

    /**
     * Looks up by declaration position, which equals value for 0 to 3; any other number throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Sides fromValue(int value) {
        return Sides.values()[value];
    }

    /**
     * Converts a Sides enum to a sides string resource
     *
     * @param sides Sides enum
     * @return String resource id
     */
    public static int getStringResource(int sides) {
        // Only 1 gives the one-sided label. 0, 2, 3 and any other number give the two-sided label.
        switch (sides) {
            case 1:
                return R.string.printing_options_one_sided;
            default:
                return R.string.printing_options_two_sided;
        }
    }

    /**
     * Converts a Sides enum to an icon resource
     *
     * @param sides Sides enum
     * @return Resource ID
     */
    public static String getIconResource(int sides) {
        switch (sides) {
            case 1:
                return "R.drawable.ic_one_sided";
            default:
                return "R.drawable.ic_two_sided";
        }
    }

    public static String toString(int sides) {
        // Unknown and out-of-range values fall back to one-sided, whereas getStringResource falls
        // back to two-sided.
        switch (sides) {
            case 1:
                return ONE_SIDED;
            case 2:
                return TWO_SIDED_SHORT_EDGE;
            case 3:
                return TWO_SIDED_LONG_EDGE;
            default:
                return ONE_SIDED;
        }
    }
}
