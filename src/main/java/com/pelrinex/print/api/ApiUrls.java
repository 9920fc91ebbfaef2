/*
 * Builds each endpoint URL the API client uses by appending a fixed path, and sometimes query
 * parameters, to a base URL recomputed on every call. The base comes from ClientSettingsStore when
 * that value is set, forced to https and to end with a slash; otherwise a built-in default is
 * used. The client key and secret come from an AccountInfo that setConfig must supply first. Until
 * then those getters, and any URL that embeds the client key, throw IllegalArgumentException.
 * Update-check URLs use a separate folder taken from a system property.
 */
package com.pelrinex.print.api;

import com.pelrinex.print.config.AccountInfo;
import com.pelrinex.print.oauth.ClientSettingsStore;
import com.pelrinex.print.util.AppUtils;

public class ApiUrls {

  /**
   * This field is static and shared by all callers. setConfig replaces it for the whole process,
   * and passing null makes the key getters throw again.
   */
  private static AccountInfo config;

  public static void setConfig(AccountInfo config) {
    ApiUrls.config = config;
  }

  //region Keys and Secrets
  public static String getClientKey() {
    if (config != null) {
      return config.getClientKey();
    } else {
      // Thrown when setConfig has not been called or was given null.
      throw new IllegalArgumentException("BreezyAPI must implement IClientKeySecretConfig Interface");
    }
  }

  public static String getClientSecret() {
    if (config != null) {
      return config.getClientSecret();
    } else {
      throw new IllegalArgumentException("BreezyAPI must implement IClientKeySecretConfig Interface");
    }
  }
  //endregion

  //region URLs
  public static String getBaseUrl() {
    // Read on every call, so a change in the store takes effect on the next URL built.
    String configUrl = ClientSettingsStore.getBaseUrl("");
    String baseUrl = "https://api.vendor.example/";

    if (!AppUtils.isBlank(configUrl)) {
      baseUrl = configUrl;

      if (!baseUrl.startsWith("http://") && !baseUrl.startsWith("https://")) {
        baseUrl = "https://" + baseUrl;
      } else if (baseUrl.startsWith("http://")) {
        baseUrl = baseUrl.replace("http://", "https://");
      }
    }

    // Applied to the default as well, so every path below can be appended without a leading slash.
    // For example, a bare host name gains both the scheme and the trailing slash.
    if (!baseUrl.endsWith("/")) {
      baseUrl = baseUrl.concat("/");
    }

    return baseUrl;
  }

  public static String getAuthorizeUrl(String token) {
    return getBaseUrl() + "oauth/authorize?oauth_token=" + token;
  }

  public static String getRequestTokenUrl() {
    return getBaseUrl() + "oauth/request_token";
  }

  public static String getAccessTokenUrl() {
    return getBaseUrl() + "oauth/access_token";
  }

  public static String getAuthorizeEndpointUrl() {
    return getBaseUrl() + "oauth/authorize";
  }

  public static String getClientSettingsUrl() {
    // Needs setConfig first, because getClientKey throws when there is no config.
    return getBaseUrl() + "client/" + getClientKey() + "/settings";
  }

  public static String getClientSettingsUrlForEmail(String email) {
    return getBaseUrl() + "client/" + getClientKey() + "/settings?email=" + email;
  }

  public static String getClientPermissionsUrl() {
    return getBaseUrl() + "client/" + getClientKey() + "/permissions";
  }

  public static String getClientRegisterUrl() {
    return getBaseUrl() + "client/register";
  }

  public static String getRecentDocumentsUrl(int start, int count) {
    // start is sent as the page number and count as the page size, so start counts pages, not
    // items.
    return getBaseUrl() + "user/recent_documents?page=" + start + "&max_results_per_page=" + count;
  }

  public static String getRecentEndpointsUrl(int start, int count) {
    return getBaseUrl() + "user/recent_endpoints?page=" + start + "&max_results_per_page=" + count;
  }

  public static String getPrintersUrl(int endpointType) {
    return getBaseUrl() + "user/printers/" + endpointType;
  }

  public static String getFavoritePrintersUrl() {
    return getBaseUrl() + "user/printer/favorites";
  }

  public static String getNearbyPrintersUrl(int endpointType, double latitude, double longitude, int radiusMeters) {
    // Reuses getPrintersUrl, so the path stays user/printers/ plus the endpoint type, followed by
    // the coordinates and radius as query parameters. The doubles are written in Java's default
    // string form.
    return getPrintersUrl(endpointType) + "?latitude=" + latitude + "&longitude=" + longitude + "&radius_meters=" + radiusMeters;
  }

  public static String getUqDocumentsUrl() {
    return getBaseUrl() + "user/uq/documents";
  }

  public static String getUqDocumentUrl(int documentId) {
    return getBaseUrl() + "user/uq/document/" + documentId;
  }

  public static String getDocumentCancelUrl(int documentId) {
    return getBaseUrl() + "document/" + documentId + "/cancel";
  }

  public static String getUqEndpointUrl(String endpointId) {
    return getBaseUrl() + "uq/endpoint/" + endpointId;
  }

  public static String getPairingStartUrl() {
    return getBaseUrl() + "uq/pairing/start";
  }

  public static String getPairingFinishUrl() {
    return getBaseUrl() + "uq/pairing/finish";
  }

  public static String getPrinterSettingsUrl(int printerId) {
    return getBaseUrl() + "user/printer/" + printerId + "/settings";
  }

  public static String getEmailConnectorUrl() {
    return getBaseUrl() + "user/email/connector";
  }

  public static String getSsoAuthorizeUrl(String token) {
    return getBaseUrl() + "oauth/sso/authorize?oauth_token=" + token;
  }

  public static String getCreateUserUrl(String token) {
    return getBaseUrl() + "oauth/create_user?oauth_token=" + token;
  }

  public static String getTosUrl(int tosId) {
    return getBaseUrl() + "tos/" + tosId;
  }

  public static String getUserUrl() {
    return getBaseUrl() + "user";
  }

  public static String getHeartbeatUrl() {
    return getBaseUrl() + "client/heartbeat";
  }

  //region Oauth2
  public static String getOauth2SsoAuthorizeUrl() {
    return getBaseUrl() + "oauth2/sso/authorize";
  }
  //endregion Oauth2

  //region Fax
  public static String getUserStatsUrl() {
    return getBaseUrl() + "user/stats";
  }

  public static String getInboundFaxDocumentsUrl() {
    return getBaseUrl() + "user/inbound_fax_documents";
  }

  public static String getInboundFaxDocumentsByIdUrl(int startingDocumentId) {
    return getBaseUrl() + "user/inbound_fax_documents/" + startingDocumentId;
  }

  public static String getInboundFaxDocumentUrl(int documentId) {
    return getBaseUrl() + "user/inbound_fax_document/" + documentId;
  }

  public static String getDocumentsUrl() {
    return getBaseUrl() + "document";
  }

  public static String getDocumentStatusUrl(int documentId) {
    return getBaseUrl() + "document/" + documentId + "/status";
  }
  //endregion Fax

  //region Admin
  public static String getReauthorizeUrl(int clientTypeId) {
    return getBaseUrl() + "admin/reauthorize?clientTypeId=" + clientTypeId;
  }
  //endregion

  //region Zephyr
  public static String getVersionUrl() {
    // These URLs ignore the configured base URL; the system property pelrinex.updates.url names
    // another folder for them (runs and tests point it at the API stand-in).
    return getUpdatesUrl() + "version.txt";
  }

  public static String getReleaseNotesUrl() {
    return getUpdatesUrl() + "release.notes.txt";
  }

  /**
   * The property value is used as given, so it must end with a slash for the file names its two
   * callers append.
   */
  private static String getUpdatesUrl() {
    return System.getProperty("pelrinex.updates.url", "https://storage.vendor.example/updates/");
  }
  //endregion

}
