// Stand-in for ADAL's TokenCacheItem (see AuthenticationContext in stubs/): one cached token, kept
// under a key naming its resource, client id and user.
package com.microsoft.aad.adal;

public class TokenCacheItem {
    private final String accessToken;

    TokenCacheItem(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
