package com.torneTo.myapp;

import android.app.PendingIntent;

/**
 * The cache operations the screens use; AudioCacheService implements them.
 */
public interface AudioCacheManager {

    /** Told of every status change of a cache entry. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    boolean downloadFile(String key);

    boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String key);

    boolean deleteCache(String key);

    boolean isCached(String key);

    CacheItem getCacheItem(String key);

    String getCacheDirectory();

    void setCurrentCache(String filename);

    void setItemFlag(String key, boolean isOn);

    void setItemStatus(String key, CacheItem.CacheStatus status);

    void setItemProgress(String key, int progress);
}
