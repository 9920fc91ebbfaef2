/*
 * Describes printer status as bit flags: each constant except UNKNOWN owns one bit, so one status
 * int can carry several conditions at once. fromValue maps a whole value to a single constant.
 * isOnline and getHumanReadableMessage test single bits of a combined status.
 */
package com.pelrinex.print.models;

public enum PrinterStatus {

    UNKNOWN(0, "Unknown"),
    ONLINE(0x1, "Online"),
    PAUSED(0x2, "Paused"),
    OFFLINE(0x4, "Offline"),
    OUTOFPAPER(0x8, "Out of Paper"),
    OUTOFTONER(0x10, "Out of Toner"),
    PAPERJAM(0x20, "Paper Jam"),
    ERROR(0x40, "Error"),
    CONNECTORDOWN(0x1000, "Connector Down"),
    REDOWN(0x2000, "Rendering Engine Down"),
    CONNECTORNOTCONFIGURED(0x4000, "Connector Not Configured");

    private final int value;
    private final String text;

    PrinterStatus(int value, String text) {
        this.value = value;
        this.text = text;
    }

    public int getValue() {
        return value;
    }

    public String getText() {
        return text;
    }

    /**
     * Needs an exact match, so a combined value such as 0x5 (Online plus Offline) matches no
     * constant and yields UNKNOWN, as does 0 itself.
     */
    public static PrinterStatus fromValue(int i) {
        for (PrinterStatus status : PrinterStatus.values()) {
            if (status.getValue() == i) {
                return status;
            }
        }
        return UNKNOWN;
    }

    // An unknown status (0) counts as online
    public static boolean isOnline(int status) {
        // With status 0x9 the ONLINE bit is set, so the result is true despite Out of Paper; 0x8
        // alone returns false.
        return status == PrinterStatus.UNKNOWN.getValue() || (status & PrinterStatus.ONLINE.getValue()) == PrinterStatus.ONLINE.getValue();
    }

    /**
     * Adds one line per set problem bit, in fixed order from Paused to Connector Not Configured.
     * The ONLINE bit and bits without a constant add nothing, and 0 yields an empty string.
     */
    public static String getHumanReadableMessage(int status) {
        StringBuilder messageBuilder = new StringBuilder();

        if ((status & PrinterStatus.PAUSED.getValue()) == PrinterStatus.PAUSED.getValue()) {
            messageBuilder.append(PrinterStatus.PAUSED.getText() + "\n");
        }
        if ((status & PrinterStatus.OFFLINE.getValue()) == PrinterStatus.OFFLINE.getValue()) {
            messageBuilder.append(PrinterStatus.OFFLINE.getText() + "\n");
        }
        if ((status & PrinterStatus.OUTOFPAPER.getValue()) == PrinterStatus.OUTOFPAPER.getValue()) {
            messageBuilder.append(PrinterStatus.OUTOFPAPER.getText() + "\n");
        }
        if ((status & PrinterStatus.OUTOFTONER.getValue()) == PrinterStatus.OUTOFTONER.getValue()) {
            messageBuilder.append(PrinterStatus.OUTOFTONER.getText() + "\n");
        }
        if ((status & PrinterStatus.PAPERJAM.getValue()) == PrinterStatus.PAPERJAM.getValue()) {
            messageBuilder.append(PrinterStatus.PAPERJAM.getText() + "\n");
        }
        if ((status & PrinterStatus.ERROR.getValue()) == PrinterStatus.ERROR.getValue()) {
            messageBuilder.append(PrinterStatus.ERROR.getText() + "\n");
        }
        if ((status & PrinterStatus.CONNECTORDOWN.getValue()) == PrinterStatus.CONNECTORDOWN.getValue()) {
            messageBuilder.append(PrinterStatus.CONNECTORDOWN.getText() + "\n");
        }
        if ((status & PrinterStatus.REDOWN.getValue()) == PrinterStatus.REDOWN.getValue()) {
            messageBuilder.append(PrinterStatus.REDOWN.getText() + "\n");
        }
        if ((status & PrinterStatus.CONNECTORNOTCONFIGURED.getValue()) == PrinterStatus.CONNECTORNOTCONFIGURED.getValue()) {
            // This last text gets no trailing newline, so the result still ends in a newline when
            // this bit is clear. For example, 0x2002 gives Paused, newline, Rendering Engine Down,
            // newline.
            messageBuilder.append(PrinterStatus.CONNECTORNOTCONFIGURED.getText());
        }

        return messageBuilder.toString();
    }
}
