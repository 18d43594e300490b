package com.ralreria.Jannine;

/**
 * The download cache's settings: downloaded files are kept, and queued items are downloaded.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    /**
     * Both settings are fixed on, and nothing here turns them off.
     */
    public static boolean isCachingEnabled() {
        return true;
    }

    public static boolean isQueueEnabled() {
        return true;
    }
}
