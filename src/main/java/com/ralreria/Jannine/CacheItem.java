package com.ralreria.Jannine;

/**
 * What the download cache knows of one uri: the file it was saved under, whether that file is
 * downloaded, its status and the playback position reached in it.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED,
        CANCELLED, ERROR
    }

    /**
     * One instance is shared by every caller of empty(), so setting its fields changes it for all
     * of them.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public String fileName;
    public boolean loaded;
    public CacheStatus status = CacheStatus.NONE;
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}
