/*
 * An Android service that keeps the app's audio cache map in memory, starts separate services to
 * download files, save and load the map and record downloads for other cache files, and turns
 * their local broadcasts into its own AudioCache broadcasts. Requests arrive as start intents
 * handled in onStartCommand or as calls on the bound service. Each piece of work goes out as an
 * intent, and its outcome comes back through one of four inner receivers registered in onCreate
 * and unregistered in onDestroy. The current map, its name and the static cacheMaps registry are
 * shared by these paths, and save and load requests are deduplicated by the name each has in
 * flight. Status changes stamp a change time that, compared with the start time of the last
 * confirmed save, decides whether the map still needs saving, while queued downloads keep the
 * service in the foreground until their count drops back to zero.
 */
package com.torneTo.myapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheManager and is handed to bound clients through ServiceBinder, so clients
 * call the public methods directly while other components reach it through start intents; both
 * routes work on the same cacheMap and currentCacheName.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * The four receivers are non-static inner classes, so they read and change the service's
     * fields directly. Each is created and registered once in onCreate, then unregistered and set
     * to null in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this instance is returned for every bind.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the framework to call onRebind, not onBind, when clients bind again
        // after all of them have unbound.
        return true;
    }

    /**
     * Name of the cache file the current map belongs to; empty until setCurrentCache picks one. It
     * is sent with every download and cancel so that downloader replies can be matched back to the
     * map in use.
     */
    private String currentCacheName = "";
    /**
     * Name of a load deferred until the save in flight ends; each saver reply for the current save
     * name starts it through loadCache and then clears it.
     */
    private String pendingLoadName = "";
    /**
     * Registry of maps by cache file name, static so that entries outlive a single service
     * instance. putCacheMap creates it lazily as a ConcurrentHashMap; it stays null until the
     * first put.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Reports deletions done by an AudioCacheMap: success becomes a DELETED broadcast with the key
     * and path, failure an ERROR broadcast whose message is the unable_to_delete_file string
     * formatted with the path. It is attached to each map this service makes current and detached
     * in onDestroy.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onFileDeleted(final String key, final String filePath, final boolean isSuccessful) {
            if (isSuccessful) {
                AudioCacheService.this.broadcastDeleted(key, filePath);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Initial, unnamed map built with the default size. onCreate replaces it only if it is null or
     * AudioCacheMap.EMPTY, and setCurrentCache later either merges it into a registered map or
     * replaces it.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
    /**
     * LocalBroadcastManager keeps every broadcast sent and received here inside the app's own
     * process.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Millisecond times compared by hasUnsavedChanges: lastChangeTime is stamped by every status
     * change and by each applied load, lastSaveTime only by confirmed saves.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /** When the save in flight was started; its SAVED reply covers changes up to then. */
    private long saveStartTime;
    /**
     * Built once by getNotificationBuilder and reused, so the foreground notification and the
     * progress updates all change a single notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Downloads this service has put in the foreground and not yet finished;
     * addForegroundNotification raises it and finishActiveDownload lowers it, never below zero.
     */
    private int activeDownloads;
    /**
     * Name of the save in flight, or empty. A second save for the same name is dropped while this
     * is set, and only saver replies carrying this name are acted on.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, or empty; it plays the same role for loadCache and the loader
     * replies as savingFileName does for saves.
     */
    private String loadingFileName;
    /**
     * Keys with a download queued or reported downloading and not yet finished; null rather than
     * empty when there are none.
     */
    private Set<String> pendingDownloads;
    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * Preference keys are this prefix plus a cache file name. A true value marks a file that
     * mergeAndDelete must not load again, either because a merge-and-delete load found it missing
     * or because it was already merged and deleted.
     */
    private static final String PREF_NOTFOUND_PREFIX = "notfound_";
    private AudioCacheManager.StatusListener statusListener;
    /**
     * Attached to the current map in onCreate and whenever the map is switched. Each status change
     * stamps lastChangeTime, which keeps hasUnsavedChanges true until a save started later is
     * confirmed, then broadcasts STATUS_CHANGE with the status name and key, and finally forwards
     * to statusListener if one is set.
     */
    private AudioCacheManager.StatusListener cacheStatusListener = new AudioCacheManager.StatusListener() {
        @Override
        public void onStatusChanged(final String key, final CacheItem.CacheStatus status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            // broadcast status changed
            Intent localIntent = new Intent();
            localIntent.setAction("com.sampledev.myapp.AudioCache.broadcast.STATUS_CHANGE");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra("com.sampledev.myapp.extra.STATUS", status.name());
            localIntent.putExtra("com.sampledev.myapp.extra.FILE", key);
            AudioCacheService.this.broadcastManager.sendBroadcast(localIntent);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Sets up the broadcast manager, the notification channel, the current map's listener and the
     * four receivers; every later reply from the worker services depends on the receivers
     * registered here.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. The id audio_cache must match the one given to
        // NotificationCompat.Builder in getNotificationBuilder; low importance and no badge,
        // lights or vibration keep the repeated progress updates quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Nothing is shown on a secure lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already built a map, so this only replaces a null map or the
        // shared EMPTY placeholder. The status listener is attached afterwards in both cases,
        // since the initializer does not attach it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        cacheMap.statusListener = cacheStatusListener;
        // Each filter lists the actions its receiver's onReceive tests for, plus the default
        // category; the null check keeps a receiver that already exists from being registered
        // twice.
        if (downloaderReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.sampledev.myapp.FileDownloader.broadcast.DOWNLOADED");
            intentfilter.addAction("com.sampledev.myapp.FileDownloader.broadcast.DOWNLOADING");
            intentfilter.addAction("com.sampledev.myapp.FileDownloader.broadcast.PROGRESS");
            intentfilter.addAction("com.sampledev.myapp.FileDownloader.broadcast.CANCELLED");
            intentfilter.addAction("com.sampledev.myapp.FileDownloader.broadcast.ERROR");
            intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = this.new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, intentfilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.sampledev.myapp.AudioCacheSaver.broadcast.SAVED");
            intentfilter.addAction("com.sampledev.myapp.AudioCacheSaver.broadcast.CANCELLED");
            intentfilter.addAction("com.sampledev.myapp.AudioCacheSaver.broadcast.ERROR");
            intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = this.new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, intentfilter);
                // With no save recorded in flight, the first save request for any name goes ahead;
                // the loader receiver below does the same for loads.
                this.savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.sampledev.myapp.AudioCacheLoader.broadcast.LOADED");
            intentfilter.addAction("com.sampledev.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentfilter.addAction("com.sampledev.myapp.AudioCacheLoader.broadcast.CANCELLED");
            intentfilter.addAction("com.sampledev.myapp.AudioCacheLoader.broadcast.ERROR");
            intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = this.new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, intentfilter);
                this.loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.sampledev.myapp.AudioCacheUpdater.broadcast.SAVED");
            intentfilter.addAction("com.sampledev.myapp.AudioCacheUpdater.broadcast.CANCELLED");
            intentfilter.addAction("com.sampledev.myapp.AudioCacheUpdater.broadcast.ERROR");
            intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = this.new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, intentfilter);
            }
        }
    }

    /**
     * Dispatches on the start action. START only makes sure the service is running, SET_ITEM is
     * accepted and does nothing here, and other unknown actions are ignored. SAVE_CACHE and
     * LOAD_CACHE fall back to currentCacheName when FILENAME is missing or empty; if both are
     * empty the empty-name checks in saveCacheMap and loadCache drop the request.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();
        if (!action.equals("com.sampledev.myapp.AudioCache.action.START")) {
            if (action.equals("com.sampledev.myapp.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.sampledev.myapp.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && this.currentCacheName != null &&
                        this.currentCacheName.length() > 0) {
                    filename = this.currentCacheName;
                }
                // With ONLY_IF_CHANGED set, the save goes ahead only if a status change came after
                // the start of the last confirmed save; without it the save runs whatever the
                // times say.
                boolean onlyIfChanged = intent.getBooleanExtra("com.sampledev.myapp.extra.ONLY_IF_CHANGED", false);
                if (!onlyIfChanged || hasUnsavedChanges()) {
                    saveCache(filename);
                }
            } else if (action.equals("com.sampledev.myapp.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.sampledev.myapp.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && this.currentCacheName != null &&
                        this.currentCacheName.length() > 0) {
                    filename = this.currentCacheName;
                }
                loadCache(filename);
            }  else if (!action.equals("com.sampledev.myapp.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.sampledev.myapp.AudioCache.action.DOWNLOAD")) {
                    String key = intent.getStringExtra("com.sampledev.myapp.extra.FROM_URI");
                    boolean overwrite = intent.getBooleanExtra("com.sampledev.myapp.extra.OVERWRITE", false);
                    boolean autoplay = intent.getBooleanExtra("com.sampledev.myapp.extra.AUTOPLAY", false);
                    // AUTOPLAY_INTENT is optional; startDownload forwards it to the downloader
                    // only when it is present.
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.sampledev.myapp.extra.AUTOPLAY_INTENT");
                    startDownload(key, overwrite, autoplay, autoplayIntent);
                } else if (action.equals("com.sampledev.myapp.AudioCache.action.DELETE")) {
                    String fromUri = intent.getStringExtra("com.sampledev.myapp.extra.FROM_URI");
                    deleteCache(fromUri);
                }
            }
        }
        // A killed service is not restarted unless start intents are still pending.
        return START_NOT_STICKY;
    }

    /**
     * startForeground is called again for each download with the same id, which replaces the
     * notification rather than adding one, while activeDownloads counts how many finishes must
     * arrive before stopForeground.
     */
    private void addForegroundNotification(final Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the current map under currentCacheName only when hasUnsavedChanges is true; it runs
     * when the last active download ends and from onDestroy.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCacheMap(currentCacheName, cacheMap);
        }
    }

    private void saveCache(final String filename) {
        saveCacheMap(filename, cacheMap);
    }

    /**
     * Hands a map to AudioCacheSaver: the map goes into the static registry under the name and the
     * intent carries only the name. A request for the name already being saved is dropped, not
     * queued, so changes made after that save began stay unsaved until a later save. An empty name
     * or null map does nothing. saveStartTime is stamped here, before the saver runs, and a
     * confirmed save copies it into lastSaveTime.
     */
    private void saveCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            if (!filename.equals(this.savingFileName)) {
                Intent localIntent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.putCacheMap(filename, cacheMap);
                localIntent.putExtra("com.sampledev.myapp.extra.FILENAME", filename);
                this.savingFileName = filename;
                this.saveStartTime = System.currentTimeMillis();
                // ContextCompat starts it as a foreground service on API 26 and later and with
                // startService below that.
                android.support.v4.content.ContextCompat.startForegroundService(this, localIntent);
            }
        }
    }

    /**
     * Asks AudioCacheLoader to load a cache file by name. Further requests for the name already
     * loading are ignored until a loader reply for it clears loadingFileName. If the name was the
     * deferred pendingLoadName, that deferral is cleared because the load is now under way.
     */
    final void loadCache(final String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(this.loadingFileName)) {
                Intent localIntent = new Intent(this, AudioCacheLoader.class);
                localIntent.putExtra("com.sampledev.myapp.extra.FILENAME", filename);
                this.loadingFileName = filename;
                startService(localIntent);
                if (filename.equals(this.pendingLoadName)) {
                    this.pendingLoadName = "";
                }
            }
        }
    }

    /**
     * Stores a map under a cache file name, or removes the entry when map is null; a null or empty
     * name is ignored. The registry is created on first use.
     */
    public static void putCacheMap(final String filename, final AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for a name with no entry, or before anything was ever
     * stored.
     */
    public static AudioCacheMap getCacheMap(final String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(filename);
        }
        return map;
    }

    /**
     * Starts a loader pass flagged MERGE_AND_DELETE, whose LOADED reply merges the named file's
     * map with the current one and deletes the file. It is skipped for an empty name, for the
     * current cache and for names marked not found. loadingFileName is neither checked nor set
     * here, so calling it twice for one name starts two loads.
     */
    public final void mergeAndDelete(final String filename) {
        if (filename.length() > 0 && !AudioCacheService.isMarkedNotFound(this, filename) && !filename.equals(this.currentCacheName)) {
            final Intent localIntent = new Intent(this, AudioCacheLoader.class);
            localIntent.putExtra("com.sampledev.myapp.extra.FILENAME", filename);
            localIntent.putExtra("com.sampledev.myapp.extra.MERGE_AND_DELETE", true);
            startService(localIntent);
        }
    }

    /**
     * The map is put in the registry here as well as in saveCacheMap because saveCacheMap skips
     * both steps when a save for the same name is already in flight; this way the registry entry
     * is updated regardless.
     */
    private void persistCurrent() {
        putCacheMap(currentCacheName, cacheMap);
        saveCache(currentCacheName);
    }

    /**
     * Makes the map registered under filename current. With no registered map, a fresh empty map
     * is registered and a load is started; the LOADED reply for this name calls switchCache again
     * with mergeExisting set. With a registered map, it takes this service's callbacks and, when
     * mergeExisting is set and it is a different object, existing.merge is called with the old
     * current map before existing becomes current. currentCacheName is set last in either case.
     */
    private void switchCache(final String filename, final boolean mergeExisting) {
        AudioCacheMap existing = AudioCacheService.getCacheMap(filename);
        if (existing == null) {
            cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteCallback);
            cacheMap.statusListener = cacheStatusListener;
            AudioCacheService.putCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            existing.deleteCallback = deleteCallback;
            existing.statusListener = cacheStatusListener;
            if (mergeExisting && cacheMap != null && existing != cacheMap) {
                existing.merge(cacheMap);
            }
            cacheMap = existing;
        }
        currentCacheName = filename;
    }

    /**
     * The same name as now returns at once. With no current name yet, the switch runs with
     * mergeExisting set, so the unnamed start-up map is merged into a registered map if one exists
     * and is replaced by a fresh map if not. Otherwise the old map is registered and saved under
     * the old name first, then the switch runs without merging. If cacheMap is null it switches
     * without merging, and an empty name does nothing.
     */
    public final void setCurrentCache(final String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(this.currentCacheName)) {
                    return;
                }
                if (this.currentCacheName != null && this.currentCacheName.length() > 0) {
                    persistCurrent();
                }
                else {
                    switchCache(filename, true);
                    return;
                }
            }
            switchCache(filename, false);
        }
    }

    /**
     * Example: a status changes at 100, a save starts at 150 and its SAVED reply sets lastSaveTime
     * to 150, so 100 > 150 is false. Had another change come at 160 while that save was running,
     * 160 > 150 stays true and the next saveIfChanged saves again.
     */
    private boolean hasUnsavedChanges() {
        // Both times start at 0, so a new service reports no unsaved changes until a status
        // changes. lastChangeTime moves on every status change. lastSaveTime moves only when the
        // saver reports SAVED for the name in flight, to the time that save was started.
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Creates the set on first use; adding a key already present leaves a single entry.
     */
    private void addPendingDownload(final String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * False for a null key or when no downloads are tracked.
     */
    final boolean isPendingDownload(final String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    public final boolean downloadFile(final String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * Built lazily with the application context on the audio_cache channel. It is ongoing and
     * alerts only once, so repeated progress updates do not alert again; callers set the content
     * text and progress on the shared instance before each build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the key is already pending, when a cached file for it still exists on
     * disk, or when a new download was queued. Returns false when there is no map, the key is null
     * or empty, or storage is not writable. A pending key is neither restarted nor broadcast.
     */
    public final boolean startDownload(final String key, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        boolean started = false;
        if (isPendingDownload(key)) {
            started = true;
        } else {
            if (cacheMap != null && key != null && key.length() > 0) {
                // Without overwrite, a key recorded as cached counts as present only if its file
                // exists on disk; a recorded file that has gone missing falls through to a fresh
                // download.
                if (!overwrite && cacheMap.hasCachedFile(key)) {
                    final String existingFilePath = cacheMap.getFilePath(key);
                    if (new File(existingFilePath).exists()) {
                        cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                        broadcastAlreadyInCache(key, existingFilePath);
                        started = true;
                    }
                }
                // The item is marked QUEUED, the directory is created if missing, and a new name
                // from createFileName is stored on the item; TO_PATH is then read back with
                // getFilePath, so it reflects the name just set.
                if (!started && StorageUtils.isWritable()) {
                    cacheMap.setStatus(key, CacheItem.CacheStatus.QUEUED);
                    final String directory = cacheMap.getDirectory();
                    new File(directory).mkdirs();
                    final String tempPath = cacheMap.createFileName(key);
                    cacheMap.setFileName(key, tempPath);

                    final Intent localIntent = new Intent(this, FileDownloader.class);
                    localIntent.putExtra("com.sampledev.myapp.extra.FROM_URI", key);
                    localIntent.putExtra("com.sampledev.myapp.extra.TO_PATH", cacheMap.getFilePath(key));
                    localIntent.putExtra("com.sampledev.myapp.extra.ACCEPT_HEADER", "audio/*");
                    localIntent.putExtra("com.sampledev.myapp.extra.AUTOPLAY", autoplay);
                    // The current cache name travels with the download, and FileDownloaderReceiver
                    // compares it with currentCacheName on each reply to tell whether the reply
                    // belongs to the map now in use.
                    localIntent.putExtra("com.sampledev.myapp.extra.AUDIO_CACHE_FILENAME", this.currentCacheName);
                    localIntent.putExtra("com.sampledev.myapp.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        localIntent.putExtra("com.sampledev.myapp.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    localIntent.putExtra("com.sampledev.myapp.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    localIntent.putStringArrayListExtra("com.sampledev.myapp.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    // Each queued download raises activeDownloads and posts the foreground
                    // notification under a single id. finishActiveDownload lowers the count again.
                    addForegroundNotification(getNotificationBuilder().setContentText("").build());
                    // The key joins pendingDownloads after the start, so a repeat call with the
                    // same key returns true at the top without queuing again.
                    startService(localIntent);
                    addPendingDownload(key);
                    started = true;
                }
            }
        }
        return started;
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled; the request goes to FileDownloader with the
     * key, a timestamp and the current cache name. No status changes here: the item becomes
     * CANCELLED, and the foreground count drops, when the downloader's CANCELLED broadcast reaches
     * FileDownloaderReceiver.
     */
    public final void cancelDownload(final String key) {
        CacheItem.CacheStatus status;
        if (cacheMap != null && key != null && key.length() > 0) {
            status = cacheMap.getStatus(key);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                final Intent localIntent = new Intent("com.sampledev.myapp.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                localIntent.putExtra("com.sampledev.myapp.extra.FROM_URI", key);
                localIntent.putExtra("com.sampledev.myapp.extra.TIMESTAMP", System.currentTimeMillis());
                localIntent.putExtra("com.sampledev.myapp.extra.AUDIO_CACHE_FILENAME", this.currentCacheName);
                startService(localIntent);
            }
        }
    }

    /**
     * Returns true as soon as the map records a cached file for the key, before the file is
     * actually removed; the outcome arrives later as a DELETED or ERROR broadcast. If the recorded
     * file is already gone from disk, the item is reset to not downloaded and READY at once, with
     * no DELETED broadcast. Returns false with no map, an empty key, unwritable storage or nothing
     * cached.
     */
    public final boolean deleteCache(final String key) {
        boolean deleted = false;
        if (cacheMap != null && key != null && key.length() > 0 && StorageUtils.isWritable()) {
            if (cacheMap.hasCachedFile(key)) {
                deleted = true;
                final String path = cacheMap.getFilePath(key);
                // The map is held here, as the service may be destroyed before the delete ends.
                final AudioCacheMap map = cacheMap;
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        new FileDeleter(new FileDeleter.DeleteListener() {
                            @Override
                            public final void onResult(final boolean success) {
                                if (success) {
                                    map.setDownloaded(key, false);
                                    map.setStatus(key, CacheItem.CacheStatus.READY);
                                    AudioCacheService.this.broadcastDeleted(key, path);
                                } else {
                                    AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        cacheMap.setDownloaded(key, false);
                        cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                    }
                }
            }
        }
        return deleted;
    }

    /**
     * This accessor and the ones after it fall back to an empty string, false or no action when
     * there is no map, which is the case once onDestroy has set cacheMap to null.
     */
    public final String getCacheDirectory() {
        String dir = "";
        if (cacheMap != null) {
            dir = cacheMap.getDirectory();
        }
        return dir;
    }

    /**
     * With no map an empty CacheItem is returned rather than null; with a map, whatever getItem
     * returns for the key.
     */
    public final CacheItem getCacheItem(final String key) {
        CacheItem cacheItem = null;
        if (cacheMap != null) {
            cacheItem = cacheMap.getItem(key);
        } else {
            cacheItem = CacheItem.empty();
        }
        return cacheItem;
    }

    public final boolean isCached(final String key) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isCached(key);
        }
        return result;
    }

    public final boolean hasCachedFile(final String key) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.hasCachedFile(key);
        }
        return result;
    }

    /**
     * isOn is written as the item's downloaded flag through setDownloaded.
     */
    public final void setItemFlag(final String key, final boolean isOn) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, isOn);
        }
    }

    public final void setItemProgress(final String key, final int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setItemStatus(final String key, final CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setItemProgressStatus(final String key, final int progress, final CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(key, progress, status);
        }
    }

    public final String getItemFilePath(final String key) {
        String filePath = "";
        if (cacheMap != null) {
            filePath = cacheMap.getFilePath(key);
        }
        return filePath;
    }

    public final String getItemTempPath(final String key) {
        String tempPath = "";
        if (cacheMap != null) {
            tempPath = cacheMap.getTempPath(key);
        }
        return tempPath;
    }

    /**
     * Receivers are unregistered first, so replies from work still running are no longer handled,
     * and the in-flight names are reset. saveIfChanged must run before cacheMap is set to null,
     * since saveCacheMap ignores a null map; the SAVED reply to that save is never seen by this
     * instance.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        saveIfChanged();
        // The maps can outlive this service in the static cacheMaps, so the callbacks pointing at
        // it are detached to stop them calling into a destroyed instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        // Identity with this instance's cacheStatusListener picks out the registry maps it
        // attached; maps carrying another listener are left alone.
        if (cacheMaps != null) {
            for (AudioCacheMap map : cacheMaps.values()) {
                if (map.statusListener == cacheStatusListener) {
                    map.statusListener = null;
                    map.deleteCallback = null;
                }
            }
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Sent for downloads finished for the current map and for those recorded by the updater in
     * another cache file.
     */
    final void broadcastDownloaded(final String key, final String path) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.sampledev.myapp.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.sampledev.myapp.extra.FROM_URI", key);
        localIntent.putExtra("com.sampledev.myapp.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastAlreadyInCache(final String key, final String path) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.sampledev.myapp.AudioCache.broadcast.ALREADY_IN_CACHE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.sampledev.myapp.extra.FROM_URI", key);
        localIntent.putExtra("com.sampledev.myapp.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Sent after a load for the current cache is applied and after a merge-and-delete load has
     * been merged.
     */
    final void broadcastLoaded(final String filename) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.sampledev.myapp.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.sampledev.myapp.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Used for both cancelled saves and cancelled loads; the action alone does not say which kind
     * was cancelled.
     */
    final void broadcastCancelled(final String filename) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.sampledev.myapp.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.sampledev.myapp.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastDeleted(final String key, final String path) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.sampledev.myapp.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.sampledev.myapp.extra.FROM_URI", key);
        localIntent.putExtra("com.sampledev.myapp.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Carries an empty FILE extra and no ERROR_MESSAGE, unlike broadcastErrorMessage.
     */
    final void broadcastError() {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.sampledev.myapp.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.sampledev.myapp.extra.FILE", "");
        this.broadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastErrorMessage(final String key, final String message) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.sampledev.myapp.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.sampledev.myapp.extra.ERROR_MESSAGE", message);
        localIntent.putExtra("com.sampledev.myapp.extra.FILE", key);
        this.broadcastManager.sendBroadcast(localIntent);
    }

    // Preference key format is notfound_<filename>
    private static void markNotFound(final Context context, final String filename) {
        // Called when a merge-and-delete load reports the file missing and after a file has been
        // merged and deleted; either way mergeAndDelete skips the name from then on. A null or
        // empty name is ignored.
        if (filename != null && filename.length() > 0) {
            // apply writes in the background.
            final SharedPreferences sharedPreferences = context.getSharedPreferences(AudioCacheService.PREFS_NAME, Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                final SharedPreferences.Editor edit = sharedPreferences.edit();
                if (edit != null) {
                    edit.putBoolean(AudioCacheService.PREF_NOTFOUND_PREFIX + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Reads the mark written by markNotFound; false for a null or empty name or when no mark
     * exists.
     */
    private static boolean isMarkedNotFound(final Context context, final String filename) {
        boolean notfound = false;
        if (filename != null && filename.length() > 0) {
            final SharedPreferences sharedPreferences = context.getSharedPreferences(AudioCacheService.PREFS_NAME, Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                notfound = sharedPreferences.getBoolean(AudioCacheService.PREF_NOTFOUND_PREFIX + filename, false);
            }
        }
        return notfound;
    }

    /**
     * Applies a merge-and-delete load. The loaded map registered under cacheName takes the
     * callbacks, incomingMap.merge is called with the current map, and the result becomes current
     * and is registered under currentCacheName. The source file is then deleted, the name marked
     * not found and its registry entry removed, so it is merged only once. Returns false, changing
     * nothing, when the name is empty, equals the current name or has no registered map.
     */
    private boolean applyMergedCache(final String cacheName) {
        boolean merged = false;
        if (cacheName != null && cacheName.length() > 0 && !cacheName.equals(this.currentCacheName)) {
            final AudioCacheMap incomingMap = getCacheMap(cacheName);
            if (incomingMap != null) {
                incomingMap.deleteCallback = deleteCallback;
                incomingMap.statusListener = cacheStatusListener;
                if (incomingMap != cacheMap && cacheMap != null) {
                    incomingMap.merge(cacheMap);
                }
                cacheMap = incomingMap;
                putCacheMap(currentCacheName, cacheMap);
                // getFileStreamPath resolves the name inside the app's private files directory.
                final File cacheFile = getFileStreamPath(cacheName);
                final String cacheFilePath = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                    new FileDeleter(new FileDeleter.DeleteListener() {
                        @Override
                        public void onResult(boolean success) {
                            // the result of deleting the merged file is not used
                        }
                    }).execute(cacheFilePath);
                }
                markNotFound(this, cacheName);
                if (cacheName != null && cacheName.length() > 0) {
                    if (AudioCacheService.cacheMaps != null) {
                        AudioCacheService.cacheMaps.remove(cacheName);
                    }
                }
                merged = true;
            }
        }
        return merged;
    }

    /**
     * The set is dropped once empty, so isPendingDownload and addPendingDownload start from null
     * again.
     */
    private void removePendingDownload(final String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Example: two downloads started give a count of 2. The first finish leaves 1 and the
     * notification stays; the second reaches 0, saves the map if it changed and removes the
     * notification with stopForeground(true). A finish with no matching start is clamped back to
     * 0.
     */
    private void finishActiveDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Asks AudioCacheUpdater to record a finished download in a cache file other than the current
     * one; nothing happens if the cache name, key or path is null or empty. The download's extras,
     * AUTOPLAY and AUTOPLAY_INTENT among them, are copied first and the three explicit extras are
     * put afterwards, so they override copies with the same names.
     */
    private void startUpdaterSetDownloaded(String filename, String key, String path, Intent downloadIntent) {
        if (filename == null || filename.isEmpty()) {
            return;
        }
        if (key == null || key.isEmpty()) {
            return;
        }
        if (path == null || path.isEmpty()) {
            return;
        }
        Intent updaterIntent = new Intent(
                "com.sampledev.myapp.AudioCacheUpdater.action.SET_DOWNLOADED",
                null,
                getApplicationContext(),
                AudioCacheUpdater.class
        );
        if (downloadIntent != null) {
            updaterIntent.putExtras(downloadIntent.getExtras());
        }
        updaterIntent.putExtra("com.sampledev.myapp.extra.AUDIO_CACHE_FILENAME", filename);
        updaterIntent.putExtra("com.sampledev.myapp.extra.KEY", key);
        updaterIntent.putExtra("com.sampledev.myapp.extra.PATH", path);

        android.support.v4.content.ContextCompat.startForegroundService(this, updaterIntent);
    }

    /**
     * Keeps the text after the last '/', or after the last '\' when there is no '/'. Examples:
     * "a/b/c.mp3" gives "c.mp3", "dir\x.ogg" gives "x.ogg", "plain" stays "plain", null gives "",
     * and "a/b\c" gives "b\c" because '/' is looked for first.
     */
    private static String getFileName(String key) {
        String fileName = key;
        if (fileName == null) {
            fileName = "";
        } else {
            int index = fileName.lastIndexOf('/');
            if (index < 0) {
                index = fileName.lastIndexOf('\\');
            }
            if (index >= 0) {
                fileName = fileName.substring(index + 1);
            }
        }
        return fileName;
    }

    /**
     * Passed as the size to each AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * A reply is used when its AUDIO_CACHE_FILENAME equals currentCacheName or when the current
     * map already knows the key; other replies are dropped, except DOWNLOADED, which also goes to
     * the updater for its own cache file. The action blocks test one action value, so at most one
     * of them runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFileName = intent.getStringExtra("com.sampledev.myapp.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrentCache = (audioCacheFileName != null && audioCacheFileName.equals(currentCacheName));

            if ("com.sampledev.myapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.sampledev.myapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cacheMap.isCached(fromUri)) {
                        final String filePath = intent.getStringExtra("com.sampledev.myapp.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // The key is added to pendingDownloads even if startDownload did not add
                        // it, so a later startDownload for it returns true without queuing again
                        // and its final reply is treated as pending.
                        addPendingDownload(fromUri);
                        final Intent localIntent = new Intent();
                        localIntent.setAction("com.sampledev.myapp.AudioCache.broadcast.DOWNLOADING");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.sampledev.myapp.extra.FROM_URI", fromUri);
                        localIntent.putExtra("com.sampledev.myapp.extra.TO_PATH", filePath);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
            }
            if ("com.sampledev.myapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.sampledev.myapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cacheMap.isCached(fromUri)) {
                        final String filePath = intent.getStringExtra("com.sampledev.myapp.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra("com.sampledev.myapp.extra.AUTOPLAY", false);
                        // A cancelled PendingIntent is ignored; the download still counts as
                        // finished.
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.sampledev.myapp.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // The pending check has to be taken before removePendingDownload, which
                        // would make it false.
                        boolean removeNotification = isCurrentCache || isPendingDownload(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, filePath);
                        if (removeNotification) {
                            finishActiveDownload();
                        }
                    }
                    // downloads for another cache file are recorded by the updater
                    if (!isCurrentCache) {
                        final String filePath = intent.getStringExtra("com.sampledev.myapp.extra.TO_PATH");
                        startUpdaterSetDownloaded(audioCacheFileName, fromUri, filePath, intent);
                    }
                }
            }
            if ("com.sampledev.myapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.sampledev.myapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cacheMap.isCached(fromUri)) {
                        final long progressBytes = intent.getLongExtra("com.sampledev.myapp.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.sampledev.myapp.extra.TOTAL_BYTES", 0);
                        final String filePath = intent.getStringExtra("com.sampledev.myapp.extra.TO_PATH");
                        final String fileName = filePath != null ? AudioCacheService.getFileName(filePath) : "";
                        // Progress is posted under the foreground notification's id, replacing its
                        // text with the file's name and its bar with the byte counts; both counts
                        // are 0 when the extras are missing.
                        final Notification notification = getNotificationBuilder().setContentText(fileName)
                                .setProgress((int)totalBytes, (int)progressBytes, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.sampledev.myapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.sampledev.myapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cacheMap.isCached(fromUri)) {
                        // The status is set for any matching reply, but the foreground count drops
                        // only for the current cache or a pending key.
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        if (isCurrentCache || isPendingDownload(fromUri)) {
                            removePendingDownload(fromUri);
                            finishActiveDownload();
                        }
                    }
                }
            }
            if ("com.sampledev.myapp.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.sampledev.myapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cacheMap.isCached(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.sampledev.myapp.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentCache || isPendingDownload(fromUri)) {
                            removePendingDownload(fromUri);
                            finishActiveDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Only replies whose FILENAME equals savingFileName are used. Each used reply clears
     * savingFileName and then starts any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.sampledev.myapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.sampledev.myapp.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // lastSaveTime takes the save's start time, not the time now, so changes
                    // stamped while the save was running keep hasUnsavedChanges true.
                    lastSaveTime = saveStartTime;
                    final Intent localIntent = new Intent();
                    localIntent.setAction("com.sampledev.myapp.AudioCache.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.sampledev.myapp.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(localIntent);
                    savingFileName = "";
                    if (AudioCacheService.this.pendingLoadName != null && AudioCacheService.this.pendingLoadName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadName);
                        AudioCacheService.this.pendingLoadName = "";
                    }
                }
            } else {
                // Cancelled and failed saves leave lastSaveTime alone, so the changes still count
                // as unsaved and the next saveIfChanged tries again.
                if ("com.sampledev.myapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    final String filename = intent.getStringExtra("com.sampledev.myapp.extra.FILENAME");
                    if (filename != null && filename.equals(savingFileName)) {
                        broadcastCancelled(filename);
                        savingFileName = "";
                        if (pendingLoadName != null && pendingLoadName.length() > 0) {
                            loadCache(pendingLoadName);
                            pendingLoadName = "";
                        }
                    }
                } else if ("com.sampledev.myapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                    final String filename = intent.getStringExtra("com.sampledev.myapp.extra.FILENAME");
                    if (filename != null && filename.equals(savingFileName)) {
                        broadcastError();
                        savingFileName = "";
                        if (pendingLoadName != null && pendingLoadName.length() > 0) {
                            loadCache(pendingLoadName);
                            pendingLoadName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * MERGE_AND_DELETE replies come from mergeAndDelete and leave loadingFileName alone; other
     * replies are matched against currentCacheName or loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.sampledev.myapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.sampledev.myapp.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.sampledev.myapp.extra.MERGE_AND_DELETE", false)) {
                        // Stamping lastChangeTime makes the merged map count as unsaved, so the
                        // next saveIfChanged writes it under the current name; the current-cache
                        // branch below does the same.
                        boolean currentMerged = applyMergedCache(filename);
                        if (currentMerged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentCacheName)) {
                        // Reached only when the loaded name is still current. switchCache finds
                        // the registry entry and, if it is not the map used while loading, calls
                        // merge on it with that map.
                        switchCache(filename, true);
                        if (filename.equals(pendingLoadName)) {
                            pendingLoadName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    } else if (filename.equals(loadingFileName)) {
                        loadingFileName = "";
                    }
                }
            } else if ("com.sampledev.myapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.sampledev.myapp.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.sampledev.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.sampledev.myapp.extra.FILENAME");
                // A missing merge source is marked so mergeAndDelete will not try it again; a
                // missing file for a normal load becomes an ERROR broadcast.
                if (intent.getBooleanExtra("com.sampledev.myapp.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.sampledev.myapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.sampledev.myapp.extra.FILENAME");
                // Errors from merge-and-delete loads are not reported.
                if (!intent.getBooleanExtra("com.sampledev.myapp.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles replies for downloads recorded in another cache file. For a non-empty key, SAVED
     * broadcasts DOWNLOADED in both branches, while CANCELLED and ERROR send nothing; the
     * foreground count drops only for keys pending in this instance.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.sampledev.myapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.sampledev.myapp.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String filePath = intent.getStringExtra("com.sampledev.myapp.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.sampledev.myapp.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.sampledev.myapp.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, filePath);
                        finishActiveDownload();
                    } else {
                        broadcastDownloaded(key, filePath);
                    }
                }
            } else if ("com.sampledev.myapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.sampledev.myapp.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        finishActiveDownload();
                    }
                }
            } else if ("com.sampledev.myapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.sampledev.myapp.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        finishActiveDownload();
                    }
                }
            }
        }
    }
}
