package com.torneTo.myapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one (SET_DOWNLOADED): the
 * map registered under AUDIO_CACHE_FILENAME, or else the one in that file, gets KEY marked
 * downloaded at PATH and is written back. Answers SAVED, CANCELLED (that cache file no longer
 * exists) or ERROR with the download's extras, KEY and PATH.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = "AudioCacheUpdater".hashCode();

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must enter the foreground.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.sampledev.myapp.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.sampledev.myapp.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.sampledev.myapp.extra.KEY");
        String path = intent.getStringExtra("com.sampledev.myapp.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = AudioCacheLoader.load(this, filename);
            }
            // The map keeps the file's name; its directory is the same for every map.
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
        } catch (FileNotFoundException e) {
            result = "CANCELLED";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent("com.sampledev.myapp.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent.getExtras());
        reply.putExtra("com.sampledev.myapp.extra.KEY", key);
        reply.putExtra("com.sampledev.myapp.extra.PATH", path);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
