/*
 * Runs OAuth 1.0a sign-in with the signpost library: get a request token, have the server approve
 * it with the user's credentials, and exchange the returned oauth_verifier for an access token
 * pair. The consumer holds the current token pair and signs requests. The pair is also kept in
 * fields and written to the BREEZY_TOKEN_DATA preference store, from which each new instance
 * reloads it. After authentication the full login registers the device, applies client settings,
 * loads permissions and stores the user profile. The steps run in a fixed order, and the first
 * exception ends the sequence. logout clears the same stores, the local database and caches.
 */
package com.pelrinex.print.oauth;

import android.provider.Settings;
import android.util.Log;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;

import com.pelrinex.print.R;
import com.pelrinex.print.api.ApiUrls;
import com.pelrinex.print.api.AsyncRunner;
import com.pelrinex.print.api.PrintApiService;
import com.pelrinex.print.base.BaseApplication;
import com.pelrinex.print.gcm.GcmManager;
import com.pelrinex.print.models.ClientIdResponse;
import com.pelrinex.print.models.ClientPermissions;
import com.pelrinex.print.models.DeviceInfo;
import com.pelrinex.print.models.IdentityConfig;
import com.pelrinex.print.models.RegistrationRequest;
import com.pelrinex.print.models.User;
import com.pelrinex.print.models.UserCredentials;
import com.pelrinex.print.store.RealmStore;
import com.pelrinex.print.task.CallbackTask;
import com.pelrinex.print.task.ValueTask;
import com.pelrinex.print.util.AppUtils;
import com.pelrinex.print.util.FileUtils;
import com.pelrinex.print.util.LogUtils;
import com.pelrinex.print.util.PermissionHelper;
import com.pelrinex.print.util.PreferenceUtils;
import com.pelrinex.print.util.PrintFileHelper;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpUriRequest;

public class OAuthManager extends AsyncRunner {

	/**
	 * Carries the client key and secret, plus the current request or access token, for signing and
	 * token exchange.
	 */
	private OAuthConsumer consumer;
	private OAuthProvider provider;
	/**
	 * Copies of the consumer's access token pair; storeTokens persists them only when both are
	 * non-empty.
	 */
	private String accessToken, accessTokenSecret;
	
	/**
	 * toString looks up the string resource at call time, so the localized text becomes the
	 * Exception message thrown by the login methods.
	 */
	public static enum AuthError {
		NO_PASSWORD_USERNAME_MATCH(R.string.user_name_password_no_match),
		NO_OAUTH_VERIFIER_GRANTED(R.string.no_oauth_verifier_granted),
		UNEXPECTED_ERROR(R.string.unexpected_error);

	    private final int resourceId;

	    private AuthError(int resourceId) {
	      this.resourceId = resourceId;
	    }

	    @Override
	    public String toString() {
	      return BaseApplication.getInstance().getString(resourceId);
	    }
	}

	protected OAuthManager() {
		initOAuth();
	}

    /**
     * Builds a fresh manager on every call, each reloading tokens from preferences, so tokens set
     * on one instance reach another only after storeTokens has run.
     */
    public static OAuthManager getInstance(){
        return new OAuthManager();
	}
	
	/**
	 * Restores the saved access token pair into the consumer only when both halves are non-blank;
	 * otherwise the consumer starts with no token.
	 */
	private void initOAuth(){
		consumer = new oauth.signpost.commonshttp.CommonsHttpOAuthConsumer(ApiUrls.getClientKey(), ApiUrls.getClientSecret());
		createProvider();
		accessToken = PreferenceUtils.getPreference("BREEZY_TOKEN_DATA", 
													"ACCESS_TOKEN", 
													"");
		accessTokenSecret = PreferenceUtils.getPreference("BREEZY_TOKEN_DATA", 
														  "ACCESS_TOKEN_SECRET", 
														  "");

		if(!AppUtils.isBlankOrTrim(accessToken, false) && !AppUtils.isBlankOrTrim(accessTokenSecret, false)){
			consumer.setTokenWithSecret(accessToken, accessTokenSecret);
		}
	}
	
	/**
	 * Called again from applySettings so the provider uses whatever endpoint URLs ApiUrls reports
	 * after new settings are saved.
	 */
	private void createProvider() {
		provider = new oauth.signpost.commonshttp.CommonsHttpOAuthProvider(ApiUrls.getRequestTokenUrl(), 
							ApiUrls.getAccessTokenUrl(),
							ApiUrls.getAuthorizeEndpointUrl());
	}

	public void signRequest(HttpUriRequest request) throws oauth.signpost.exception.OAuthMessageSignerException, oauth.signpost.exception.OAuthExpectationFailedException, oauth.signpost.exception.OAuthCommunicationException {
		if(this.consumer != null) {
			this.consumer.sign(request);
		}
	}

	private static boolean hasStoredTokens(){
		String token = PreferenceUtils.getPreference("BREEZY_TOKEN_DATA", "ACCESS_TOKEN", "");
		String tokenSecret = PreferenceUtils.getPreference("BREEZY_TOKEN_DATA", "ACCESS_TOKEN_SECRET", "");  
		return !AppUtils.isBlank(token) && !AppUtils.isBlank(tokenSecret);
	}

	/**
	 * Requires both the stored token pair and at least one User row in RealmStore, so tokens alone
	 * do not count as signed in.
	 */
	public static boolean isAuthenticated() {
	    return hasStoredTokens() && RealmStore.getInstance().hasAny(User.class);
    }

	/**
	 * Skips the write when either half is null or empty, so a partial pair never overwrites a
	 * stored complete one.
	 */
	private void storeTokens(){
		if(accessToken != null && 
			!accessToken.equalsIgnoreCase("") && 
			accessTokenSecret != null && 
			!accessTokenSecret.equalsIgnoreCase("")){
			PreferenceUtils.putPreference("BREEZY_TOKEN_DATA", 
										  "ACCESS_TOKEN", 
										  accessToken);
			PreferenceUtils.putPreference("BREEZY_TOKEN_DATA", 
										  "ACCESS_TOKEN_SECRET", 
										  accessTokenSecret);
		}
	}
	
	public void setClientId(String email, int clientId) {
		ClientSettingsStore.saveClientId(email, clientId);
	}
	
	/**
	 * Order matters: settings are saved before the provider is rebuilt, so the new provider sees
	 * the new values.
	 */
	public void applySettings(IdentityConfig config) {
		ClientSettingsStore.applyClientSettings(config);
		createProvider();
	}
	
	public int getClientId(String email) {
		return ClientSettingsStore.getClientId(email);
	}
		
	/**
	 * Deletes the push token in the background, wipes preference stores, resets the database and
	 * clears file caches.
	 */
	public void logout() {
	    GcmManager.deleteTokenInBackground();
		clearAll();
		RealmStore.getInstance().reset();
		FileUtils.clearAppCaches();
	}
	
	/**
	 * Clears token data first, then client, user and cache stores, the client settings and the
	 * stored push token.
	 */
	protected void clearAll(){
		clearTokenData();
		clearClientPreferences();
		clearUserSettings();
		clearObjectCache();
		ClientSettingsStore.clearClientSettings();
		GcmManager.clearStoredToken();
	}

	private void clearUserSettings(){
		PreferenceUtils.clearPreferences("USER_SETTINGS");
	}

	private void clearObjectCache(){
		PreferenceUtils.clearPreferences("SharedPreferencesObjectCacheStore");
	}
	
	private void clearClientPreferences() {
		PreferenceUtils.clearPreferences("BREEZY_CLIENT_SHARED_PREFERENCES"); 
	}
	
	public void clearTokenData() {
		PreferenceUtils.clearPreferences("BREEZY_TOKEN_DATA");
	}
	
	/**
	 * Sends email, password and, when one is stored for this email, the client ID to authorize the
	 * request token. A 401 becomes the user-name/password message, and any other API error is
	 * rethrown unchanged. The result is the parsed verifier, which is null when the reply has
	 * none.
	 */
	private String authorizeRequestToken(String requestToken, String email, String password) throws Exception {
		LoginParams query = new LoginParams();
		query.setEmail(email);
		query.setPassword(password);
		int clientId = getClientId(email);
		if(clientId != -1){
			query.setClientId(Integer.toString(clientId));
		}
		String verifierResponse;
		try {
			verifierResponse = PrintApiService.getInstance().authorize(requestToken, query);
		} catch (com.pelrinex.print.error.ApiException e) {
			// 401: the server refuses the email and password pair.
			if (e.getStatusCode() != HttpURLConnection.HTTP_UNAUTHORIZED) throw e;
			throw new Exception(AuthError.NO_PASSWORD_USERNAME_MATCH.toString());
		}
		return parseVerifierResponse(verifierResponse);
	}

	/**
	 * Requests an out-of-band ("oob") request token; after this call the consumer's token is the
	 * request token, not an access token. Returns null when the auth URL or token is blank, or
	 * when signpost throws one of the listed exceptions.
	 */
	public String fetchRequestToken() {
		if(provider == null || consumer == null) 
			return null;
		try {
			String authUrl = provider.retrieveRequestToken(consumer, "oob");
			LogUtils.log(Log.DEBUG, "Authentication", "Auth URL : " + authUrl);
			if(!AppUtils.isBlankOrTrim(authUrl, false)){
				String tokenResponse = consumer.getToken();
				LogUtils.log(Log.DEBUG, "Authentication", "Request Token : " + tokenResponse);
				if(!AppUtils.isBlankOrTrim(tokenResponse, false)){
					return tokenResponse;
				}
			}
		} catch (oauth.signpost.exception.OAuthMessageSignerException | oauth.signpost.exception.OAuthNotAuthorizedException | oauth.signpost.exception.OAuthExpectationFailedException | oauth.signpost.exception.OAuthCommunicationException ex) {
            ex.printStackTrace();
	        LogUtils.logWithException(Log.ERROR, "Authentication", "Exception is thrown while Authenticating, retrieving tokens", ex);
		}
		
		return null;
	}
	
	/**
	 * Builds the device registration body: host name from ANDROID_ID, device ID from the push
	 * token, an empty LAN IP, and the RSA public key parts stored for this email.
	 */
	private DeviceInfo buildLoginRequest(String preferredEmail) throws Exception{		
		final String deviceId;
		final String hostAddress;
		DeviceInfo.Builder deviceInfoBuilder;
	    
	    hostAddress = Settings.Secure.getString(BaseApplication.getInstance().getContentResolver(), 
	    										Settings.Secure.ANDROID_ID);
	    
	    deviceId = GcmManager.fetchToken();
	    
	    deviceInfoBuilder = new DeviceInfo.Builder()
				   			.setVersion(com.pelrinex.print.util.DeviceInfo.getAppVersion())				   			
				   			.setDeviceId(deviceId)
				   			.setHostName(hostAddress)
				   			.setLanIp("")
				   			.setMacAddress(com.pelrinex.print.util.DeviceInfo.getMacAddress())
				   			.setOsAndRuntimeVersion(com.pelrinex.print.util.DeviceInfo.getOsVersion());
	    
	    String publicKeyModulus = PrintFileHelper.getPublicKeyModulus(preferredEmail); 
	    String publicKeyExponent = PrintFileHelper.getPublicKeyExponent(preferredEmail);
	    
	    // Fall back to the key pair when the stored parts are missing
	    if(AppUtils.isBlank(publicKeyModulus) || AppUtils.isBlank(publicKeyExponent)){
	    	String[] publicKeys = PrintFileHelper.generateRsaKeyStrings(preferredEmail);
	    	publicKeyModulus = publicKeys[0];
	    	publicKeyExponent = publicKeys[1];
	    }
	    
	    deviceInfoBuilder
		   			.setPublicKeyExponent(publicKeyExponent)
		   			.setPublicKeyModulus(publicKeyModulus);
		
		return deviceInfoBuilder.build();
	}
	
	/**
	 * Rejects a null callback up front, before any background work is queued.
	 */
	public void loginAndFetchAsync(final String email, final String password, CallbackTask callback) {
		if(callback != null) {
			execute(() -> loginAndFetch(email, password), callback);
		} else throw new IllegalArgumentException("Callback cannot be Null");
	}
	
	/**
	 * Settings are fetched unreported before sign-in, then the account is authenticated and the
	 * device registered. Settings are fetched again as reported, followed by permissions and the
	 * profile. A failure in any step skips the rest.
	 */
	private void loginAndFetch(String preferredEmail, String password) throws Exception{
		refreshClientSettingsForEmail(false, preferredEmail);
        authenticateWithEmail(preferredEmail, password);
		fetchUser(preferredEmail);
		refreshClientSettingsForEmail(true, preferredEmail);
		loadPermissions();
		saveUserInfo();
	}
	
	public void refreshLoginAsync(final String preferredEmail, final String password, CallbackTask callback){
		if(callback != null) {
			execute(() -> refreshLogin(preferredEmail, password), callback);
		} else throw new IllegalArgumentException("Callback cannot be Null");
	}
	
	/**
	 * Same tail as loginAndFetch, but signs in through the authorize endpoint with an existing
	 * account instead of the create-user endpoint.
	 */
	private void refreshLogin(String preferredEmail, String password) throws Exception{
		loginWithVerifier(preferredEmail, password);
		fetchUser(preferredEmail);
		refreshClientSettingsForEmail(true, preferredEmail);
		loadPermissions();
		saveUserInfo();
	}
	
	/**
	 * Fetches the profile and saves it, which also records the last user email.
	 */
	public void saveUserInfo() throws Exception{
		saveUser(PrintApiService.getInstance().fetchUserProfile());
	}
	
	public void refreshClientSettings(boolean serverReported) throws Exception {
		applySettings(PrintApiService.getInstance().fetchClientSettings(serverReported));
	}
	
	public void refreshClientSettingsForEmail(boolean serverReported, String preferredEmail) throws Exception {
		applySettings(PrintApiService.getInstance().fetchClientSettingsForEmail(serverReported, preferredEmail));
	}
	
	/**
	 * Fetches and applies the client settings in the background and passes them to the callback
	 */
	public void refreshClientSettingsForEmailAsync(final boolean serverReported, final String preferredEmail, ValueTask<IdentityConfig> callback){
		// Runs in the background and hands the applied IdentityConfig to the callback as its
		// result.
		executeWithResult(() -> fetchAndApplyClientSettingsForEmail(serverReported, preferredEmail), callback);
	}
	
	private IdentityConfig fetchAndApplyClientSettingsForEmail(boolean serverReported, String preferredEmail) throws Exception{
		IdentityConfig identity = PrintApiService.getInstance().fetchClientSettingsForEmail(serverReported, preferredEmail); 
		applySettings(identity);
		return identity;
	}
	
	/**
	 * Replaces the PermissionHelper permissions with those from the app config reply.
	 */
	public void loadPermissions() throws Exception{
		ClientPermissions clientPermissions = PrintApiService.getInstance().fetchAppConfig().getPermissions();
		PermissionHelper.getInstance().updatePermissions(clientPermissions);
	}
	
	private UserCredentials buildAccessParams(String preferredEmail, String password) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException {
	    int clientId = getClientId(preferredEmail);
	    long timestamp = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
	    
	    String signature = PrintFileHelper.signHmacSha256(preferredEmail + timestamp, ApiUrls.getClientSecret());
	    
	    LogUtils.log(Log.INFO, "Authentication", "Email : " + preferredEmail);
	    LogUtils.log(Log.INFO, "Authentication", "TimeStamp : " + timestamp);
	    LogUtils.log(Log.INFO, "Authentication", "Signature : " + signature);
	    
	    UserCredentials.UserCredentialsBuilder keyBuilder = new UserCredentials.UserCredentialsBuilder()
	    		.withAuthToken(password)
	    		.withEmail(preferredEmail)
	    		.withClientKey(ApiUrls.getClientKey())
	    		.withSignature(signature)
	    		.withTimestamp(timestamp);
	    
	    if(clientId != -1){
	    	keyBuilder = keyBuilder.withClientId(clientId);
	    }
	    
	    UserCredentials builtQuery = keyBuilder.build();

		return builtQuery;
	}
	
	/**
	 * Posts signed credentials to the SSO authorize URL for the URL-encoded request token. The
	 * oauth_verifier extracted from the reply is what the local accessToken holds, and
	 * finishAuthentication exchanges it for the real token pair. A missing verifier throws
	 * NO_OAUTH_VERIFIER_GRANTED, and a missing request token throws UNEXPECTED_ERROR.
	 */
	public void fetchAccessToken(String preferredEmail, String password) throws Exception{
		String requestToken = fetchRequestToken();
		if(!AppUtils.isBlankOrTrim(requestToken, false)){
			String endpoint = ApiUrls.getSsoAuthorizeUrl(URLEncoder.encode(requestToken, "UTF-8"));
			UserCredentials query = buildAccessParams(preferredEmail, password);
			String accessTokenInfo = PrintApiService.getInstance().postJson(endpoint, query);
			LogUtils.log(Log.DEBUG, this.getClass().getSimpleName(), "Access Token Input : " + accessTokenInfo);
			String accessToken = extractVerifier(accessTokenInfo);
			LogUtils.log(Log.DEBUG, this.getClass().getSimpleName(), "Access Token : " + accessToken);
			if(!AppUtils.isBlank(accessToken)){
				finishAuthentication(accessToken);
			} else {
				throw new Exception(AuthError.NO_OAUTH_VERIFIER_GRANTED.toString());
			}
		} else {
			throw new Exception(AuthError.UNEXPECTED_ERROR.toString());
		}
		
	}
	
	/**
	 * A null verifier from authorizeRequestToken is passed straight to finishAuthentication.
	 */
	private void loginWithVerifier(String preferredEmail, String password) throws Exception{
		String requestToken = fetchRequestToken();
		if(!AppUtils.isBlankOrTrim(requestToken, false)){
			String verifier = authorizeRequestToken(requestToken, preferredEmail, password);
			finishAuthentication(verifier);
		} else {
			throw new Exception(AuthError.UNEXPECTED_ERROR.toString());
		}
		
	}
	
	/**
	 * Ignores null; otherwise replaces the stored User and saves its email as the last user, used
	 * later by loginWithLastUser.
	 */
	public void saveUser(User user) {
		if(user == null) return;
        RealmStore.getInstance().replace(user);
		ClientSettingsStore.saveLastUserEmail(user.getEmail());
	}
	
	/**
	 * Expects the token as the first "key=value" pair and the secret as the second, then applies
	 * and persists both.
	 */
	public void handleCallback(String callbackResponse){
        String token = extractToken(callbackResponse);
        String tokenSecret = extractTokenSecret(callbackResponse);

        LogUtils.log(Log.DEBUG, "Authentication", "OAuth Token : " + token);

        setTokens(token, tokenSecret);
        storeTokens();
    }

	/**
	 * Updates the fields and the consumer but does not persist; callers run storeTokens
	 * afterwards.
	 */
	public void setTokens(String userToken, String userTokenSecret) {
		this.accessToken = userToken;
		this.accessTokenSecret = userTokenSecret;
		if(this.consumer != null) {
			this.consumer.setTokenWithSecret(this.accessToken, this.accessTokenSecret);
		}
    }
	
	/**
	 * Exchanges the verifier using the request token held by the consumer; on success the consumer
	 * holds the access pair, which is then saved. A blank token or secret, or a missing provider
	 * or consumer, throws a generic error.
	 */
	private void finishAuthentication(String verifier) throws Exception {
		if(provider != null && consumer != null) {
			provider.retrieveAccessToken(consumer, verifier);
			this.accessToken = consumer.getToken();
			this.accessTokenSecret = consumer.getTokenSecret();
			if(!AppUtils.isBlankOrTrim(accessToken, false) && 
			   !AppUtils.isBlankOrTrim(accessTokenSecret, false)) {
				setTokens(accessToken, accessTokenSecret);
				storeTokens();
			} else {
				throw new Exception("Something went wrong while authenticating, please try again later");
			}
		} else {
			throw new Exception("Something went wrong while authenticating, please try again later");
		}
	}

	/**
	 * Returns null for a blank response or one without a verifier, and also when an
	 * IllegalStateException escapes parsing; otherwise returns the verifier.
	 */
	public String parseVerifierResponse(String verifierResponse) {
		try{
			String verifierString = "";
			if(!AppUtils.isBlank(verifierResponse)){
				verifierString = extractVerifier(verifierResponse);
				LogUtils.log(Log.DEBUG, "Authentication", "OAuth Verifier String : " + verifierString);
				if(!AppUtils.isBlank(verifierString)){
					return verifierString;
				} else {
					return null;
				}
			} else {
				return null;
			}
		} catch(IllegalStateException e){
			LogUtils.logWithException(Log.ERROR, "Authentication", "OAuth Verifier Parsing,  : IllegalStateException", e);
			return null;
		}
	}
	
	// Returns the last oauth_verifier value among the "&key=value" pairs, or an empty string
	public String extractVerifier(String verifierResponse) {
		String result = "";
		Pattern parameters = Pattern.compile("(?:&([^=]*)=([^&]*))");
		Matcher pair = parameters.matcher(verifierResponse);
        while (pair.find()) {
        	String key = pair.group(1);
        	String value = pair.group(2);
            if(key.equals("oauth_verifier")){
            	result = value;
            }
        }
        return result;
	}
	
	/**
	 * Returns the value of the first pair only: "abc=1&def=2" gives "1". Input lacking "&" or "="
	 * gives an empty string.
	 */
	public String extractToken(String url){
		String[] stringPairs;
        String token = "";
        if(url != null){
            if(url.contains("&") && url.contains("=")){
                stringPairs = url.split("&");
                token = stringPairs[0].split("=")[1];
            }
        }

        return token;
    }

    /**
     * Returns the value of the second pair: "abc=1&def=2" gives "2"; the empty result has the same
     * guard as extractToken.
     */
    public String extractTokenSecret(String url){
        String[] stringPairs;
        String tokenSecret = "";
        if(url != null){
            if(url.contains("&") && url.contains("=")){
                stringPairs = url.split("&");
                tokenSecret = stringPairs[1].split("=")[1];
            }
        }
        return tokenSecret;
    }

	/**
	 * Tags Crashlytics reports with the stored user's email, full name and client ID, which is -1
	 * when none is stored; with no user, it records a not-logged-in note instead.
	 */
	public void logUserInfo(){
		User user = RealmStore.getInstance().findFirst(User.class);
		if(user != null){
            String userInfo = user.getFirstName() + " " + user.getLastName();
            String emailAddress = user.getEmail();
            int clientId = getClientId(emailAddress);
            com.crashlytics.android.Crashlytics.getInstance().core.setUserEmail(emailAddress);
            com.crashlytics.android.Crashlytics.getInstance().core.setUserName(userInfo);
            com.crashlytics.android.Crashlytics.getInstance().core.setUserIdentifier("Client ID : " + clientId);
        } else {
            com.crashlytics.android.Crashlytics.getInstance().core.setString("User Information", "User is not logged in. No User information is found");
        }
	}
		
	/**
	 * Unlike the other async entry points, no null check is made on the callback here.
	 */
	public void loginWithLastUserAsync(CallbackTask callback){
		execute(this::loginWithLastUser, callback);
	}
	
	/**
	 * Re-registers the device for the last saved email without any token exchange; the email is
	 * empty if none was saved.
	 */
	private void loginWithLastUser() throws Exception{
		String preferredEmail = ClientSettingsStore.getLastUserEmail();
		fetchUser(preferredEmail);
	}
	
	/**
	 * Registers the device and stores the returned client ID under this email; a null reply leaves
	 * any earlier ID unchanged.
	 */
	public void fetchUser(String preferredEmail) throws Exception {
		DeviceInfo sessionId = buildLoginRequest(preferredEmail);
		ClientIdResponse clientIdResponse = PrintApiService.getInstance().registerClient(sessionId);
		if(clientIdResponse != null){
			setClientId(preferredEmail, clientIdResponse.getClientId());
		}
	}
	
	/**
	 * Body for the create-user endpoint: terms marked accepted, names left empty, and only email
	 * and password filled.
	 */
	private RegistrationRequest buildTokenRequest(String email, String password){
		RegistrationRequest.Builder builder = new RegistrationRequest.Builder()
				.setAcceptedTos(true)
				.setEmail(email)
				.setFirstName("")
				.setLastName("")
				.setPassword(password);
		return builder.build();
	}
		
	/**
	 * Posts the registration body to the create-user URL for the request token and exchanges the
	 * returned verifier. A blank request token or a blank reply throws UNEXPECTED_ERROR.
	 */
	private void authenticateWithEmail(String preferredEmail, String password) throws Exception {
		String requestToken = fetchRequestToken();
		if(!AppUtils.isBlankOrTrim(requestToken, false)){
			String endpoint = ApiUrls.getCreateUserUrl(URLEncoder.encode(requestToken, "UTF-8"));
			RegistrationRequest query = buildTokenRequest(preferredEmail, password);
			String verifierResponse = PrintApiService.getInstance().postClientPayload(endpoint, query);
			if(!AppUtils.isBlankOrTrim(verifierResponse, false)){
				String verifierCode = extractVerifier(verifierResponse);
				finishAuthentication(verifierCode);
			} else {
				throw new Exception(AuthError.UNEXPECTED_ERROR.toString());
			}
		} else {
			throw new Exception(AuthError.UNEXPECTED_ERROR.toString());
		}
	}
}
