// Stand-in for ADAL's ITokenCacheStore (see AuthenticationContext in stubs/): where tokens are kept.
package com.microsoft.aad.adal;

import java.util.Iterator;

public interface ITokenCacheStore {
    TokenCacheItem getItem(String key);

    void removeItem(String key);

    void setItem(String key, TokenCacheItem item);

    Iterator<TokenCacheItem> getAll();
}
