package com.pelrinex.print.oauth.okta;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.pelrinex.print.api.AsyncRunner;
import com.pelrinex.print.models.IdentityConfig;
import com.pelrinex.print.oauth.OAuthManager;
import com.pelrinex.print.task.CallbackTask;
import com.pelrinex.print.task.ThreadDispatcher;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Controls Login Process using OKTA
 */
public class OktaAuthenticator extends AsyncRunner {

    private OAuthManager sessionStore;

    private Context context;
    private OktaCallback callback;

    private static OktaAuthenticator instance;

    private OktaAuthenticator(Context context) {

        this.context = context;
        sessionStore = OAuthManager.getInstance();
    }

    public static OktaAuthenticator getInstance(Context context) {

        if (instance == null) {
            instance = new OktaAuthenticator(context);
        }
        return instance;
    }

    public static boolean isOktaAccount(IdentityConfig identityConfig) {

        if (identityConfig == null) {
            return false;
        }

        String identityProvider = identityConfig.getIdentityProvider();
        return (identityProvider != null && identityProvider.startsWith("okta"));
    }

    /**
     * Show Okta Authentication Activity
     *
     * @param launcher {@link ActivityLauncher}
     * @param email    Email address of User
     * @param callback {@link OktaCallback}
     */
    public void startLogin(ActivityLauncher launcher, String email, OktaCallback callback) {
        if (launcher == null || callback == null) {
            return;
        }

        this.callback = callback;
        Intent intent = new Intent(context, OktaAuthenticationActivity.class);
        intent.putExtra("extras", email);
        launcher.startActivityForResult(intent, 1987);
    }

    /**
     * Handle result of {@link OktaAuthenticationActivity}
     *
     * @param requestCode Key to uniquely differentiate an activity
     * @param resultCode  Whether the authentication was successful or not
     * @param data        Parsed data send back by {@link OktaAuthenticationActivity}
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode != 1987 || callback == null) {
            return;
        }

        if (resultCode == Activity.RESULT_CANCELED || data == null) {
            callback.onCancel();
            return;
        }

        OktaCallbackData oktaCallbackData;
        try {
            oktaCallbackData = parseCallbackUrl(data.getExtras().getString("extras"));
        } catch (ArrayIndexOutOfBoundsException e) {
            // A null error shows the generic Okta sign-in error, not the index message.
            callback.onError(null);
            return;
        }


        runInBackground(oktaCallbackData.email, oktaCallbackData.token, new CallbackTask(ThreadDispatcher.ThreadMode.MAIN_THREAD) {

            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }

            @Override
            public void onFinished() {

            }
        });

    }

    /**
     * Run in Background thread to interact with SessionStore
     *
     * @param email    Email of Currently login user
     * @param token    Authorization token
     * @param callback Callback for events
     */
    private void runInBackground(final String email, final String token, final CallbackTask callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Callback cannot be Null");
        }

        execute(() -> {
            completeLogin(email, token);
        }, callback);
    }

    /**
     * Completes login and saves user info
     *
     * @param email Email of Currently login user
     * @param token Authorization token
     * @throws Exception if login fails
     */
    private void completeLogin(String email, String token) throws Exception {

        sessionStore.refreshClientSettings(false);

        /**
         * Save Tokens: the token is the sign-in's access-token answer, "oauth_token=..&oauth_token_secret=.."
         */
        sessionStore.handleCallback(token);

        sessionStore.fetchUser(email);
        sessionStore.refreshClientSettings(true);
        sessionStore.loadPermissions();
        sessionStore.saveUserInfo();
    }

    /**
     * @param callbackUrl Parse Callback from WebView for email and token
     * @return Parsed {@link OktaCallbackData}
     */
    private OktaCallbackData parseCallbackUrl(String callbackUrl) {

        OktaCallbackData data = new OktaCallbackData();

        try {
            String queryString = callbackUrl.split("\\?")[1];
            String emailValue = queryString.split("&")[0].split("=")[1];
            String tokenValue = queryString.split("&")[1].split("=")[1];

            data.email = URLDecoder.decode(emailValue, "UTF-8");
            data.token = URLDecoder.decode(tokenValue, "UTF-8");
        } catch (UnsupportedEncodingException exception) {
            throw new AssertionError(exception);
        }

        return data;
    }
}
