/*
 * Persists server-sent client settings in a shared-preference store and serves them back with
 * fixed defaults. applyClientSettings fans one IdentityConfig out to private and public savers,
 * and each saver writes one or two keys. The static getters read those keys, falling back to a
 * default when a key was never written. Client IDs are kept per email in their own store, and the
 * last user's email sits in a third store, so clearClientSettings removes neither.
 */
package com.pelrinex.print.oauth;

import com.pelrinex.print.models.IdentityConfig;
import com.pelrinex.print.util.AppUtils;
import com.pelrinex.print.util.PreferenceUtils;

public class ClientSettingsStore extends PreferenceUtils {
	
	/**
	 * Store holding every key written by applyClientSettings and the base URL; clearClientSettings
	 * empties exactly this store.
	 */
	private static final String BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES = "BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES";
	/**
	 * Store whose keys are user emails and whose values are client IDs, kept apart so a settings
	 * wipe does not lose the registration.
	 */
	private static final String BREEZY_CLIENT_ID_STORE = "BREEZY_CLIENT_ID_STORE";
	private static final String BASE_URL = "BASE_URL";
	
	/**
	 * The key constants below are entries inside BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES; each
	 * is paired with one saver and, for most, one getter.
	 */
	private static final String BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES_IS_UPLOAD_HOST_TRUSTED = "BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES_IS_UPLOAD_HOST_TRUSTED";
	private static final String BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES_PARTNER_ENDPOINT_WARNING = "BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES_PARTNER_ENDPOINT_WARNING";
	private static final String BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES_CLOUD_RENDERING_ENABLED = "BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES_CLOUD_RENDERING_ENABLED";
	private static final String BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES_USER_CAN_FORCE_CLOUD_RENDERING = "BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES_USER_CAN_FORCE_CLOUD_RENDERING";
	
	private static final String BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES_AZURE_AUTHORITY = "BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES_AZURE_AUTHORITY";
	
	private static final String BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES_INACTIVE_PRINTERS_VISIBILITY = "BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES_INACTIVE_PRINTERS_VISIBILITY";
	private static final String BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES_PRINT_PREVIEW_VISIBILITY = "BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES_PRINT_PREVIEW_VISIBILITY";
	private static final String BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES_ZEPHYR_VISIBILITY = "BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES_ZEPHYR_VISIBILITY";

	private static final String BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES_FORCE_GOOD_NOC = "BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES_FORCE_GOOD_NOC";
	
	/**
	 * Writes every setting in a fixed order and returns the same object for chaining. Each saver
	 * returns early on a null identity, and all but the base-URL and Azure savers also skip on
	 * null settings. So a null settings object still updates only the Azure authority, leaving the
	 * other keys as they were.
	 */
	public static IdentityConfig applyClientSettings(IdentityConfig identity){
		saveBaseUrlFromSettings(identity);
		saveUploadHostTrusted(identity);
		saveTraceLevel(identity);
		savePartnerWarning(identity);
		saveCloudRenderingFlags(identity);
		saveAzureAuthority(identity);
		saveInactivePrintersVisibility(identity);
		savePrintPreviewVisibility(identity);
		saveZephyrVisibility(identity);
		saveForceGoodNoc(identity);
		return identity;
	}
	
	/**
	 * Stores the given URL as is, with no blank check; only saveBaseUrlFromSettings filters
	 * blanks.
	 */
	public static void saveBaseUrl(String baseUrl){
		putPreference(BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES, BASE_URL, baseUrl);
	}
	
	/**
	 * Skips blank URLs, so a server reply without a base URL keeps the previously saved one
	 * instead of erasing it.
	 */
	public static void saveBaseUrlFromSettings(IdentityConfig identity){
		if(identity != null && identity.getSettings() != null && !AppUtils.isBlank(identity.getSettings().getBaseUrl())){
			saveBaseUrl(identity.getSettings().getBaseUrl());
		}
	}
	
	/**
	 * The caller supplies the fallback, returned when no URL has been saved or after
	 * clearClientSettings.
	 */
	public static String getBaseUrl(String defaultUrl){
		return getPreference(BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES, BASE_URL, defaultUrl);
	}
	
	/**
	 * Keyed by the email string itself, so different spellings of one address get separate
	 * entries.
	 */
	public static void saveClientId(String preferredEmail, int clientId) {
		putPreference(BREEZY_CLIENT_ID_STORE, preferredEmail, clientId);
	}
	
	/**
	 * Returns -1 when no ID is stored for this email; callers test for -1 before sending a client
	 * ID.
	 */
	public static int getClientId(String preferredEmail) {
		return getPreference(BREEZY_CLIENT_ID_STORE, preferredEmail, -1);
	}
	
	/**
	 * Reads from a store outside this class's clear path, so the email survives
	 * clearClientSettings; returns an empty string if never saved.
	 */
	public static String getLastUserEmail(){
		return PreferenceUtils.getPreference("NON_REMOVABLE_SHARED_PREFERENCES_STORE", 
											 "NON_REMOVABLE_SHARED_PREFERENCES_STORE_LAST_USER_EMAIL_ADDRESS", 
											 "");
	}
	
	public static void saveLastUserEmail(String emailAddress){
		PreferenceUtils.putPreference("NON_REMOVABLE_SHARED_PREFERENCES_STORE", 
									  "NON_REMOVABLE_SHARED_PREFERENCES_STORE_LAST_USER_EMAIL_ADDRESS", 
									  emailAddress);
	}
	
	/**
	 * Checks only the identity, not its settings, and writes whatever getAzureAuthority returns;
	 * the getter defaults to an empty string.
	 */
	private static void saveAzureAuthority(IdentityConfig identityConfig){
		if(identityConfig == null) return;
		putPreference(BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES, BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES_AZURE_AUTHORITY, identityConfig.getAzureAuthority());
	}
	
	public static String getAzureAuthority(){
		return getPreference(BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES, BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES_AZURE_AUTHORITY, "");
	}
	
	/**
	 * Overwrites the flag on every apply, so a later server reply that turns it off takes effect.
	 */
	public static void saveUploadHostTrusted(IdentityConfig identityConfig){
		if(identityConfig == null || identityConfig.getSettings() == null) return;
		putPreference(BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES, 
					  BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES_IS_UPLOAD_HOST_TRUSTED, 
					  identityConfig.getSettings().isUploadHostTrusted());
	}
	
	/**
	 * Defaults to false until a settings reply has been saved.
	 */
	public static boolean isUploadHostTrusted(){
		return getPreference(BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES, 
							 BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES_IS_UPLOAD_HOST_TRUSTED, 
							 false);
	}

	/**
	 * A null warning becomes an empty string, so a reply with no warning replaces an earlier one
	 * and matches the getter's empty default.
	 */
	public static void savePartnerWarning(IdentityConfig identityConfig){
		if(identityConfig == null || identityConfig.getSettings() == null) return;
		String warning = identityConfig.getSettings().getPartnerEndpointWarning();
		if(warning == null){
			warning = "";
		}

		putPreference(BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES,
				BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES_PARTNER_ENDPOINT_WARNING,
				warning);
	}
	
	public static String getPartnerWarning(){
		return getPreference(BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES, 
							 BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES_PARTNER_ENDPOINT_WARNING, 
							 "");
	}
	
	/**
	 * Both flags are read first and then written one after another from the same settings object.
	 */
	public static void saveCloudRenderingFlags(IdentityConfig identityConfig){
		if(identityConfig == null || identityConfig.getSettings() == null) return;
		boolean isCloudRenderingEnabled = identityConfig.getSettings().isCloudRenderingEnabled();
		boolean userCanForceCloudRendering = identityConfig.getSettings().canForceCloudRendering();
		
		putPreference(BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES, 
					  BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES_CLOUD_RENDERING_ENABLED, 
					  isCloudRenderingEnabled);
		putPreference(BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES, 
				 	  BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES_USER_CAN_FORCE_CLOUD_RENDERING, 
				 	  userCanForceCloudRendering);
	}
	
	/**
	 * Local override of the server value; the next applyClientSettings call overwrites it.
	 */
	public static void setCloudRenderingEnabled(boolean isCloudRenderingEnabled){
		putPreference(BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES, 
					  BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES_CLOUD_RENDERING_ENABLED, 
					  isCloudRenderingEnabled);
	}
	
	public static boolean isCloudRenderingEnabled(){
		return getPreference(BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES, 
							 BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES_CLOUD_RENDERING_ENABLED, 
							 false);
	}
	
	/**
	 * Unlike the other flags, this one defaults to true when no value has been stored.
	 */
	public static boolean canForceCloudRendering(){
		return getPreference(BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES, 
				 			 BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES_USER_CAN_FORCE_CLOUD_RENDERING, 
				 			 true);
	}
	
	/**
	 * The key is a literal here rather than a constant, so getTraceLevel must use exactly the same
	 * string.
	 */
	private static void saveTraceLevel(IdentityConfig identityConfig){
		if(identityConfig == null || identityConfig.getSettings() == null) return;
		putPreference(BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES, 
					  "Client_Settings_Logger_Shared_Preferences_Remote_Trace_Level_Key", 
					  identityConfig.getSettings().getTraceLevel());
	}
	
	/**
	 * Falls back to 255 when no trace level has been saved.
	 */
	public static int getTraceLevel(){
		return getPreference(BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES,
							"Client_Settings_Logger_Shared_Preferences_Remote_Trace_Level_Key", 
							255);
	}
	
	/**
	 * Inactive-printer, print-preview and Zephyr visibility follow the same pattern: overwritten
	 * on each apply, default false when unset.
	 */
	private static void saveInactivePrintersVisibility(IdentityConfig identityConfig){
		if(identityConfig == null || identityConfig.getSettings() == null) return;
		putPreference(BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES, 
					  BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES_INACTIVE_PRINTERS_VISIBILITY, 
					  identityConfig.getSettings().isInactivePrintersVisible());
	}
	
	public static boolean isInactivePrintersVisible(){
		return getPreference(BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES, 
				 			 BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES_INACTIVE_PRINTERS_VISIBILITY, 
				 			 false);
	}
	
	private static void savePrintPreviewVisibility(IdentityConfig identityConfig){
		if(identityConfig == null || identityConfig.getSettings() == null) return;
		putPreference(BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES, 
					  BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES_PRINT_PREVIEW_VISIBILITY, 
					  identityConfig.getSettings().isPrintPreviewVisible());
	}
	
	public static boolean isPrintPreviewVisible(){
		return getPreference(BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES, 
				 			 BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES_PRINT_PREVIEW_VISIBILITY, 
				 			 false);
	}
	
	private static void saveZephyrVisibility(IdentityConfig identityConfig){
		if(identityConfig == null || identityConfig.getSettings() == null) return;
		putPreference(BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES, 
					  BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES_ZEPHYR_VISIBILITY, 
					  identityConfig.getSettings().isZephyrVisible());
	}
	
	public static boolean isZephyrVisible(){
		return getPreference(BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES, 
				 			 BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES_ZEPHYR_VISIBILITY, 
				 			 false);
	}

	/**
	 * Saved on each apply like the visibility flags, under its own key in the same store.
	 */
	private static void saveForceGoodNoc(IdentityConfig identityConfig){
		if(identityConfig == null || identityConfig.getSettings() == null) return;
		putPreference(BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES,
				BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES_FORCE_GOOD_NOC,
				identityConfig.getSettings().isForceGoodNoc());
	}
	
	/**
	 * Empties only the settings store; per-email client IDs and the last user email stay.
	 */
	public static void clearClientSettings(){
		clearPreferences(BREEZY_CLIENT_SETTINGS_SHARED_PREFERENCES);
	}
}
