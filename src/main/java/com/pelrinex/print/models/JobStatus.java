/*
 * Lists job states that Gson reads and writes as the code strings 1 to 3, and turns a raw int code
 * into display text.
 */
package com.pelrinex.print.models;

import com.google.gson.annotations.SerializedName;

public enum JobStatus {
    @SerializedName("1")
    Pending(1),
    @SerializedName("2")
    Completed(2),
    @SerializedName("3")
    Fail(3);

    private final int value;

    public int getValue() {
        return this.value;
    }

    JobStatus(int value) {
        this.value = value;
    }

    /**
     * Code 2 reads as Success rather than Completed, and any code outside 1 to 3 gives Unknown.
     */
    public static String getHumanReadableValue(int value) {
        switch (value) {
            case 1:
                return "Pending";
            case 2:
                return "Success";
            case 3:
                return "Failed";
            default:
                return "Unknown";
        }

    }
}
