package com.torneTo.myapp;

import android.os.Environment;

import java.io.File;

/**
 * Where cached audio files live, and whether they can be read or downloaded now.
 */
final class CacheEnvironment {

    private static final String CACHE_FOLDER = "Android/data/com.torneTo.myapp/cache/audio";

    private CacheEnvironment() {
    }

    /** Cached files can be read while external storage is mounted, even read-only. */
    static boolean isStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** Downloads need storage that can be written. */
    static boolean isDownloadAllowed() {
        return StorageUtils.isWritable();
    }

    /** The app's audio cache folder on external storage; it may not exist yet. */
    static File getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER);
    }
}
