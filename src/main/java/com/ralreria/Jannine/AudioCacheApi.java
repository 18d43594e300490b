package com.ralreria.Jannine;

/**
 * The download cache as its clients see it.
 */
public interface AudioCacheApi {
    /**
     * Receives the cache key and its new status.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
