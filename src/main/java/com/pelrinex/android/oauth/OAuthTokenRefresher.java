/*
 * Reads the last stored user email and, if it is not blank, has the OAuthManager singleton refresh
 * client settings for it, then load permissions, then save user info, in that order; a blank email
 * returns with no calls. Any exception from these steps propagates to the caller.
 */
package com.pelrinex.android.oauth;

import com.pelrinex.print.heartbeat.HeartbeatManager;
import com.pelrinex.print.oauth.ClientSettingsStore;
import com.pelrinex.print.oauth.OAuthManager;
import com.pelrinex.print.util.AppUtils;

/**
 * Reloads the session information of the last signed-in user, if there is one.
 */
public class OAuthTokenRefresher extends HeartbeatManager {

    public void refresh() throws Exception {
        String userEmail = ClientSettingsStore.getLastUserEmail();
        if (AppUtils.isBlank(userEmail)) {
            return;
        }
        OAuthManager.getInstance().refreshClientSettingsForEmail(true, userEmail);
        OAuthManager.getInstance().loadPermissions();
        OAuthManager.getInstance().saveUserInfo();
    }

}
