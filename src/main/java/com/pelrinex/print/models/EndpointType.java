/*
 * Endpoint kinds that Gson reads from the JSON strings "0" to "3", each also carrying that same
 * number as an int value.
 */
package com.pelrinex.print.models;

import com.google.gson.annotations.SerializedName;

public enum EndpointType {

    @SerializedName("0")
    Home(0),

    @SerializedName("1")
    Enterprise(1),

    @SerializedName("2")
    Partner(2),

    @SerializedName("3")
    Fax(3);

    private final int value;

    EndpointType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Looks up by ordinal, which equals value for all four constants: fromValue(3) gives Fax, and
     * any number outside 0 to 3 throws ArrayIndexOutOfBoundsException.
     */
    public static EndpointType fromValue(int value) {
        return EndpointType.values()[value];
    }
}
