package com.pelrinex.print.oauth.azure;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelrinex.print.R;
import com.pelrinex.print.api.ApiUrls;
import com.pelrinex.print.api.AsyncRunner;
import com.pelrinex.print.api.PrintApiService;
import com.pelrinex.print.models.ClientAuthRequest;
import com.pelrinex.print.models.IdentityConfig;
import com.pelrinex.print.oauth.ClientSettingsStore;
import com.pelrinex.print.oauth.OAuthManager;
import com.pelrinex.print.task.CallbackTask;
import com.pelrinex.print.task.ThreadDispatcher;
import com.pelrinex.print.util.LogUtils;
import com.microsoft.aad.adal.AuthenticationCallback;
import com.microsoft.aad.adal.AuthenticationCancelError;
import com.microsoft.aad.adal.AuthenticationContext;
import com.microsoft.aad.adal.AuthenticationResult;
import com.microsoft.aad.adal.IWindowComponent;
import com.microsoft.aad.adal.PromptBehavior;

/**
 * Provides interface to Azure AD SDK for generating Authentication Token
 * and View
 * Authorization Token - Will be send to server for completing account login
 */
public class AzureAdAuthenticator extends AsyncRunner {

    private OAuthManager sessionStore;

    private AuthenticationContext authContext;

    private Context context;

    private static AzureAdAuthenticator instance;

    private AzureAdAuthenticator(Context context) {

        this.context = context;

        sessionStore = OAuthManager.getInstance();
    }

    private void createAuthContext() {

        authContext = new AuthenticationContext(context,
                ClientSettingsStore.getAzureAuthority(),
                false,
                MemoryTokenCache.getInstance());
    }

    public static AzureAdAuthenticator getInstance(Context context) {
        if (instance == null) {
            instance = new AzureAdAuthenticator(context);
        }
        return instance;
    }

    public static boolean isAzureAdAccount(IdentityConfig identityConfig) {

        if (identityConfig == null) {
            return false;
        }

        String identityProvider = identityConfig.getIdentityProvider();
        return (identityProvider != null && identityProvider.startsWith("azure-ad"));
    }

    /**
     * Triggers Microsoft AD SDK for authenticating
     *
     * @param activity Activity that will be used to show sign in page
     * @param callback Callback for events
     */
    public void authenticate(IWindowComponent activity,
                             String email,
                             final LoginCallback callback) {
        try {
            createAuthContext();
        } catch (IllegalArgumentException e) {
            callback.onError(e, null);
            return;
        }

        authContext.acquireToken(activity,
                "https://graph.windows.net/",
                "YOUR_AZURE_AD_CLIENT_ID",
                "https://redirect.example",
                email,
                PromptBehavior.Auto,
                "",
                new AuthenticationCallback<AuthenticationResult>() {

                    @Override
                    public void onSuccess(AuthenticationResult authenticationResult) {

                        if (authenticationResult != null && authenticationResult.getAccessToken() != null && !authenticationResult.getAccessToken().isEmpty()) {
                            runInBackground(
                                    email,
                                    authenticationResult.getAccessToken(),
                                    new CallbackTask(ThreadDispatcher.ThreadMode.MAIN_THREAD) {

                                        @Override
                                        public void onSuccess() {
                                            callback.onSuccess();
                                        }

                                        @Override
                                        public void onError(Exception e) {
                                            callback.onError(null, e.getMessage());
                                        }

                                        @Override
                                        public void onFinished() {

                                        }
                                    });
                        } else {
                            callback.onError(null, context.getString(R.string.login_failed));
                        }
                    }

                    @Override
                    public void onError(Exception exc) {

                        callback.onError(null, context.getString(R.string.login_failed));

                        if (exc instanceof AuthenticationCancelError) {
                            LogUtils.log(Log.DEBUG, "Azure AD SDK", "Result : Cancelled");

                        } else {
                            LogUtils.log(Log.DEBUG, "Azure AD SDK", "Error : " + exc.getMessage());
                        }
                    }
                });
    }

    /**
     * Call to server for completing login
     *
     * @param email Email of Currently login user
     * @param token Authorization token to be send to server
     * @throws Exception if calling to server fails
     */
    private void completeLogin(String email, String token) throws Exception {

        ClientAuthRequest request = buildAccountModel(
                token,
                email);

        sessionStore.handleCallback(PrintApiService.getInstance().authorizeSso(request));
    }

    /**
     * Run in Async Task
     *
     * @param email    Email of Currently login user
     * @param token    Authorization token to be send to server
     * @param callback Callback for events
     */
    public void runInBackground(final String email, final String token, final CallbackTask callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Callback cannot be Null");
        }

        execute(() -> {
            storeAccount(email, token);
        }, callback);
    }

    /**
     * Completes login and saves all Tokens and User Info
     *
     * @param email Email of Currently login user
     * @param token Authorization token to be send to server
     * @throws Exception if calling to server fails
     */
    private void storeAccount(String email, String token) throws Exception {

        completeLogin(email, token);

        sessionStore.fetchUser(email);
        sessionStore.refreshClientSettingsForEmail(true, email);
        sessionStore.loadPermissions();
        sessionStore.saveUserInfo();
    }

    /**
     * Builds Authorize Account Model
     */
    private ClientAuthRequest buildAccountModel(String authorizationCode, String email) {

        int clientId = ClientSettingsStore.getClientId(email);
        ClientAuthRequest request = new ClientAuthRequest();
        request.setAuthorizationCode(authorizationCode);

        if(clientId!=-1) request.setClientId(clientId);

        request.setClientKey(ApiUrls.getClientKey());
        request.setIdentityProvider("azure-ad");

        return request;
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1001:
                if (authContext != null) {
                    authContext.onActivityResult(requestCode, resultCode, data);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Callback for Login Process
     */
    public interface LoginCallback {
        void onSuccess();

        void onError(IllegalArgumentException e, String errorString);
    }
}
