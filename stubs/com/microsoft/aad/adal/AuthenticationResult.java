// Stand-in for ADAL's AuthenticationResult (see AuthenticationContext in stubs/): the access token.
package com.microsoft.aad.adal;

public class AuthenticationResult {
    private final String accessToken;

    AuthenticationResult(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
