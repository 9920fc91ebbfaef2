/*
 * Maps the integer command in a heartbeat response to a named command; the SerializedName strings
 * let Gson read the numbers as enum constants.
 */
package com.pelrinex.print.heartbeat;

import com.google.gson.annotations.SerializedName;

/**
 * Commands the heartbeat endpoint can return.
 */
public enum Command {

    @SerializedName("0")
    None(0),
    @SerializedName("1")
    GetSettings(1),
    @SerializedName("2")
    RunDiagnostics(2),
    @SerializedName("3")
    RefreshPrinters(3),
    @SerializedName("4")
    Restart(4),
    @SerializedName("5")
    HarvestADStructure(5),
    @SerializedName("6")
    HarvestPrinterDriver(6),
    @SerializedName("7")
    InstallPrinterDriver(7),
    @SerializedName("8")
    RefreshDevmodes(8),
    @SerializedName("9")
    HarvestCngKey(9),
    @SerializedName("10")
    InstallCngKey(10),
    @SerializedName("11")
    AmplifyLogging(11),
    @SerializedName("12")
    Stop(12);

    private final int value;

    Command(int value) {
        this.value = value;
    }

    /**
     * Looks up by position in values(), not by the value field, so it works only while each
     * constant's value equals its ordinal. For example, fromValue(1) gives GetSettings, and any
     * value outside 0 to 12 throws ArrayIndexOutOfBoundsException.
     */
    public static Command fromValue(int value) {
        return Command.values()[value];
    }
}
