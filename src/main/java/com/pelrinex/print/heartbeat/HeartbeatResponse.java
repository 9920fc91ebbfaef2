package com.pelrinex.print.heartbeat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the heartbeat reply; HeartbeatManager maps its single integer command through
 * Command.fromValue.
 */
public class HeartbeatResponse {

    @Expose
    @SerializedName("command")
    private int command;


    public int getCommand() {
        return command;
    }
}
