/*
 * Request kinds carrying explicit numeric codes; the codes skip 5, so ordinals and values part
 * ways at InboundFaxDocument.
 */
package com.pelrinex.print.models;

public enum RequestType {
    NONE(0),
    GetSettings(1),
    PrintFromUQ(2),
    GetDocument(3),
    StopWaitingForDocument(4),
    InboundFaxDocument(6);

    private final int value;

    public int getValue() {
        return this.value;
    }

    RequestType(int value) {
        this.value = value;
    }

    /**
     * Searches by stored value rather than ordinal because of the gap: fromValue(6) gives
     * InboundFaxDocument, while fromValue(5) throws IllegalArgumentException.
     */
    public static RequestType fromValue(int value) {
        for (RequestType type : RequestType.values()) {
            if (type.value == value) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown RequestType value: " + value);
    }
}
