// Stand-in for ADAL's AuthenticationContext (Azure AD sign-in; the SDK isn't served and its sign-in
// service can't be reached here). acquireToken signs in the login hint without a sign-in page and
// answers on the main thread through the callback.
//
// Token format (the print API stand-in accepts it at oauth2/sso/authorize):
//   "adal:" + Base64(URL-safe, no padding, UTF-8) of (loginHint + ":" + nonce)
// where nonce is 16 random bytes in lower-case hex. With PromptBehavior.Auto a token already in
// the cache for the same resource, client id and login hint is answered again.
package com.microsoft.aad.adal;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;

public class AuthenticationContext {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final ITokenCacheStore cache;

    public AuthenticationContext(Context context, String authority, boolean validateAuthority, ITokenCacheStore cache) {
        if (context == null) {
            throw new IllegalArgumentException("appContext");
        }
        if (authority == null || authority.trim().isEmpty()) {
            throw new IllegalArgumentException("authority");
        }
        this.cache = cache;
    }

    public void acquireToken(IWindowComponent window, String resource, String clientId, String redirectUri,
                             String loginHint, PromptBehavior prompt, String extraQueryParameters,
                             AuthenticationCallback<AuthenticationResult> callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback");
        }
        Handler main = new Handler(Looper.getMainLooper());
        if (loginHint == null || loginHint.trim().isEmpty()) {
            main.post(() -> callback.onError(new IllegalArgumentException("No login hint: the sign-in stand-in signs in the given account only")));
            return;
        }
        String key = resource + "$" + clientId + "$" + loginHint.trim().toLowerCase(Locale.ROOT);
        TokenCacheItem item = cache == null || prompt == PromptBehavior.Always ? null : cache.getItem(key);
        if (item == null) {
            item = new TokenCacheItem(newToken(loginHint.trim()));
            if (cache != null) {
                cache.setItem(key, item);
            }
        }
        AuthenticationResult result = new AuthenticationResult(item.getAccessToken());
        main.post(() -> callback.onSuccess(result));
    }

    /** The sign-in page never opens, so there is no result to handle. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private static String newToken(String loginHint) {
        byte[] nonce = new byte[16];
        RANDOM.nextBytes(nonce);
        StringBuilder hex = new StringBuilder();
        for (byte b : nonce) {
            hex.append(String.format(Locale.ROOT, "%02x", b));
        }
        String payload = loginHint + ":" + hex;
        return "adal:" + Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
