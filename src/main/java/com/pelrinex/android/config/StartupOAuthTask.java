/*
 * Each execute builds a fresh OAuthTokenRefresher and runs refresh, letting its exceptions
 * propagate to the caller.
 */
package com.pelrinex.android.config;

import com.pelrinex.android.oauth.OAuthTokenRefresher;
import com.pelrinex.print.config.ThrowingAction;

public class StartupOAuthTask implements ThrowingAction {

    @Override
    public void execute() throws Exception {
        new OAuthTokenRefresher().refresh();
    }

}
