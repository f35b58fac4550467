package com.torneTo.myapp;

/**
 * One entry of an AudioCacheMap. filePath is the file's name inside the map's directory.
 */
public class CacheItem {

    /**
     * Download states (NONE to ERROR) and play states (PLAYING to STOPPED) share one field.
     */
    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean downloaded;
    public String filePath = "";
    public CacheStatus state = CacheStatus.NONE;
    /** The stored play position of the track. */
    public int progress;

    /** A shared item for keys that are not cached; callers only read it. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
