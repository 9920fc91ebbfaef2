/*
 * Keeps ADAL token items in one process-wide map that the SDK reads and writes through the token
 * cache store interface; the items live only in memory, so they are gone when the process ends.
 */
package com.pelrinex.print.oauth.azure;

import com.microsoft.aad.adal.ITokenCacheStore;
import com.microsoft.aad.adal.TokenCacheItem;

import java.util.HashMap;
import java.util.Iterator;

/**
 * In memory tokens cache that will be accessed by ADAL SDK
 */
public class MemoryTokenCache implements ITokenCacheStore {

    /**
     * Created eagerly, so every getInstance call returns this same cache.
     */
    private static final MemoryTokenCache instance = new MemoryTokenCache();

    private HashMap<String, TokenCacheItem> cache;

    private MemoryTokenCache() {
        cache = new HashMap<>();
    }

    public static MemoryTokenCache getInstance() {
        return instance;
    }

    @Override
    public TokenCacheItem getItem(String key) {
        // Null keys are rejected here even though HashMap would accept them; a key with no entry
        // returns null.
        if (key == null) {
            throw new IllegalArgumentException("key");
        }
        return cache.get(key);
    }

    @Override
    public void removeItem(String key) {
        if (key == null) {
            throw new IllegalArgumentException("key");
        }

        cache.remove(key);
    }

    @Override
    public void setItem(String key, TokenCacheItem item) {
        if (key == null) {
            throw new IllegalArgumentException("key");
        }

        if (item == null) {
            throw new IllegalArgumentException("item");
        }

        cache.put(key, item);
    }

    @Override
    public Iterator<TokenCacheItem> getAll() {
        // Iterates the map's live values view, so changing the map while iterating makes the
        // iterator fail on its next step.
        return cache.values().iterator();
    }
}
