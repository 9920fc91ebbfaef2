/*
 * Sends a heartbeat to the print API while a user is signed in, and runs the configured
 * ThrowingAction when the reply asks for settings or when refreshSettings is called.
 * sendHeartbeatIfDue sends only when more than five minutes have passed since the last answered
 * heartbeat; that time is kept in shared preferences, so the interval holds across restarts. The
 * work runs through PrintApiService.execute, and setConfig must be called first, otherwise
 * startHeartbeat and refreshSettings throw IllegalArgumentException.
 */
package com.pelrinex.print.heartbeat;

import com.pelrinex.print.api.PrintApiService;
import com.pelrinex.print.config.ThrowingAction;
import com.pelrinex.print.oauth.OAuthManager;
import com.pelrinex.print.util.PreferenceUtils;

public class HeartbeatManager extends PreferenceUtils {

    private static ThrowingAction config;

    public static void setConfig(ThrowingAction config) {
        HeartbeatManager.config = config;
    }


    public void sendHeartbeatIfDue() {
        if (!isAuthenticated()) {
            return;
        }

        if (!isHeartbeatDue()) {
            return;
        }

        startHeartbeat();
    }


    private boolean isAuthenticated() {
        return OAuthManager.isAuthenticated();
    }


    private boolean isHeartbeatDue() {
        long currentTime = System.currentTimeMillis();
        long savedTime = getLastHeartbeatTime();
        // 300000 ms is five minutes. With no saved time the default of 0 makes the first check
        // always due. A clock set backwards gives a negative difference, so no heartbeat is due
        // until that gap is made up.
        return (currentTime - savedTime) > 300000L;
    }


    private void saveHeartbeatTime() {
        PreferenceUtils.putPreference("HeartbeatManagerSharedPreferencesName", "HeartbeatManagerSharedPreferencesTimestampKey", System.currentTimeMillis());
    }


    private long getLastHeartbeatTime() {
        return PreferenceUtils.getPreference("HeartbeatManagerSharedPreferencesName", "HeartbeatManagerSharedPreferencesTimestampKey", 0L);
    }


    // send heartbeat
    public void startHeartbeat() {
        // Checking here makes a missing config fail on the caller's thread, before any task is
        // queued.
        if (config == null) {
            throw new IllegalArgumentException("HeartBeatManager must implement IHeartBeatConfig Interface");
        }

        PrintApiService.getInstance().execute(this::processHeartbeatResponse, null);
    }


    private void processHeartbeatResponse() throws Exception {
        HeartbeatResponse response = PrintApiService.getInstance().sendHeartbeat();
        // Because the time is not saved, the next sendHeartbeatIfDue call tries again at once.
        if (response == null) {
            // no response, the last heartbeat time stays as it is
            return;
        }

        // save the last time the heartbeat was sent
        saveHeartbeatTime();

        if (Command.fromValue(response.getCommand()) == Command.GetSettings) {
            config.execute();
        }
    }

    public void refreshSettings() {
        if (config != null) {
            PrintApiService.getInstance().execute(HeartbeatManager::dispatchSettingsRequest, null);
        } else {
            throw new IllegalArgumentException("HeartBeatManager must implement IHeartBeatConfig Interface");
        }
    }

    private static void dispatchSettingsRequest() throws Exception {
        config.execute();
    }

}
