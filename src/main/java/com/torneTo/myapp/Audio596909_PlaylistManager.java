/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as an in-process LocalBroadcastManager broadcast. The current playlist
 * is held in a static field that is also reached through setPlaylist and getPlaylist. A successful
 * load or expand replaces it, and a save writes it out. Every step records a PlaylistStatus both
 * in a volatile field and in SharedPreferences, so other components can poll it through getStatus
 * and the is... helpers without binding to the service. A cancel intent is acted on in
 * onStartCommand on the main thread, and the worker thread checks for it after loading or
 * expanding.
 */
package com.torneTo.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio596909_PlaylistManager extends IntentService {
    // ================================
    // Constants
    // ================================

    private static final String s_strActionPrefix = "com.torneTo.myapp.Audio596909.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.torneTo.myapp.PlaylistManager.";
    private static final String ACTION_LOAD = s_strActionPrefix + "action.LOAD";
    private static final String ACTION_EXPAND = s_strActionPrefix + "action.EXPAND";
    private static final String ACTION_SAVE = s_strActionPrefix + "action.SAVE";
    private static final String ACTION_CANCEL = s_strActionPrefix + "action.CANCEL";
    private static final String BROADCAST_PREFIX = s_strActionPrefix + "broadcast.";
    /**
     * Result broadcasts and their extras: LOADED carries the filename and playlist id, NOT_LOADED
     * the status and filename, EXPANDED only the playlist id, and SAVED only the filename. ERROR
     * carries the status, plus the filename and id when known.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PARAM_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PARAM_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PARAM_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PARAM_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_PARAM_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PARAM_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Status is persisted here so that getStatus can read it from any ContextWrapper, even when no
     * service instance is running.
     */
    private static final String SHARED_PREFERENCES_NAME = "com.torneTo.myapp.Audio596909.PlaylistManager";
    private static final String SHARED_PREFERENCES_KEY_STATUS = "STATUS";

    // ================================
    // Fields
    // ================================

    private static Playlist playlist;

    /**
     * Mirrors the last value passed to setStatus, and broadcasts copy its name into the STATUS
     * extra. It is volatile because onDestroy reads it on the main thread while onHandleIntent
     * writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent on the main thread and read by the worker. Nothing in this class
     * clears it, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader was created last, for loading or for saving, so cancellation code can
     * reach a save loader as well as a load loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned in onCreate, which the service lifecycle runs before any intent is handled; every
     * broadcast goes through it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // ================================
    // Constructors
    // ================================

    public Audio596909_PlaylistManager() {
        super("Audio596909_PlaylistManager");
    }

    // ================================
    // Package-private static methods
    // ================================

    static void setPlaylist(Playlist playlist) {
        Audio596909_PlaylistManager.playlist = playlist;
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    // ================================
    // Service overrides
    // ================================

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the save loader created by savePlaylist, and this
        // check leaves it alone. Otherwise a pending or running loader is marked CANCELLED
        // directly through its state field.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here rather than in onHandleIntent because IntentService queues intents one
        // after another, so a queued cancel would wait behind the very load or expand it is meant
        // to stop.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The intent is still passed on to super after stopSelf, which queues it for
            // onHandleIntent, where ACTION_CANCEL does nothing.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // A missing extra means a maximum age of 86400000 ms (24 hours). createLoadIntent
                // always sends 0, which turns off the staleness check in loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS,
                                                                 /* defaultValue = */ 86400000L);

                // A null or empty filename fails before any loader is created; the error broadcast
                // includes the filename only when it is non-null.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,
                                   /* playlistId = */ null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename,
                                                       maxAgeMillisecs);
                // Cancellation takes precedence over a loaded result. The flag, the load loader or
                // any expander left from an earlier expand request all count, and in that case the
                // static playlist is not replaced.
                if (cancelled ||
                    (((loader != null) && loader.isCancelled())) ||
                    ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename,
                                   /* playlistId = */ null);
                }
                else if (playlist != null) {
                    {
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast is sent, so a
                        // receiver that calls getPlaylist sees the new one.
                        Audio596909_PlaylistManager.playlist = playlist;
                        intentBroadcast.putExtra(EXTRA_PARAM_FILENAME, filename);
                        intentBroadcast.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intentBroadcast);
                    }
                }
                else {
                    // loadPlaylist returned null, and the STATUS extra tells why: STALE, NOT_FOUND
                    // or ERROR_LOADING. It is still LOADING if the loader reported failure without
                    // throwing.
                    Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    intentBroadcast.putExtra(EXTRA_PARAM_STATUS, status.name());
                    intentBroadcast.putExtra(EXTRA_PARAM_FILENAME, filename);
                    broadcastManager.sendBroadcast(intentBroadcast);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always starts from the current static playlist. Without one there is
                // nothing to expand, and neither a filename nor an id can be reported.
                final Playlist originalPlaylist = playlist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(
                      /* filename = */ null,
                      /* playlistId = */ null);
                    return;
                }

                final String playlistId = originalPlaylist.id;
                final String filename;
                // Each resource id defaults to 0 when its extra is missing.
                // Resources.getStringArray throws Resources.NotFoundException for an id that names
                // no resource, so callers need to supply all four arrays.
                final int resIdFiles = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID,
                                                          0);
                final int resIdTitles = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID,
                                                           0);
                final int resIdDescriptions = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID,
                                                                 0);
                final int resIdTrackTypes = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID,
                                                               0);
                Playlist expandedPlaylist = null;
                Resources resources = null;

                filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // An empty filename turns saving off. A null filename still reads the flag, and
                // savePlaylist then rejects the null name and reports ERROR_SAVING.
                final boolean blnSaveAfterExpanding = (("".equals(filename)) ?
                                                              false :
                                                              intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING,
                                                                                     /* defaultValue = */ false));

                // A cancel that arrived before this request started stops it before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(
                      /* filename = */ null,
                      playlistId);
                    return;
                }
                else if (originalPlaylist != null) {
                    resources = getResources();
                    if (resources != null) {
                        // The expander starts from the original playlist's id and version and
                        // copies its read and modification timestamps. It then builds the expanded
                        // playlist from the four string arrays.
                        expander = new Playlist.PlaylistExpander(originalPlaylist.id,
                                                                 originalPlaylist.version);
                        if (expander != null) {
                            String[] arrstrFiles = resources.getStringArray(resIdFiles);
                            String[] arrstrTitles = resources.getStringArray(resIdTitles);
                            String[] arrstrDescriptions = resources.getStringArray(resIdDescriptions);
                            String[] arrstrTrackTypes = resources.getStringArray(resIdTrackTypes);

                            final Playlist.PlaylistExpander currentExpander = expander;
                            currentExpander.originalReadDate = originalPlaylist.readDate;
                            currentExpander.filesLastModified = originalPlaylist.filesLastModified;
                            currentExpander.lastUpdated = originalPlaylist.lastUpdated;
                            currentExpander.filesLastRead = originalPlaylist.filesLastRead;
                            expandedPlaylist = currentExpander.processPlaylist(arrstrFiles,
                                                                               arrstrTitles,
                                                                               arrstrDescriptions,
                                                                               arrstrTrackTypes).
                                                               build();
                        }
                    }
                }

                // A cancel during processPlaylist discards any playlist that was built: it is
                // neither installed nor broadcast.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(
                      /* filename = */ null,
                      playlistId);
                }
                else  if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, before the static field is
                    // replaced and before the broadcast.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    {
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        playlist = expandedPlaylist;
                        intentBroadcast.putExtra(EXTRA_PARAM_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(intentBroadcast);
                    }

                    // Saving after expansion moves the status on to SAVED or ERROR_SAVING and
                    // sends its own broadcast after the EXPANDED one.
                    if (blnSaveAfterExpanding) {
                        savePlaylist(expandedPlaylist,
                                     filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(
                      /* filename = */ null,
                      playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static playlist holds now, which may have been set through
                // setPlaylist rather than by a load or expand.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                savePlaylist(playlist,
                             filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    // ================================
    // Private instance methods
    // ================================

    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillisecs) {
        // Returns null unless the file loads without failure or cancellation and is fresh. Each
        // null case sets a status saying why, except a cancellation or a failure reported without
        // an exception; both leave LOADING.
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Now is sampled before load, so the file's age does not include the time that
                // load takes.
                long timeNow = System.currentTimeMillis();

                loader.load(this,
                            filename);

                if (!loader.isCancelled() &&
                    !loader.isFailed()) {
                    // With maxAgeMillisecs 86400000 and a timestamp 90000000 ms before now,
                    // ageOfFile is 90000000, above the limit, so the file is stale. A timestamp
                    // later than now gives a negative age and is stale too.
                    long ageOfFile = timeNow - loader.timestamp;

                    // A non-positive max age means the playlist never goes stale.
                    boolean blnFresh = !((maxAgeMillisecs > 0) &&
                                         ((ageOfFile < 0) ||
                                          (ageOfFile > maxAgeMillisecs))
                    );
                    // A stale file yields no playlist, and onHandleIntent then broadcasts
                    // NOT_LOADED with status STALE.
                    if (!blnFresh) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told of the playlist here, before onHandleIntent checks
                        // for cancellation, so it can receive a playlist that is then reported as
                        // CANCELLED_LOADING.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
            catch (java.io.FileNotFoundException exception) {
                // No local copy of file.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (java.io.IOException exception) {
                // Other I/O errors are logged and reported as ERROR_LOADING. FileNotFoundException
                // is caught first because it is a subclass of IOException.
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(Playlist playlist,
                              String filename) {
        // Stays true unless save returns normally. A null playlist, a null or empty filename, or
        // an IOException therefore all end in ERROR_SAVING plus an error broadcast.
        boolean blnError = true;

        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The save loader replaces the loader field, which onDestroy and a cancel intent also
            // act on.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this,
                                filename);
                    blnError = false;

                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
                catch (java.io.IOException exception) {
                    exception.printStackTrace();
                }
            }
        }

        if (blnError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,
                           /* playlistId = */ null);
        }
    }

    /**
     * Each status change is kept in memory and also committed to SharedPreferences, so broadcasts
     * and getStatus report the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(SHARED_PREFERENCES_KEY_STATUS,
                   status);
    }

    private void saveStatus(String key,
                            PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME,
                                                       Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key,
                                 status.name());
                // commit writes synchronously on the calling thread, so the status is stored
                // before the broadcast that follows is sent.
                editor.commit();
            }
        }
    }

    // ================================
    // Package-private static methods
    // ================================

    static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN is returned when nothing has been stored yet. A stored value must be a
        // PlaylistStatus name, since valueOf throws IllegalArgumentException for any other string.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(SHARED_PREFERENCES_KEY_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFERENCES_KEY_STATUS,
                                                            PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * These helpers read only the persisted status, so they also report a state left behind by an
     * earlier service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Builds an explicit LOAD intent for this service. Its max age of 0 makes any stored file
     * count as fresh.
     */
    static Intent createLoadIntent(Context context,
                                   String filename) {
        Intent result = new Intent(ACTION_LOAD,
                                   /* uri = */ null,
                                   context,
                                   Audio596909_PlaylistManager.class);
        result.putExtra(EXTRA_PARAM_FILENAME, filename);
        result.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, /* value = */ 0L);

        return result;
    }

    // ================================
    // Broadcasters
    // ================================

    private void broadcastSaved(String filename) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra(EXTRA_PARAM_FILENAME, filename);
        broadcastManager.sendBroadcast(intentBroadcast);
    }

    private void broadcastError(String filename,
                                String playlistId) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(BROADCAST_ERROR);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is the current status, so callers set the failure status before
        // calling.
        intentBroadcast.putExtra(EXTRA_PARAM_STATUS, status.name());
        if (filename != null) {
            intentBroadcast.putExtra(EXTRA_PARAM_FILENAME, filename);
        }
        if (playlistId != null) {
            intentBroadcast.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intentBroadcast);
    }

    // ================================
    // Public static methods
    // ================================

    public static String getActionPrefix() {
        return s_strActionPrefix;
    }
}
