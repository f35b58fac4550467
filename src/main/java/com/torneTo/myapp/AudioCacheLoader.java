/*
 * Runs on IntentService's single worker thread, one intent at a time. The named file is read into
 * a fresh map bounded by AudioCacheService.getDefaultCacheSize, and the outcome goes out as a
 * local broadcast. AudioCacheUpdater calls load directly.
 */
package com.torneTo.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file FILENAME into a new AudioCacheMap, registers it with
 * AudioCacheService.putCacheMap and answers LOADED, FILE_NOT_FOUND, CANCELLED (the service was
 * stopped meanwhile) or ERROR, passing MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * This is volatile because onDestroy sets it on the main thread while onHandleIntent reads it
     * on the worker thread.
     */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.sampledev.myapp.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheMap map = load(this, filename);
            // A map that finishes loading after the service was destroyed is not registered, and
            // the reply says CANCELLED.
            if (stopped) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(filename, map);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException extends IOException, so it must be caught first. Otherwise a
            // missing file would be reported as ERROR.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The outcome is part of the action itself, for example
        // "com.sampledev.myapp.AudioCacheLoader.broadcast.LOADED", so receivers filter by action.
        Intent reply = new Intent("com.sampledev.myapp.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.sampledev.myapp.extra.FILENAME", filename);
        // A request without this extra is echoed back as false. Nothing here acts on the flag.
        reply.putExtra("com.sampledev.myapp.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.sampledev.myapp.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** Throws FileNotFoundException when the app has no file of that name. */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // The size bound applies while entries are read, so a file with more entries than the
            // default size keeps only the newest ones. No delete callback is set, so evictions are
            // not reported.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            map.read(in);
            return map;
        } finally {
            // Closing in finally releases the file even when read throws, for example on an
            // unknown format version.
            in.close();
        }
    }
}
